/*
 * Response with the result and message kept by ResponseMessage, plus an inverse flag, SMS server
 * strings and a store link. Both encodeData and decodeData call super first, so the base fields
 * travel in the same map as these tags.
 */
package evnedor.core.net;

import java.util.Arrays;
import java.util.Map;

public class CheckPhoneNumberResponseMessage extends ResponseMessage {
	private boolean inverse;
	private String[] smsServers;
	private String storeLink;

	public CheckPhoneNumberResponseMessage() {
	}

	public CheckPhoneNumberResponseMessage(OperationResult result, String message, boolean inverse, String[] smsServers, String storeLink) {
		super(result, message);
		this.inverse = inverse;
		this.smsServers = smsServers;
		this.storeLink = storeLink;
	}

	public boolean isInverse() {
		return inverse;
	}

	/**
	 * Returns the stored array itself.
	 */
	public String[] getSmsServers() {
		return smsServers;
	}

	public String getStoreLink() {
		return storeLink;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		super.encodeData(params);

		params.put(MessageTag.TAG_INVERSE, inverse);
		params.put(MessageTag.TAG_SMS_SERVERS, smsServers);
		params.put(MessageTag.TAG_STORE_LINK, storeLink);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);

		// The Boolean is unboxed, so a missing TAG_INVERSE throws NullPointerException. encodeData
		// always writes it.
		inverse = (Boolean) params.get(MessageTag.TAG_INVERSE);
		smsServers = (String[]) params.get(MessageTag.TAG_SMS_SERVERS);
		storeLink = (String) params.get(MessageTag.TAG_STORE_LINK);
	}

	@Override
	public MessageType getType() {
		return MessageType.CHECK_PHONE_NUMBER_RESPONSE;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the elements, or "null" for a null array.
		return "CheckPhoneNumberResponseMessage [ Result=" + getResult() + " Message=" + getMessage() + " Inverse=" + this.inverse + " SmsServers=" + Arrays.toString(smsServers)
				+ " StoreLink=" + this.storeLink + " ]";
	}
}
