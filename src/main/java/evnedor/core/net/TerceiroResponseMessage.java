/*
 * A TERCEIRO_RESPONSE carrying a single long r next to the result and message of ResponseMessage.
 * The superclass is encoded and decoded first.
 */
package evnedor.core.net;

import static evnedor.core.net.MessageTag.*;

import java.util.Map;

public class TerceiroResponseMessage extends ResponseMessage
{
	private long r;
	
	public TerceiroResponseMessage()
	{
		
	}
	
	public TerceiroResponseMessage(OperationResult result, String message, long r)
	{
		super(result, message);
		
		this.r = r;
	}

	@Override
	public MessageType getType() {
		return MessageType.TERCEIRO_RESPONSE;
	}

	public long getR() {
		return r;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		super.encodeData(params);
		
		params.put(TAG_R, r);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);
		
		// r is unboxed as Long, so a reply without TAG_R fails to decode.
		r = (Long)params.get(TAG_R);
	}
	
	@Override
	public String toString() {
		return "TerceiroResponseMessage [" +
			" R=" + r +
			" Result=" + getResult() + " Message=" + getMessage() +
			" ]";
	}
}
