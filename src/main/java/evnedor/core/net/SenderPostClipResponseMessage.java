/*
 * Answers a clip post with the origem and idOrigem pair and a clip status, on top of the result
 * and message held by ResponseMessage. Both encodeData and decodeData call the superclass first,
 * so its tags go into the map before this class writes or reads its own three.
 */
package evnedor.core.net;

import static evnedor.core.net.MessageTag.*;

import evnedor.core.enums.ClipStatus;

import java.util.Map;

@Deprecated
public class SenderPostClipResponseMessage extends ResponseMessage
{
	private String origem;
	private long idOrigem;
	private ClipStatus status;
	
	public SenderPostClipResponseMessage()
	{
	}
	
	/**
	 * Used by the replying side; decoding uses the no-argument constructor and then fills the
	 * fields through decodeData.
	 */
	public SenderPostClipResponseMessage(String origem, long idOrigem, ClipStatus status,
		OperationResult result, String message)
	{
		super(result, message);
		
		this.origem = origem;
		this.idOrigem = idOrigem;
		this.status = status;
	}

	@Override
	public MessageType getType() {
		return MessageType.SENDER_POST_CLIP_RESPONSE;
	}

	public String getOrigem() {
		return origem;
	}

	public long getIdOrigem() {
		return idOrigem;
	}

	public ClipStatus getStatus() {
		return status;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {		
		super.encodeData(params);
		
		params.put(TAG_ORIGEM, origem);
		params.put(TAG_ID_ORIGEM, idOrigem);		
		params.put(TAG_STATUS, status);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);
		
		origem = (String)params.get(TAG_ORIGEM);
		idOrigem = (Long)params.get(TAG_ID_ORIGEM);
		// The status is read as an Integer code and mapped through ClipStatus.get; idOrigem is
		// unboxed, so a missing tag throws.
		status = ClipStatus.get((Integer)params.get(TAG_STATUS));
	}
	
	@Override
	public String toString() {
		return "PostClipResponseMessage [" +
			" Origem=" + origem +
			" IdOrigem=" + idOrigem +
			" Status=" + status +
			" Result=" + getResult() +
			" Message=" + getMessage() +
			" ]";
	}
}
