/*
 * Reports a change of the visto flag for the item named by origem and idOrigem, together with a
 * comandoId. The sender builds it with the four-argument constructor and encodeData writes each
 * field under its tag. The receiver builds an empty instance, and decodeData restores the fields
 * from the same tags.
 */
package evnedor.core.net;

import static evnedor.core.net.MessageTag.*;

import java.util.Map;

public class SenderVistoChangeMessage extends Message
{
	private long comandoId;
	private String origem;
	private long idOrigem;
	private boolean visto;
	
	public SenderVistoChangeMessage() {}
	
	public SenderVistoChangeMessage(long comandoId, String origem, long idOrigem, boolean visto) {
		this.comandoId = comandoId;
		this.origem = origem;
		this.idOrigem = idOrigem;
		this.visto = visto;
	}
	
	public long getComandoId() {
		return comandoId;
	}

	public String getOrigem() {
		return origem;
	}

	public long getIdOrigem() {
		return idOrigem;
	}

	public boolean isVisto() {
		return visto;
	}

	@Override
	public MessageType getType() {
		return MessageType.SENDER_VISTO_CHANGE;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(TAG_COMANDO_ID, comandoId);
		params.put(TAG_ORIGEM, origem);
		params.put(TAG_ID_ORIGEM, idOrigem);
		params.put(TAG_VISTO, visto);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		// All four values are unboxed straight from the map, so every tag must be present with its
		// exact wrapper type or decoding throws.
		comandoId = (Long)params.get(TAG_COMANDO_ID);
		origem = (String)params.get(TAG_ORIGEM);
		idOrigem = (Long)params.get(TAG_ID_ORIGEM);
		visto = (Boolean)params.get(TAG_VISTO);
	}

	@Override
	public String toString() {
		return "SenderVistoChangeMessage [" +
			" ComandoId=" + comandoId +
			" Visto=" + visto +
			" Origem=" + origem +
			" IdOrigem=" + idOrigem +
			" ]";
	}
}
