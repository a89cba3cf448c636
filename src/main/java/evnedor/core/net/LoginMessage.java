package evnedor.core.net;

import evnedor.commons.core.enums.Skin;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.NumberUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LoginMessage extends Message {

	private String phoneNumber;
	private String accessToken;
	private String phoneManufacturer;
	private String phoneModel;
	private String phoneOs;
	private String phoneOsVersion;
	private String phoneAppVersion;
	private Double screenSize;
	private String screenResolution;
	private long clientType;
	private String firebaseToken;
	private String appleToken;
	private long appEscola;
	private String deviceId;
	private TimeZone timezone;
	private String locale;
	private Skin skin;
	private String countryCode;
	private long dataFreeSpace;
	private long storageFreeSpace;
	private String webviewApp;
	private String webviewVersion;
	private String deviceInfo;
	private String phoneOsBuild;
	private String phoneOsKernel;

	public LoginMessage() {
	}

	/**
	 * Como em CheckPhoneNumberMessage, o time zone e o locale vêm dos padrões da JVM de quem monta
	 * a mensagem.
	 */
	public LoginMessage(String phoneNumber, String accessToken, String phoneManufacturer, String phoneModel, String phoneOs, String phoneOsVersion, String phoneAppVersion,
			double screenSize, String screenResolution, long clientType, String firebaseToken, String appleToken, long appEscola, String deviceId, Skin skin, String countryCode,
			long dataFreeSpace, long storageFreeSpace, String webviewApp, String webviewVersion, String deviceInfo, String phoneOsBuild, String phoneOsKernel) {
		this.phoneNumber = phoneNumber;
		this.accessToken = accessToken;
		this.phoneManufacturer = phoneManufacturer;
		this.phoneModel = phoneModel;
		this.phoneOs = phoneOs;
		this.phoneOsVersion = phoneOsVersion;
		this.phoneAppVersion = phoneAppVersion;
		this.screenSize = screenSize;
		this.screenResolution = screenResolution;
		this.clientType = clientType;
		this.firebaseToken = firebaseToken;
		this.appleToken = appleToken;
		this.appEscola = appEscola;
		this.deviceId = deviceId;
		this.timezone = TimeZone.getDefault();
		this.locale = Locale.getDefault().toString();
		this.skin = skin;
		this.countryCode = countryCode;
		this.dataFreeSpace = dataFreeSpace;
		this.storageFreeSpace = storageFreeSpace;
		this.webviewApp = webviewApp;
		this.webviewVersion = webviewVersion;
		this.deviceInfo = deviceInfo;
		this.phoneOsBuild = phoneOsBuild;
		this.phoneOsKernel = phoneOsKernel;
	}

	@Override
	public MessageType getType() {
		return MessageType.LOGIN;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getFirebaseToken() {
		return firebaseToken;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_PHONE_NUMBER, phoneNumber);
		params.put(MessageTag.TAG_ACCESS_TOKEN, accessToken);
		params.put(MessageTag.TAG_PHONE_MANUFACTURER, phoneManufacturer);
		params.put(MessageTag.TAG_PHONE_MODEL, phoneModel);
		params.put(MessageTag.TAG_PHONE_OS_NAME, phoneOs);
		params.put(MessageTag.TAG_PHONE_OS_VERSION, phoneOsVersion);
		params.put(MessageTag.TAG_PHONE_APP_VERSION, phoneAppVersion);
		params.put(MessageTag.TAG_SCREEN_SIZE, screenSize);
		params.put(MessageTag.TAG_SCREEN_RESOLUTION, screenResolution);
		params.put(MessageTag.TAG_CLIENT_TYPE, clientType);
		params.put(MessageTag.TAG_FIREBASE_TOKEN, firebaseToken);
		params.put(MessageTag.TAG_APPLE_TOKEN, appleToken);
		params.put(MessageTag.TAG_APP_ESCOLA, appEscola);
		params.put(MessageTag.TAG_DEVICE_ID, deviceId);
		params.put(MessageTag.TAG_TIMEZONE_OFFSET, DateUtils.getTimeZoneOffSet(timezone));
		params.put(MessageTag.TAG_LOCALE, locale);
		params.put(MessageTag.TAG_TIMEZONE, timezone.getID());
		params.put(MessageTag.TAG_SKIN, skin);
		params.put(MessageTag.TAG_COUNTRY_CODE, countryCode);
		params.put(MessageTag.TAG_DATA_FREE_SPACE, dataFreeSpace);
		params.put(MessageTag.TAG_STORAGE_FREE_SPACE, storageFreeSpace);
		params.put(MessageTag.TAG_WEBVIEW_APP, webviewApp);
		params.put(MessageTag.TAG_WEBVIEW_VERSION, webviewVersion);
		params.put(MessageTag.TAG_DEVICE_INFO, deviceInfo);
		params.put(MessageTag.TAG_PHONE_OS_BUILD, phoneOsBuild);
		params.put(MessageTag.TAG_PHONE_OS_KERNEL, phoneOsKernel);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		this.phoneNumber = (String) params.get(MessageTag.TAG_PHONE_NUMBER);
		this.accessToken = (String) params.get(MessageTag.TAG_ACCESS_TOKEN);
		this.phoneManufacturer = (String) params.get(MessageTag.TAG_PHONE_MANUFACTURER);
		this.phoneModel = (String) params.get(MessageTag.TAG_PHONE_MODEL);
		this.phoneOs = (String) params.get(MessageTag.TAG_PHONE_OS_NAME);
		this.phoneOsVersion = (String) params.get(MessageTag.TAG_PHONE_OS_VERSION);
		this.phoneAppVersion = (String) params.get(MessageTag.TAG_PHONE_APP_VERSION);
		this.screenSize = (Double) params.get(MessageTag.TAG_SCREEN_SIZE);
		this.screenResolution = (String) params.get(MessageTag.TAG_SCREEN_RESOLUTION);
		this.clientType = NumberUtils.toLong(params.get(MessageTag.TAG_CLIENT_TYPE));
		this.firebaseToken = (String) params.get(MessageTag.TAG_FIREBASE_TOKEN);
		this.appleToken = (String) params.get(MessageTag.TAG_APPLE_TOKEN);
		this.appEscola = NumberUtils.toLong(params.get(MessageTag.TAG_APP_ESCOLA));
		this.deviceId = (String) params.get(MessageTag.TAG_DEVICE_ID);
		this.locale = (String) params.get(MessageTag.TAG_LOCALE);

		// Como em CheckPhoneNumberMessage: o ID do TimeZone, senão o offset, senão o padrão.
		if (params.containsKey(MessageTag.TAG_TIMEZONE)) {
			this.timezone = TimeZone.getTimeZone((String) params.get(MessageTag.TAG_TIMEZONE));
		}
		else if (params.containsKey(MessageTag.TAG_TIMEZONE_OFFSET)) {
			this.timezone = TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet(((Integer) params.get(MessageTag.TAG_TIMEZONE_OFFSET)).intValue()));
		}
		else {
			this.timezone = TimeZone.getDefault();
		}

		if (params.containsKey(MessageTag.TAG_SKIN))
			this.skin = Skin.get((Integer) params.get(MessageTag.TAG_SKIN));
		else
			skin = Skin.CLIP_ESCOLA;

		this.countryCode = (String) params.get(MessageTag.TAG_COUNTRY_CODE);
		this.dataFreeSpace = NumberUtils.toLong(params.get(MessageTag.TAG_DATA_FREE_SPACE));
		this.storageFreeSpace = NumberUtils.toLong(params.get(MessageTag.TAG_STORAGE_FREE_SPACE));
		this.webviewApp = (String) params.get(MessageTag.TAG_WEBVIEW_APP);
		this.webviewVersion = (String) params.get(MessageTag.TAG_WEBVIEW_VERSION);
		this.deviceInfo = (String) params.get(MessageTag.TAG_DEVICE_INFO);
		this.phoneOsBuild = (String) params.get(MessageTag.TAG_PHONE_OS_BUILD);
		this.phoneOsKernel = (String) params.get(MessageTag.TAG_PHONE_OS_KERNEL);
	}

	/**
	 * É a própria mensagem que faz o login.
	 */
	@Override
	public boolean isLoginRequired() {
		return false;
	}
}
