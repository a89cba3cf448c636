/*
 * Deprecated message carrying free text along with the phone OS name and a numeric app version. It
 * is accepted without login.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

@Deprecated
public class DebugMessage extends Message {

	private String message;
	private String phoneOs;
	/**
	 * Kept as a long here, while CheckPhoneNumberMessage writes a String under the same
	 * TAG_PHONE_APP_VERSION. Decoding goes through NumberUtils.toLong.
	 */
	private long phoneAppVersion;

	public DebugMessage() {
	}

	public DebugMessage(String message, String phoneOs, long phoneAppVersion) {
		this.message = message;
		this.phoneOs = phoneOs;
		this.phoneAppVersion = phoneAppVersion;
	}

	public MessageType getType() {
		return MessageType.DEBUG_MESSAGE;
	}

	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_MESSAGE, message);
		params.put(MessageTag.TAG_PHONE_OS_NAME, phoneOs);
		params.put(MessageTag.TAG_PHONE_APP_VERSION, phoneAppVersion);
	}

	protected void decodeData(Map<MessageTag, Object> params) {
		message = (String) params.get(MessageTag.TAG_MESSAGE);
		phoneOs = (String) params.get(MessageTag.TAG_PHONE_OS_NAME);
		phoneAppVersion = NumberUtils.toLong(params.get(MessageTag.TAG_PHONE_APP_VERSION));
	}

	public String getMessage() {
		return message;
	}

	public String getPhoneOs() {
		return phoneOs;
	}

	public long getPhoneAppVersion() {
		return phoneAppVersion;
	}

	@Override
	public boolean isLoginRequired() {
		return false;
	}
}
