/*
 * Carries three long ids. encodeData puts them in the order TAG_COMANDO_ID, TAG_ENVIO_ID,
 * TAG_CLIP_ID, and decodeData reads the same tags back, each cast to Long and unboxed, so a
 * missing tag throws NullPointerException.
 */
package evnedor.core.net;

import java.util.Map;

public class ReceiverDeleteClipMessage extends Message {

	private long comandoId;
	private long envioId;
	private long clipId;

	public ReceiverDeleteClipMessage() {
		super();
	}

	public ReceiverDeleteClipMessage(final long comandoId, final long envioId, final long clipId) {
		super();
		this.comandoId = comandoId;
		this.envioId = envioId;
		this.clipId = clipId;
	}

	public long getComandoId() {
		return this.comandoId;
	}

	public long getEnvioId() {
		return this.envioId;
	}

	public long getClipId() {
		return this.clipId;
	}

	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_DELETE_CLIP;
	}

	/**
	 * Encoded, this message is 44 bytes: the type byte 13, three entries of 13 bytes each (a
	 * 4-byte tag, type code 3 and an 8-byte long), and the 4-byte end tag.
	 */
	@Override
	protected void encodeData(final Map<MessageTag, Object> data) {
		data.put(MessageTag.TAG_COMANDO_ID, this.comandoId);
		data.put(MessageTag.TAG_ENVIO_ID, this.envioId);
		data.put(MessageTag.TAG_CLIP_ID, this.clipId);
	}

	@Override
	protected void decodeData(final Map<MessageTag, Object> data) {
		this.comandoId = (Long) data.get(MessageTag.TAG_COMANDO_ID);
		this.envioId = (Long) data.get(MessageTag.TAG_ENVIO_ID);
		this.clipId = (Long) data.get(MessageTag.TAG_CLIP_ID);
	}

	@Override
	public String toString() {
		return "ReceiverDeleteClipMessage [ " + "ComandoId=" + this.comandoId + " " + "EnvioId=" + this.envioId + " " + "ClipId=" + this.clipId + " ]";
	}
}
