package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

/**
 * Resposta ao LoginMessage. Resultado e mensagem ficam em ResponseMessage.
 */
public class LoginResponseMessage extends ResponseMessage {

	private long usuario;
	private int usuarioTipo;
	private boolean clearCache;
	private long minVersion;
	private String layerType;
	private boolean deviceInfo;

	public LoginResponseMessage() {
	}

	public LoginResponseMessage(OperationResult result, String message) {
		super(result, message);
	}

	public LoginResponseMessage(OperationResult result, String message, long usuario, int usuarioTipo, boolean clearCache, long minVersion, String layerType, boolean deviceInfo) {
		super(result, message);
		this.usuario = usuario;
		this.usuarioTipo = usuarioTipo;
		this.clearCache = clearCache;
		this.minVersion = minVersion;
		this.layerType = layerType;
		this.deviceInfo = deviceInfo;
	}

	@Override
	public MessageType getType() {
		return MessageType.LOGIN_RESPONSE;
	}

	public long getUsuario() {
		return usuario;
	}

	public int getUsuarioTipo() {
		return usuarioTipo;
	}

	public boolean isClearCache() {
		return clearCache;
	}

	public long getMinVersion() {
		return minVersion;
	}

	/**
	 * Null quando o servidor não define o tipo de camada do WebView.
	 */
	public String getLayerType() {
		return layerType;
	}

	public boolean isDeviceInfo() {
		return deviceInfo;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		super.encodeData(params);

		params.put(MessageTag.TAG_USUARIO, usuario);
		params.put(MessageTag.TAG_TIPO, usuarioTipo);
		params.put(MessageTag.TAG_CLEAR_CACHE, clearCache);
		params.put(MessageTag.TAG_MIN_VERSION, minVersion);
		params.put(MessageTag.TAG_LAYER_TYPE, layerType);
		params.put(MessageTag.TAG_ENABLE_DEVICE_INFO, deviceInfo);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);

		// Uma resposta de erro pode vir só com resultado e mensagem: tags ausentes dão 0/false.
		this.usuario = NumberUtils.toLong(params.get(MessageTag.TAG_USUARIO));
		this.usuarioTipo = NumberUtils.toInt(params.get(MessageTag.TAG_TIPO));
		this.clearCache = Boolean.TRUE.equals(params.get(MessageTag.TAG_CLEAR_CACHE));
		this.minVersion = NumberUtils.toLong(params.get(MessageTag.TAG_MIN_VERSION));
		this.layerType = (String) params.get(MessageTag.TAG_LAYER_TYPE);
		this.deviceInfo = Boolean.TRUE.equals(params.get(MessageTag.TAG_ENABLE_DEVICE_INFO));
	}
}
