/*
 * Response to the phone confirmation, carrying the phone number, an access token, the user id and
 * a user type integer on top of the ResponseMessage result and message. The two-argument
 * constructor leaves the strings null and both numbers 0, and encodeData still writes all four
 * tags, so decoding such a message gives 0 back rather than failing.
 */
package evnedor.core.net;

import java.util.Map;

public class ConfirmPhoneNumberResponseMessage extends ResponseMessage {

	private String phoneNumber;
	private String accessToken;
	private long usuario;
	private int usuarioTipo;

	public ConfirmPhoneNumberResponseMessage() {
	}

	public ConfirmPhoneNumberResponseMessage(OperationResult result, String message, String phone, String accessKey, long usuario, int usuarioTipo) {
		super(result, message);
		this.phoneNumber = phone;
		// The accessKey parameter is stored as accessToken.
		this.accessToken = accessKey;
		this.usuario = usuario;
		this.usuarioTipo = usuarioTipo;
	}

	public ConfirmPhoneNumberResponseMessage(OperationResult result, String message) {
		super(result, message);
	}

	@Override
	public MessageType getType() {
		return MessageType.CONFIRM_PHONE_NUMBER_RESPONSE;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getUsuario() {
		return usuario;
	}

	public int getUsuarioTipo() {
		return usuarioTipo;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		super.encodeData(params);

		params.put(MessageTag.TAG_PHONE_NUMBER, phoneNumber);
		params.put(MessageTag.TAG_ACCESS_TOKEN, accessToken);
		params.put(MessageTag.TAG_USUARIO, usuario);
		params.put(MessageTag.TAG_TIPO, usuarioTipo);

	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);

		this.phoneNumber = (String) params.get(MessageTag.TAG_PHONE_NUMBER);
		this.accessToken = (String) params.get(MessageTag.TAG_ACCESS_TOKEN);
		// Both reads unbox, so a missing TAG_USUARIO or TAG_TIPO throws NullPointerException. A
		// TAG_USUARIO value that is not a Long throws ClassCastException.
		this.usuario = (Long) params.get(MessageTag.TAG_USUARIO);
		this.usuarioTipo = (Integer) params.get(MessageTag.TAG_TIPO);
	}

	@Override
	public String toString() {
		// The access token is printed under the label AccessKey.
		return "ConfirmPhoneNumberResponseMessage [ Result=" + getResult() + " Message=" + getMessage() + " Phone=" + this.phoneNumber + " AccessKey=" + this.accessToken + " Usuario=" + this.usuario
				+ " UsuarioTipo=" + this.usuarioTipo + " ]";
	}

}
