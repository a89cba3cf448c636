/*
 * A message with no payload: both data methods leave the map empty, so encoding gives only its
 * type byte and the end tag.
 */
package evnedor.core.net;

import java.util.Map;

@Deprecated
public class ReceiverAnswerChangeMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_ANSWER_CHANGE;
	}

	@Override
	protected void decodeData(final Map<MessageTag, Object> data) {
	}

	@Override
	protected void encodeData(final Map<MessageTag, Object> data) {
	}

	@Override
	public String toString() {
		return "RespostaChangeMessage [ ]";
	}

}
