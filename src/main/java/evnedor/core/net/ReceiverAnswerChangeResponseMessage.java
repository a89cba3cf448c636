/*
 * A response carrying one long id besides the result and text that ResponseMessage handles.
 * encodeData and decodeData call the superclass first, so its entries come ahead of TAG_ENVIO_ID
 * in the map's order.
 */
package evnedor.core.net;

import java.util.Map;

@Deprecated
public class ReceiverAnswerChangeResponseMessage extends ResponseMessage {

	private long envioId;

	public ReceiverAnswerChangeResponseMessage() {
		super();
	}

	public ReceiverAnswerChangeResponseMessage(final long envioId, final OperationResult result, final String message) {
		super(result, message);
		this.envioId = envioId;
	}

	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_ANSWER_CHANGE_RESPONSE;
	}

	public long getEnvioId() {
		return this.envioId;
	}

	@Override
	protected void encodeData(final Map<MessageTag, Object> data) {
		super.encodeData(data);
		data.put(MessageTag.TAG_ENVIO_ID, this.envioId);
	}

	@Override
	protected void decodeData(final Map<MessageTag, Object> data) {
		super.decodeData(data);
		// A missing TAG_ENVIO_ID yields null, and unboxing it into the long field throws
		// NullPointerException.
		this.envioId = (Long) data.get(MessageTag.TAG_ENVIO_ID);
	}

	@Override
	public String toString() {
		return "RespostaResponseMessage [ " + "EnvioId=" + this.envioId + " " + "Result=" + getResult() + " " + "Message=" + getMessage() + " ]";
	}

}
