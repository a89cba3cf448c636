/*
 * Carries a phone number and facts about the device and app to the server, and needs no prior
 * login. encodeData writes each field under its MessageTag into the map, and decodeData reads the
 * map back into the fields, supplying defaults where a tag is absent. The argument constructor
 * does not take the time zone and locale as parameters but reads them from the sending JVM. The
 * zone goes out both as an offset and as an ID, and decoding prefers the ID.
 */
package evnedor.core.net;

import evnedor.commons.core.enums.Skin;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.NumberUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CheckPhoneNumberMessage extends Message {

	private String phoneNumber;
	private String phoneManufacturer;
	private String phoneModel;
	private String phoneOs;
	private String phoneOsVersion;
	private String phoneAppVersion;
	/**
	 * Boxed so that decodeData can leave it null when the tag is missing. The constructor boxes
	 * its primitive argument.
	 */
	private Double screenSize;
	private String screenResolution;
	private long appEscola;
	private String deviceId;
	/**
	 * Null on an instance made with the no-arg constructor until decodeData runs, and encodeData
	 * dereferences it, so such an instance must be decoded before it is encoded.
	 */
	private TimeZone timezone;
	private String locale;
	private Skin skin;
	private String countryCode;
	private long dataFreeSpace;
	private long storageFreeSpace;
	private String appHash;
	private long phoneAppVersionCode;

	public CheckPhoneNumberMessage() {
	}

	public CheckPhoneNumberMessage(String phone, String phoneManufacturer, String phoneModel, String phoneOs, String phoneOsVersion, String phoneAppVersion,
			double screenSize, String screenResolution, long appEscola, String deviceId, Skin skin, String countryCode, long dataFreeSpace, long storageFreeSpace, String appHash,
			long phoneAppVersionCode) {
		this.phoneNumber = phone;
		this.phoneManufacturer = phoneManufacturer;
		this.phoneModel = phoneModel;
		this.phoneOs = phoneOs;
		this.phoneOsVersion = phoneOsVersion;
		this.phoneAppVersion = phoneAppVersion;
		this.screenSize = screenSize;
		this.screenResolution = screenResolution;
		this.appEscola = appEscola;
		this.deviceId = deviceId;
		// These are the defaults of the JVM building the message. Locale.toString gives a form
		// such as "pt_BR".
		this.timezone = TimeZone.getDefault();
		this.locale = Locale.getDefault().toString();
		this.skin = skin;
		this.countryCode = countryCode;
		this.dataFreeSpace = dataFreeSpace;
		this.storageFreeSpace = storageFreeSpace;
		this.appHash = appHash;
		this.phoneAppVersionCode = phoneAppVersionCode;
	}

	@Override
	public MessageType getType() {
		return MessageType.CHECK_PHONE_NUMBER;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPhoneManufacturer() {
		return phoneManufacturer;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public String getPhoneOs() {
		return phoneOs;
	}

	public String getPhoneOsVersion() {
		return phoneOsVersion;
	}

	public String getPhoneAppVersion() {
		return phoneAppVersion;
	}

	public Double getScreenSize() {
		return screenSize;
	}

	public String getScreenResolution() {
		return screenResolution;
	}

	public long getAppEscola() {
		return appEscola;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getLocale() {
		return locale;
	}

	public TimeZone getTimezone() {
		return timezone;
	}

	public Skin getSkin() {
		return skin;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public long getDataFreeSpace() {
		return dataFreeSpace;
	}

	public long getStorageFreeSpace() {
		return storageFreeSpace;
	}

	public String getAppHash() {
		return appHash;
	}
	
	public long getPhoneAppVersionCode() {
		return phoneAppVersionCode;
	}
	
	/**
	 * Null-safe exact string comparison with Constants.APPLE_TESTER_PHONE_NUMBER. Any other
	 * number, formatted differently or not, returns false.
	 */
	public boolean isTesterOrRobot(){
		return phoneNumber != null && phoneNumber.equals(Constants.APPLE_TESTER_PHONE_NUMBER);
	}

	/**
	 * Skin is put as the enum object itself, while decodeData casts the same tag to Integer.
	 */
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_PHONE_NUMBER, phoneNumber);
		params.put(MessageTag.TAG_PHONE_MANUFACTURER, phoneManufacturer);
		params.put(MessageTag.TAG_PHONE_MODEL, phoneModel);
		params.put(MessageTag.TAG_PHONE_OS_NAME, phoneOs);
		params.put(MessageTag.TAG_PHONE_OS_VERSION, phoneOsVersion);
		params.put(MessageTag.TAG_PHONE_APP_VERSION, phoneAppVersion);
		params.put(MessageTag.TAG_SCREEN_SIZE, screenSize);
		params.put(MessageTag.TAG_SCREEN_RESOLUTION, screenResolution);
		params.put(MessageTag.TAG_APP_ESCOLA, appEscola);
		params.put(MessageTag.TAG_DEVICE_ID, deviceId);
		// Both the offset and the zone ID are written. decodeData uses the ID when present and
		// falls back to the offset.
		params.put(MessageTag.TAG_TIMEZONE_OFFSET, DateUtils.getTimeZoneOffSet(timezone));
		params.put(MessageTag.TAG_LOCALE, locale);
		params.put(MessageTag.TAG_TIMEZONE, timezone.getID());
		params.put(MessageTag.TAG_SKIN, skin);
		params.put(MessageTag.TAG_COUNTRY_CODE, countryCode);
		params.put(MessageTag.TAG_DATA_FREE_SPACE, dataFreeSpace);
		params.put(MessageTag.TAG_STORAGE_FREE_SPACE, storageFreeSpace);
		params.put(MessageTag.TAG_APP_HASH, appHash);
		params.put(MessageTag.TAG_PHONE_APP_VERSION_CODE, phoneAppVersionCode);
	}

	protected void decodeData(Map<MessageTag, Object> params) {
		this.phoneNumber = (String) params.get(MessageTag.TAG_PHONE_NUMBER);
		this.phoneManufacturer = (String) params.get(MessageTag.TAG_PHONE_MANUFACTURER);
		this.phoneModel = (String) params.get(MessageTag.TAG_PHONE_MODEL);
		this.phoneOs = (String) params.get(MessageTag.TAG_PHONE_OS_NAME);
		this.phoneOsVersion = (String) params.get(MessageTag.TAG_PHONE_OS_VERSION);
		this.phoneAppVersion = (String) params.get(MessageTag.TAG_PHONE_APP_VERSION);
		this.screenSize = (Double) params.get(MessageTag.TAG_SCREEN_SIZE);
		this.screenResolution = (String) params.get(MessageTag.TAG_SCREEN_RESOLUTION);
		// Numeric tags go through NumberUtils.toLong instead of a direct cast.
		this.appEscola = NumberUtils.toLong(params.get(MessageTag.TAG_APP_ESCOLA));
		this.deviceId = (String) params.get(MessageTag.TAG_DEVICE_ID);
		this.locale = (String) params.get(MessageTag.TAG_LOCALE);

		// Se o parâmetro TAG_TIMEZONE estiver nos parâmetros conseguimos definir corretamento o TimeZone considerando o tema daylightsavings.
		if (params.containsKey(MessageTag.TAG_TIMEZONE)) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of failing.
			this.timezone = TimeZone.getTimeZone((String) params.get(MessageTag.TAG_TIMEZONE));
		}
		// Sem TAG_TIMEZONE, o TimeZone é obtido pelo offset.
		else if (params.containsKey(MessageTag.TAG_TIMEZONE_OFFSET)) {
			// The offset must arrive as an Integer. A Long here throws ClassCastException.
			this.timezone = TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet(((Integer) params.get(MessageTag.TAG_TIMEZONE_OFFSET)).intValue()));
		}
		else {
			// With neither tag, the zone is the default of the JVM decoding the message, not the
			// sender's.
			this.timezone = TimeZone.getDefault();
		}

		// A present skin tag must be an Integer for Skin.get. An absent one yields
		// Skin.CLIP_ESCOLA, so skin is never left unassigned by decoding.
		if (params.containsKey(MessageTag.TAG_SKIN))
			this.skin = Skin.get((Integer) params.get(MessageTag.TAG_SKIN));
		else
			skin = Skin.CLIP_ESCOLA;

		this.countryCode = (String) params.get(MessageTag.TAG_COUNTRY_CODE);
		this.dataFreeSpace = NumberUtils.toLong(params.get(MessageTag.TAG_DATA_FREE_SPACE));
		this.storageFreeSpace = NumberUtils.toLong(params.get(MessageTag.TAG_STORAGE_FREE_SPACE));
		this.appHash = (String) params.get(MessageTag.TAG_APP_HASH);
		this.phoneAppVersionCode = NumberUtils.toLong(params.get(MessageTag.TAG_PHONE_APP_VERSION_CODE), 0); // Sem TAG_PHONE_APP_VERSION_CODE usa 0.
	}

	@Override
	public String toString() {
		// The timezone is printed through TimeZone.toString, which shows the full zone description
		// rather than just its ID.
		return "CheckPhoneNumberMessage [ PhoneNumber=" + this.phoneNumber + " PhoneManufacturer=" + this.phoneManufacturer + " PhoneModel=" + this.phoneModel + " PhoneOs=" + this.phoneOs
				+ " PhoneOsVersion=" + this.phoneOsVersion + " PhoneAppVersion=" + this.phoneAppVersion + " PhoneAppVersionCode=" + this.phoneAppVersionCode + " ScreenSize=" + this.screenSize
				+ " ScreenResolution=" + this.screenResolution + " AppEscola=" + this.appEscola + " DeviceId=" + this.deviceId + " Timezone=" + this.timezone + " Locale=" + this.locale + " Skin="
				+ this.skin + " CountryCode=" + this.countryCode + " DataFreeSpace=" + this.dataFreeSpace + " StorageFreeSpace=" + this.storageFreeSpace + " AppHash=" + this.appHash + " ]";
	}

	/**
	 * Returning false lets this message be accepted before the client has logged in.
	 */
	@Override
	public boolean isLoginRequired() {
		return false;
	}
}
