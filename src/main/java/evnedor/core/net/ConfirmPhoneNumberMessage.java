/*
 * Sends the SMS token the user received, with skin and country code, and needs no login. Skin is
 * optional on the wire: a null skin is not written, and a missing tag leaves the field null
 * instead of falling back to a default.
 */
package evnedor.core.net;

import evnedor.commons.core.enums.Skin;

import java.util.Map;

public class ConfirmPhoneNumberMessage extends Message {

	private String smsToken;
	private Skin skin;
	private String countryCode;

	public ConfirmPhoneNumberMessage() {
	}

	public ConfirmPhoneNumberMessage(String smsToken, Skin skin, String countryCode) {
		this.smsToken = smsToken;
		this.skin = skin;
		this.countryCode = countryCode;
	}

	@Override
	public MessageType getType() {
		return MessageType.CONFIRM_PHONE_NUMBER;
	}

	public String getSmsToken() {
		return smsToken;
	}

	public Skin getSkin() {
		return skin;
	}

	public String getCountryCode() {
		return countryCode;
	}

	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_SMS_TOKEN, smsToken);
		if (skin != null)
			params.put(MessageTag.TAG_SKIN, skin);

		params.put(MessageTag.TAG_COUNTRY_CODE, countryCode);
	}

	protected void decodeData(Map<MessageTag, Object> params) {
		smsToken = (String) params.get(MessageTag.TAG_SMS_TOKEN);
		// The cast to Integer yields null for an absent tag, which skips Skin.get.
		Integer skinValue = (Integer) params.get(MessageTag.TAG_SKIN);
		if (skinValue != null)
			skin = Skin.get(skinValue);

		countryCode = (String) params.get(MessageTag.TAG_COUNTRY_CODE);
	}

	@Override
	public String toString() {
		return "ConfirmPhoneNumberMessage [ SmsToken=" + smsToken + " Skin=" + skin + " CountryCode=" + countryCode + " ]";
	}

	@Override
	public boolean isLoginRequired() {
		return false;
	}
}
