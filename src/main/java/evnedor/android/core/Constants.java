/*
 * Holds app-wide keys and codes: the SharedPreferences file name and the keys stored in it,
 * integer command and clip-state codes, login results, phone-check steps, and the AppVersion of
 * this build. Because it is an interface extending the net-layer Constants, every field is
 * implicitly public static final, and any implementer sees both sets.
 */
package evnedor.android.core;

import evnedor.android.BuildConfig;

public interface Constants extends evnedor.core.net.Constants {

	String PHONE_OS_NAME = "Android";

	String PREFS_NAME = "EvneDorConfig";
	String PREF_KEY_INSTALL_ID = "install_id";
	String PREF_KEY_PHONE_NUMBER = "phone_number";
	String PREF_KEY_ACCESS_TOKEN = "access_token";
	String PREF_KEY_USUARIO_ID = "usuario_id";
	String PREF_KEY_USUARIO_TIPO = "usuario_tipo";
	String PREF_KEY_CLEAR_CACHE = "clear_cache";
	String PREF_KEY_LAYER_TYPE = "layer_type";
	String PREF_KEY_DEVICE_INFO = "device_info";
	String PREF_KEY_WEB_SERVERS = "web_servers";

	int COMMAND_POST_CLIP = 1;
	int COMMAND_VERIFICA_NUMERO = 2;
	int COMMAND_VALIDA_CODIGO = 3;
	int COMMAND_SALVA_TERCEIRO = 5;
	int COMMAND_WAKE_UP_DATABASE_THREAD = 7;
	int COMMAND_SMS_SERVER_TEST = 8;
	int COMMAND_ENVIA_CLIPS_PENDENTES = 9;

	int CLIP_STATE_CHANGE_ENVIADO = 1;
	int CLIP_STATE_CHANGE_RECEBIDO = 2;
	int CLIP_STATE_CHANGE_VISTO = 11;
	int CLIP_STATE_ANSWER_CHANGE = 12;

	int LOGIN_DENIED = 1;
	int LOGIN_UPDATE_REQUIRED = 2;

	// AppVersion
	AppVersion APP_VERSION = getAppVersion();

	int CHECK_PHONE_NUMBER_STEP_SEND_SMS = 1;
	int CHECK_PHONE_NUMBER_STEP_SMS_RECEIVED = 2;
	int CHECK_PHONE_NUMBER_STEP_END = 3;
	int CHECK_PHONE_NUMBER_ERROR = 4;
	int CHECK_PHONE_NUMBER_STEP_SEND_SMS_INVERSE = 5;

	/**
	 * Picks the version from the build-time BuildConfig.APP_SKIN. The two beta skins give BETA,
	 * the two RC skins give RELEASE_CANDIDATE, and every other skin falls to PRODUCTION. It runs
	 * once, when the interface initializes APP_VERSION.
	 */
	static AppVersion getAppVersion() {
		switch( BuildConfig.APP_SKIN ) {
			case CLIP_ESCOLA_BETA:
			case CLIP_CAMPUS_BETA:
				return AppVersion.BETA;

			case CLIP_ESCOLA_RC:
			case CLIP_CAMPUS_RC:
				return AppVersion.RELEASE_CANDIDATE;

			default:
				return AppVersion.PRODUCTION;
		}
	}

}
