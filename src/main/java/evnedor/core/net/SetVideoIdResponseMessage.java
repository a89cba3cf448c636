/*
 * Answers a video id request with the result and message from ResponseMessage, plus a hash string.
 */
package evnedor.core.net;

import java.util.Map;

public class SetVideoIdResponseMessage extends ResponseMessage
{
	private String hash;
	
	public SetVideoIdResponseMessage()
	{
		
	}
	
	public SetVideoIdResponseMessage(OperationResult result, String message, String hash)
	{
		super(result, message);
		
		this.hash = hash;
	}

	@Override
	public MessageType getType() {
		return MessageType.SET_VIDEO_ID_RESPONSE;
	}
	
	public String getHash() {
		return hash;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		// Superclass fields are written first and read first in decodeData; a missing hash tag
		// simply decodes as null.
		super.encodeData(params);
		
		params.put(MessageTag.TAG_HASH, hash);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);
		
		hash = (String)params.get(MessageTag.TAG_HASH);
	}
	
	@Override
	public String toString() {
		return "SetVideoIdResponseMessage [" +
			" Result=" + getResult() +
			" Message=" + getMessage() +
			" Hash=" + hash +
			" ]";
	}
}
