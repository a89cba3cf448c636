/*
 * Runs the app's background messaging as an Android Service. The first start reads preferences,
 * registers a network callback and a command receiver, and starts an UploadManager, a production
 * ConnectionThread and its DatabaseThread. Depending on the stored user type it also starts extra
 * threads. Connection threads call the package-private process* methods with server replies; these
 * update preferences, broadcast intents to the UI and acknowledge commands with
 * ConfirmCommandExecuted. UI commands arrive through CommandBroadcast. Two exchanges, saving a
 * terceiro and listing alunos, block on a lock until the matching process* method stores the reply
 * and notifies. Most methods need checkStart to have run first, because it creates preferences,
 * uploader and connection.
 */
package evnedor.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.activities.CatracaActivity;
import evnedor.android.activities.MainActivity;
import evnedor.android.activities.SmsServerActivity;
import evnedor.android.core.AppVersion;
import evnedor.android.core.EvneDorStorageManager;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.core.PhoneInfo;
import evnedor.android.core.Storage;
import evnedor.android.core.StorageConfig;
import evnedor.android.core.StoredFile;
import evnedor.android.data.Aluno;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.ConfirmPhoneNumber;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.data.DatabaseThread;
import evnedor.android.net.NetworkCallback;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.NotificationUtils;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.TerceiroTipoAutorizacao;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.CheckPhoneNumberResponseMessage;
import evnedor.core.net.ConfirmCommandExecuted;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.ConfirmPhoneNumberResponseMessage;
import evnedor.core.net.LoginMessage;
import evnedor.core.net.LoginResponseMessage;
import evnedor.core.net.Message;
import evnedor.core.net.OperationResult;
import evnedor.core.net.ReceiverDeleteClipMessage;
import evnedor.core.net.ReceiverPostClipMessage;
import evnedor.core.net.RequestAlunosMessage;
import evnedor.core.net.RequestAlunosResponseMessage;
import evnedor.core.net.SenderAnswerChangeMessage;
import evnedor.core.net.SenderConfirmReadClipMessage;
import evnedor.core.net.SenderLikesChangeMessage;
import evnedor.core.net.SenderVistoChangeMessage;
import evnedor.core.net.TerceiroMessage;
import evnedor.core.net.TerceiroResponseMessage;
import evnedor.websocket.base.WebSocketSession;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import timber.log.Timber;

public class MessageService extends Service implements NetworkCallback {
	/**
	 * Intent actions that onStartCommand switches on; the static startService, restartService and
	 * checkStartService helpers set them.
	 */
	private static final String ACTION_CHECK_START = "ciaporte.android.evnedor.CHECK_START";
	private static final String ACTION_RESTART = "ciaporte.android.evnedor.RESTART";
	private static final String ACTION_START = "ciaporte.android.evnedor.START";
	private static final String ACTION_STOP = "ciaporte.android.evnedor.STOP";
	private final static String TAG = "MessageService";
	private NotificationManager mNM;
	private DatabaseHandler database;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * True from the end of a completed checkStart until the next stop; both check it, so
	 * registration and thread creation happen once per start cycle.
	 */
	private boolean iniciado = false;
	/**
	 * Production channel. sendMessage, isConnected and isLogged use only this connection; the Beta
	 * and RC connections exist only for SMS server users.
	 */
	private ConnectionThread connection;
	private ConnectionThread connectionBeta;
	private ConnectionThread connectionRC;
	private UploadManager uploader;
	private DatabaseThread databaseThread;
	private DatabaseThread databaseThreadBeta;
	private DatabaseThread databaseThreadRC;
	private CommandBroadcast receiver;
	private SharedPreferences preferences;
	public final EvneDorStorageManager storage = new EvneDorStorageManager(this);
	/**
	 * Reply slot for doSalvaTerceiro, guarded by salvaTerceiroLock: processTerceiroResponse fills
	 * it and the waiting thread reads it.
	 */
	private TerceiroResponseMessage salvaTerceiroResponse;
	private final Object salvaTerceiroLock = new Object();
	private AlunosSincThread alunosSincThread;
	/**
	 * Reply slot for getAlunos, guarded by getAlunosLock and filled by
	 * processRequestAlunosResponseMessage.
	 */
	private RequestAlunosResponseMessage alunos;
	private final Object getAlunosLock = new Object();
	/**
	 * Held only for the NetworkCallback getter and setter below; this class does not read it
	 * otherwise.
	 */
	private Object networkMonitorObject;
	/**
	 * 5 * 60000 ms = 300000 ms, i.e. five minutes without a start() before isAppActive turns
	 * false.
	 */
	private static final long MAX_USER_IDLE_TIME = 5 * 60000;
	private long lastUserAlive = System.currentTimeMillis();
	@Override
	public void onCreate() {
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		database = DatabaseHandler.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop() also schedules a restart alarm below Android O, even when the service is being
		// destroyed.
		stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if(intent == null || intent.getAction() == null)
				start();
			else
				switch (intent.getAction()) {
					case ACTION_START:
						start();
						break;
					case ACTION_STOP:
						// stop() still schedules the one-minute alarm on pre-O devices before
						// stopSelf ends the service.
						stop();
						stopSelf();
						break;
					case ACTION_RESTART:
						// stop() clears iniciado first, so the checkStart inside start() rebuilds
						// every thread and registration.
						stop();
						start();
						break;
					case ACTION_CHECK_START:
						checkStart();
						break;
				}
		} catch(Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
		}
		return START_STICKY;
	}

	/**
	 * True while uploads are queued, for SMS server or Estou Chegando users, or within the idle
	 * window. It reads preferences and uploader, which checkStart creates. Example: an ordinary
	 * user with an empty queue who was last seen 4 minutes ago gets true; at 6 minutes the result
	 * is false.
	 */
	public boolean canConnect() {
		final int userType = preferences.getInt("usuario_tipo", 0);
		return uploader.isQueueNotEmpty() ||
			UsuarioTipo.SMS_SERVER.match(userType) ||
			UsuarioTipo.APP_ESTOU_CHEGANDO.match(userType) ||
			isAppActive();
	}

	/**
	 * Example: lastUserAlive 240000 ms ago gives 240000 < 300000, so the app counts as active;
	 * 360000 ms ago does not.
	 */
	private boolean isAppActive() {
		return System.currentTimeMillis() - lastUserAlive < MAX_USER_IDLE_TIME;
	}

	private void start() {
		// Refreshing this first restarts the five-minute activity window that canConnect relies
		// on.
		lastUserAlive = System.currentTimeMillis();
		checkStart();
		// This must follow checkStart, because on the first call connection is created there.
		connection.wakeUp();
	}

	private void checkStart() {
		// Order matters here. Preferences must exist before configureCrashlytics and the user-type
		// read. The connection must exist before the DatabaseThread that receives it. The three
		// role checks are separate ifs, so a type that matches more than one role starts each of
		// them.
		if(!iniciado) {
			// On a first start connection is still null, so this call only logs the network state.
			checkInternet(this);
			preferences= getSharedPreferences("EvneDorConfig", MODE_PRIVATE);
			EvneDorUtils.configureCrashlytics(preferences);
			EvneDorClient.getInstance().requestWebServersUpdate(this);
			CompatibilityUtils.registerNetworkCallback(this, this);
			receiver = new CommandBroadcast();
			IntentFilter commandFilter = new IntentFilter(EvneDorUtils.getBroadcastServiceCommand(this));
			// Not exported, so only this app can send it commands (below API 33 ContextCompat asks
			// the sender for the app's own signature permission).
			ContextCompat.registerReceiver(this, receiver, commandFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			NotificationUtils.createNotificationChannelGeral(this);
			uploader = new UploadManager(this);
			uploader.start();
			connection = new ConnectionThread(this);
			connection.start();
			scheduleStartCheck();
			int userType = preferences.getInt("usuario_tipo", 0);
			databaseThread = new DatabaseThread(this, connection, userType, Constants.APP_VERSION);
			databaseThread.start();
			if(UsuarioTipo.SMS_SERVER.match(userType))
				startSmsServer();
			if(UsuarioTipo.APP_ESTOU_CHEGANDO.match(userType))
				startEstouChegando();
			if(UsuarioTipo.APP_CATRACA.match(userType))
				startAppCatraca();
			iniciado = true;
		}
	}

	/**
	 * Only shows a persistent notification. Errors are printed, not rethrown, so checkStart still
	 * reaches iniciado = true.
	 */
	private void startEstouChegando() {
		try {
			EvneDorClient.getInstance().showPersistentNotification(this, MainActivity.class, R.string.estou_chegando);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sync thread started here is woken again by processLoginOk after each successful login.
	 */
	private void startAppCatraca() {
		try {
			alunosSincThread = new AlunosSincThread(this);
			alunosSincThread.start();
			EvneDorClient.getInstance().showPersistentNotification(this, CatracaActivity.class, R.string.app_catraca);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one Beta and one RC connection, each paired with its own DatabaseThread fixed to the
	 * SMS_SERVER type. processLoginFailed ignores login failures on these non-production channels
	 * for SMS server users.
	 */
	private void startSmsServer() {
		try {
			connectionBeta = new ConnectionThread(this, AppVersion.BETA);
			connectionBeta.start();
			databaseThreadBeta = new DatabaseThread(this, connectionBeta, UsuarioTipo.SMS_SERVER.getValue(), AppVersion.BETA);
			databaseThreadBeta.start();
			connectionRC = new ConnectionThread(this, AppVersion.RELEASE_CANDIDATE);
			connectionRC.start();
			databaseThreadRC = new DatabaseThread(this, connectionRC, UsuarioTipo.SMS_SERVER.getValue(), AppVersion.RELEASE_CANDIDATE);
			databaseThreadRC.start();
			EvneDorClient.getInstance().showPersistentNotification(this, SmsServerActivity.class, R.string.sms_server);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters the callbacks first, then interrupts the database threads, then aborts the
	 * connections and the uploader. connection is nulled, so isConnected and isLogged report false
	 * afterwards. scheduleRestart runs even when the service was never started.
	 */
	private void stop() {
		if(iniciado) {
			iniciado = false;
			CompatibilityUtils.unregisterNetworkCallback(this, this);
			unregisterReceiver(receiver);
			if(databaseThread != null) {
				databaseThread.interrupt();
				databaseThread = null;
			}
			if(databaseThreadBeta != null) {
				databaseThreadBeta.interrupt();
				databaseThreadBeta = null;
			}
			if(databaseThreadRC != null) {
				databaseThreadRC.interrupt();
				databaseThreadRC = null;
			}
			connection.abort();
			connection = null;
			if(connectionBeta != null)
				connectionBeta.abort();
			if(connectionRC != null)
				connectionRC.abort();
			if(alunosSincThread != null) {
				alunosSincThread.interrupt();
			}
			uploader.interrupt();
		}
		scheduleRestart();
	}

	/**
	 * Below API 26 this sets a one-shot alarm one minute ahead through EvneDorUtils; on O and
	 * later it does nothing. Example: a stop at 10:00:30 sets an alarm for about 10:01:30.
	 */
	private void scheduleRestart() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, 1);
			EvneDorUtils.setCheckStartAlarm(this, calendar);
		}
	}

	/**
	 * Below API 26 this sets a repeating alarm with its first trigger 60 minutes after start and
	 * one hour between triggers.
	 */
	private void scheduleStartCheck() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, 60);
			EvneDorUtils.setCheckStartRepeatingAlarm(this, calendar, AlarmManager.INTERVAL_HOUR);
		}
	}

	/**
	 * Each connection thread passes itself, so the logged flag is tracked per channel. Failures
	 * are logged to Crashlytics with the server's message before they are handled.
	 */
	void processLogin(ConnectionThread connection, WebSocketSession session, LoginResponseMessage loginResponse) {
		if(loginResponse.getResult() == OperationResult.SUCCESS) {
			connection.logged = true;
			processLoginOk(session, loginResponse.getUsuario(), loginResponse.getUsuarioTipo(), loginResponse.isClearCache(), loginResponse.getMinVersion(), loginResponse.getLayerType(), loginResponse.isDeviceInfo());
		} else {
			FirebaseCrashlytics.getInstance().log("Login falhou, motivo: "+loginResponse.getMessage());
			connection.logged = false;
			processLoginFailed(connection, loginResponse.getResult());
		}
	}

	/**
	 * Sends nothing until both the phone number and the access token are stored, for example
	 * before phone verification. The listener is passed in so each connection logs in over its own
	 * channel.
	 */
	public void doLogin(EvneDorListener listener) {
		String phoneNumber = preferences.getString("phone_number", null);
		String accessKey = preferences.getString("access_token", null);
		if(!StringUtils.isBlank(phoneNumber) && !StringUtils.isBlank(accessKey))
			sendLogin(listener, phoneNumber, accessKey);
	}

	private void broadcastCheckPhoneNumber(int step, OperationResult result, String message) {
		broadcastCheckPhoneNumber(step, result, message, null, null);
	}

	/**
	 * The result is sent as its int value. smsServers and storeLink may be null, as the short
	 * overload above passes.
	 */
	private void broadcastCheckPhoneNumber(int step, OperationResult result, String message, String[] smsServers, String storeLink) {
		Intent intent = new Intent(EvneDorUtils.getBroadcastCheckPhoneNumber(this));
		intent.putExtra("step", step);
		intent.putExtra("result", result.getValue());
		intent.putExtra("message", message);
		intent.putExtra("smsServers", smsServers);
		intent.putExtra("storeLink", storeLink);
		sendBroadcast(intent);
	}

	private void broadcastLogin(int cmd) {
		Intent intent = new Intent(EvneDorUtils.getBroadcastLogin(this));
		intent.putExtra("cmd", cmd);
		sendBroadcast(intent);
	}

	private void broadcast(String broadcastName, OperationResult result, String message) {
		Intent intent = new Intent(broadcastName);
		intent.putExtra("result", result.getValue());
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}

	private void broadcastUploadProgress(long rowId, int percent) {
		Intent intent = new Intent(EvneDorUtils.getBroadcastUploadProgress(this));
		intent.putExtra("clipid", rowId);
		intent.putExtra("progress", percent);
		sendBroadcast(intent);
	}

	void processCheckPhoneNumber(CheckPhoneNumberResponseMessage message) {
		// isInverse chooses between the inverse SMS step and the normal SMS step that is reported
		// to the UI.
		broadcastCheckPhoneNumber(message.isInverse() ? Constants.CHECK_PHONE_NUMBER_STEP_SEND_SMS_INVERSE : Constants.CHECK_PHONE_NUMBER_STEP_SEND_SMS, message.getResult(), message.getMessage(), message.getSmsServers(), message.getStoreLink());
	}

	/**
	 * On success the credentials are committed before doLogin runs, so it finds them and logs in
	 * over the replying connection's listener. The END step is broadcast whether the confirmation
	 * succeeded or not.
	 */
	void processConfirmPhoneNumber(ConnectionThread connection, ConfirmPhoneNumberResponseMessage message) {
		if(message.getResult() == OperationResult.SUCCESS) {
			updateAccessKey(message.getAccessToken(), message.getPhoneNumber(), message.getUsuario(), message.getUsuarioTipo());
			doLogin(connection.listener);
		}
		broadcastCheckPhoneNumber(Constants.CHECK_PHONE_NUMBER_STEP_END, message.getResult(), message.getMessage());
	}

	/**
	 * Stores the user on the session and in preferences, then wakes the uploader, resends pending
	 * clips and wakes the database and alunos threads. The version check comes last. Example:
	 * installed code 120 with minVersion 125 broadcasts LOGIN_UPDATE_REQUIRED, but the login stays
	 * marked successful.
	 */
	private void processLoginOk(WebSocketSession session, long usuario, int usuarioTipo, boolean clearCache, long minVersion, String layerType, boolean deviceInfo) {
		session.setAttribute("usuario", usuario);
		session.setAttribute("usuario_tipo", usuarioTipo);
		updateLoginInfo(usuario, usuarioTipo, clearCache, layerType, deviceInfo);
		uploader.wakeUp();
		processaClipsAEnviar();
		doWakeUpDatabaseThread();
		if(alunosSincThread != null)
			alunosSincThread.wakeUp();
		final long appVersion = CompatibilityUtils.getAppVersionCode(this);
		if(appVersion < minVersion) {
			FirebaseCrashlytics.getInstance().log("App desatualizada, atualização necessária");
			broadcastLogin(Constants.LOGIN_UPDATE_REQUIRED);
		}
	}

	private void processLoginFailed(ConnectionThread connection, OperationResult result) {
		// For SMS server users, a failed login on a Beta or RC connection returns here and never
		// touches the stored credentials.
		if(connection.appVersion != AppVersion.PRODUCTION) {
			final int userType = preferences.getInt("usuario_tipo", 0);
			if(UsuarioTipo.SMS_SERVER.match(userType))
				return;
		}
		// Only PERMANENT_ERROR clears the access key and tells the UI the login was denied; other
		// results leave the stored credentials in place.
		if(result == OperationResult.PERMANENT_ERROR) {
			EvneDorUtils.resetAccessKey(preferences);
			broadcastLogin(Constants.LOGIN_DENIED);
		}
	}

	/**
	 * commit() writes before it returns, so a doLogin that follows right away reads these values.
	 */
	private void updateAccessKey(String accessToken, String phoneNumber, long userId, int userType) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("access_token", accessToken);
		editor.putString("phone_number", phoneNumber);
		editor.putLong("usuario_id", userId);
		editor.putInt("usuario_tipo", userType);
		editor.commit();
	}

	private void updateLoginInfo(long userId, int userType, boolean clearCache, String layerType, boolean deviceInfo) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("usuario_id", userId);
		editor.putInt("usuario_tipo", userType);
		editor.putBoolean("clear_cache", clearCache);
		// A null layer type removes the key, so a value from an earlier login does not carry over.
		if(layerType != null)
			editor.putString("layer_type", layerType);
		else
			editor.remove("layer_type");
		editor.putBoolean("device_info", deviceInfo);
		editor.commit();
	}

	private void broadcastClipStateChange(long id, int change) {
		EvneDorClient.getInstance().broadcastClipStateChange(this, id, change);
	}

	void processReceiverPostClip(ReceiverPostClipMessage receiverPostClipMessage) {
		doClipReceived(receiverPostClipMessage.getClipId(), receiverPostClipMessage.getEnvioId(), receiverPostClipMessage.getGrupo(), receiverPostClipMessage.getGrupoTipo(), receiverPostClipMessage.getGrupoNome(), receiverPostClipMessage.isCabecalhoEvento(), receiverPostClipMessage.getEventoData(), receiverPostClipMessage.getStatus(), receiverPostClipMessage.getMensagem(), receiverPostClipMessage.getEventoLocAddress(), receiverPostClipMessage.getEscolaNome(), receiverPostClipMessage.getLembretes(), receiverPostClipMessage.getLembreteHorarioSemana(), receiverPostClipMessage.getLembreteHorarioFim(), receiverPostClipMessage.isLembrete(), receiverPostClipMessage.getComandoId());
	}

	/**
	 * Stores the clip through EvneDorClient, then sends the acknowledgement on a new thread with
	 * the stored clip's delivery date. A failed store is recorded in Crashlytics and skips the
	 * acknowledgement; a failed acknowledgement is only printed.
	 */
	private void doClipReceived(long clipId, long envioId, long grupo, GrupoTipo grupoTipo, String grupoNome, boolean cabecalhoEvento, Date eventoData, ClipStatus clipStatus, String mensagem, String eventoLocAddress, String escolaNome, int lembretes, Date lembreteHorarioSemana, Date lembreteHorarioFim, boolean lembrete, final long comandoId) {
		try {
			final ClipRecebido clipRecebido = EvneDorClient.getInstance().doClipReceived(this, clipId, envioId, grupo, grupoTipo, grupoNome, cabecalhoEvento, eventoData, clipStatus, mensagem, eventoLocAddress, escolaNome, lembretes, lembreteHorarioSemana, lembreteHorarioFim, lembrete);
			new Thread(() -> {
				try {
					// This checks the service's production connection, since the caller passes no
					// connection.
					if(connection.isLogged())
						sendMessage(new ConfirmCommandExecuted(comandoId, clipRecebido.getDataEntrega()));
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}).start();
		} catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	/**
	 * The logged check uses the delivering connection, while sendMessage sends through the
	 * production connection's listener. The delete time sent is the current time.
	 */
	void processReceiverDeleteClip(ConnectionThread connection, ReceiverDeleteClipMessage receiverDeleteClipMessage) {
		try {
			EvneDorClient.getInstance().doClipDeleted(this, receiverDeleteClipMessage.getClipId());
			if(connection.isLogged())
				sendMessage(new ConfirmCommandExecuted(receiverDeleteClipMessage.getComandoId(), new Date()));
		} catch(Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	/**
	 * Only acknowledges the command; a send failure propagates to the calling connection thread.
	 */
	void processSenderLikesChange(ConnectionThread connection, SenderLikesChangeMessage senderLikesChangeMessage) throws Throwable {
		if(connection.isLogged())
			sendMessage(new ConfirmCommandExecuted(senderLikesChangeMessage.getComandoId(), new Date()));
	}

	void processSenderConfirmReadClip(ConnectionThread connection, SenderConfirmReadClipMessage senderConfirmReadClipMessage) throws Throwable {
		if(connection.isLogged())
			sendMessage(new ConfirmCommandExecuted(senderConfirmReadClipMessage.getComandoId(), new Date()));
	}

	void processSenderAnswerChange(ConnectionThread connection, SenderAnswerChangeMessage senderAnswerChangeMessage) throws Throwable {
		// The UI is told about the change with the message's grupo as the id.
		broadcastClipStateChange(senderAnswerChangeMessage.getGrupo(), Constants.CLIP_STATE_ANSWER_CHANGE);
		if(connection.isLogged())
			sendMessage(new ConfirmCommandExecuted(senderAnswerChangeMessage.getComandoId(), new Date()));
	}

	void processSenderVistoChange(ConnectionThread connection, SenderVistoChangeMessage senderVistoChangeMessage) throws Throwable {
		// Here the id broadcast to the UI is the message's idOrigem.
		broadcastClipStateChange(senderVistoChangeMessage.getIdOrigem(), Constants.CLIP_STATE_CHANGE_VISTO);
		if(connection.isLogged())
			sendMessage(new ConfirmCommandExecuted(senderVistoChangeMessage.getComandoId(), new Date()));
	}

	/**
	 * notify() wakes the one thread waiting in doSalvaTerceiro, which then compares the reply's
	 * request id.
	 */
	void processTerceiroResponse(TerceiroResponseMessage terceiroResponseMessage) {
		synchronized(salvaTerceiroLock) {
			salvaTerceiroResponse = terceiroResponseMessage;
			salvaTerceiroLock.notify();
		}
	}

	/**
	 * The post metadata goes first. Non-text clips are then queued for upload, and the upload
	 * callbacks below post the clip again.
	 */
	private void executePost(ClipEnviado clipEnviado, List<ClipAlbum> clipAlbum) {
		try {
			sendPost(clipEnviado, clipAlbum);
			if(clipEnviado.getTipo() != ClipType.TEXTO)
				uploader.upload(clipEnviado);
		} catch(Throwable t) {
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	private void sendPost(ClipEnviado clipEnviado, List<ClipAlbum> clipAlbum) {
		EvneDorClient.getInstance().sendPostClip(this, EvneDorUtils.getInstallId(preferences), clipEnviado, clipAlbum);
		// The last-send time is recorded only after sendPostClip returns without throwing.
		database.updateLastSend(clipEnviado.getId(), new Date());
	}

	/**
	 * Each clip is tried on its own, so one failed post does not stop the rest of the list.
	 */
	private void processaClipsAEnviar() {
		for(ClipEnviado clipEnviado : database.listClipsAEnviar())
			try {
				sendPost(clipEnviado, database.listAlbum(clipEnviado.getId()));
			} catch(Throwable t) {
				FirebaseCrashlytics.getInstance().recordException(t);
			}
	}

	public void onUploadComplete(ClipEnviado clip) {
		try {
			sendPost(clip, database.listAlbum(clip.getId()));
		} catch(Throwable t) {
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	/**
	 * Posts the clip once more with its current state, then tells the user with the clip's motivo
	 * as the text.
	 */
	public void onUploadPermanentError(ClipEnviado clip) {
		try {
			sendPost(clip, database.listAlbum(clip.getId()));
			showUploadErrorNotification(clip);
		} catch(Throwable t) {
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	public void onUploadClipComplete(ClipEnviado clip) {
		try {
			sendPost(clip, database.listAlbum(clip.getId()));
		} catch(Throwable t) {
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	private void showUploadErrorNotification(ClipEnviado clip) {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = NotificationUtils.createNotificationGeral(this, MainActivity.generateRequestCode(),
			notificationIntent, R.drawable.icon_white, getString(R.string.falha_upload), clip.getMotivo(), new Date());
		// The notification id is the clip id cast to int, so a second failure for the same clip
		// replaces the earlier notification.
		mNM.notify((int)clip.getId(), notification);
	}

	/**
	 * A missing cmd extra defaults to 0 and matches no branch. The phone, code, post and terceiro
	 * commands hand off to new threads. Waking threads, the SMS test and resending pending clips
	 * run directly in onReceive.
	 */
	class CommandBroadcast extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra("cmd", 0);
			if(cmd == Constants.COMMAND_VERIFICA_NUMERO)
				MessageService.this.doVerificaNumero(intent.getStringExtra("phone"), intent.getStringExtra("app_hash"));
			else if(cmd == Constants.COMMAND_VALIDA_CODIGO)
				MessageService.this.doValidaCodigo(intent.getStringExtra("codigo"));
			else if(cmd == Constants.COMMAND_POST_CLIP)
				MessageService.this.doEnviaClip(intent.getLongExtra("id", 0));
			else if(cmd == Constants.COMMAND_SALVA_TERCEIRO)
				MessageService.this.doSalvaTerceiro(intent.getLongExtra("id", 0), intent.getLongExtra("aluno", 0), intent.getLongExtra("criador_responsavel", 0), intent.getStringExtra("nome"), intent.getByteArrayExtra("foto"), intent.getStringExtra("cpf"), intent.getStringExtra("email"), intent.getStringExtra("celular"), intent.getStringExtra("relacao"), TerceiroTipoAutorizacao.get(intent.getIntExtra("tipo", -1)), intent.getIntExtra("permissoes", 0));
			else if(cmd == Constants.COMMAND_WAKE_UP_DATABASE_THREAD)
				doWakeUpDatabaseThread();
			else if(cmd == Constants.COMMAND_SMS_SERVER_TEST)
				doSmsServerTeste();
			else if(cmd == Constants.COMMAND_ENVIA_CLIPS_PENDENTES)
				processaClipsAEnviar();
		}
    }

	/**
	 * On success nothing is broadcast here; the server's reply arrives through
	 * processCheckPhoneNumber. Any failure, including a missing listener, is broadcast as
	 * CHECK_PHONE_NUMBER_ERROR with the exception message.
	 */
	private void doVerificaNumero(final String phone, final String appHash) {
		new Thread(() -> {
			try {
				PhoneInfo phoneInfo = new PhoneInfo(MessageService.this, preferences);
				sendMessage(new CheckPhoneNumberMessage(phone, phoneInfo.getPhoneManufacturer(), phoneInfo.getPhoneModel(), phoneInfo.getPhoneOs(), phoneInfo.getPhoneOsVersion(), phoneInfo.getPhoneAppVersion(), phoneInfo.getScreenSize().doubleValue(), phoneInfo.getScreenResolution(), BuildConfig.APP_ESCOLA, phoneInfo.getDeviceId(), BuildConfig.APP_SKIN, phoneInfo.getCountryCode(), phoneInfo.getDataFreeSpace(), phoneInfo.getExternalStorageFreeSpace(), appHash, phoneInfo.getPhoneAppVersionCode()));
			} catch(Throwable t) {
				broadcastCheckPhoneNumber(Constants.CHECK_PHONE_NUMBER_ERROR, OperationResult.ERROR, t.getMessage());
				t.printStackTrace();
			}
		}).start();
	}

	/**
	 * The outcome arrives later through processConfirmPhoneNumber; only send failures are
	 * broadcast here.
	 */
	private void doValidaCodigo(final String codigo) {
		new Thread(() -> {
			try {
				sendMessage(new ConfirmPhoneNumberMessage(codigo, BuildConfig.APP_SKIN, null));
			} catch(Throwable t) {
				broadcastCheckPhoneNumber(Constants.CHECK_PHONE_NUMBER_ERROR, OperationResult.ERROR, t.getMessage());
				t.printStackTrace();
			}
		}).start();
	}

	private void doEnviaClip(final long id) {
		// The clip and its album are read from the database on the new thread, not on the
		// receiver's thread.
		new Thread(() -> executePost(database.getClipEnviado(id), database.listAlbum(id))).start();
	}

	private void doSalvaTerceiro(final long id, final long aluno, final long criadorResponsavel, final String nome, final byte[] foto, final String cpf, final String email, final String celular, final String relacao, final TerceiroTipoAutorizacao tipo, final int permissoes) {
		new Thread(() -> {
			try {
				// Example: requestId 42 with a reply whose getR() is 42 broadcasts the reply's
				// result. A reply with another value, or none within 30000 ms, broadcasts
				// operacao_falhou.
				long requestId = new Random().nextLong();
				synchronized(salvaTerceiroLock) {
					// Cleared under the lock before sending, so an earlier reply left in the slot
					// cannot pass the check below. wait() releases the lock while it waits, so
					// processTerceiroResponse can enter.
					salvaTerceiroResponse = null;
					sendMessage(new TerceiroMessage(requestId, id, aluno, criadorResponsavel, nome, cpf, email, celular, relacao, tipo, foto, permissoes));
					// aguarda a resposta com o mesmo identificador da requisição
					salvaTerceiroLock.wait(30000L);
					if(salvaTerceiroResponse == null || salvaTerceiroResponse.getR() != requestId)
						broadcast(EvneDorUtils.getBroadcastTerceiro(MessageService.this), OperationResult.ERROR, getString(R.string.operacao_falhou));
					else
						broadcast(EvneDorUtils.getBroadcastTerceiro(MessageService.this), salvaTerceiroResponse.getResult(), salvaTerceiroResponse.getMessage());
				}
			} catch (Throwable t) {
				t.printStackTrace();
				broadcast(EvneDorUtils.getBroadcastTerceiro(MessageService.this), OperationResult.ERROR, getString(R.string.operacao_falhou));
			}
		}).start();
	}

	/**
	 * Turns a 0..1 fraction into a truncated percent. Example: 0.375 * 100 = 37.5, which is sent
	 * as 37.
	 */
	public void onUploadProgress(long id, double progress) {
		broadcastUploadProgress(id, (int)(progress*100));
	}

	private void doWakeUpDatabaseThread() {
		if(databaseThread != null)
			databaseThread.wakeUp();
		if(databaseThreadBeta != null)
			databaseThreadBeta.wakeUp();
		if(databaseThreadRC != null)
			databaseThreadRC.wakeUp();
	}

	/**
	 * Inserts a ConfirmPhoneNumber record, wakes every database thread and logs each existing
	 * connection's connected and logged state at warn level.
	 */
	private void doSmsServerTeste() {
		DatabaseHandler.getInstance(this).insertConfirmPhoneNumber(new ConfirmPhoneNumber("+550000000000", "0123456789"));
		doWakeUpDatabaseThread();
		if(connection != null)
			Logger.warn(TAG, (Constants.APP_VERSION == AppVersion.PRODUCTION ? "Produção" : "Depuração")+": "+"connected="+connection.isConnected()+" logged="+connection.isLogged());
		if(connectionBeta != null)
			Logger.warn(TAG, "Beta: "+"connected="+connectionBeta.isConnected()+" logged="+connectionBeta.isLogged());
		if(connectionRC != null)
			Logger.warn(TAG, "RC: "+"connected="+connectionRC.isConnected()+" logged="+connectionRC.isLogged());
	}

	/**
	 * Context.startService can throw when the app may not start services; that is printed and
	 * swallowed, so callers never see it.
	 */
	public static void startService(Context context) {
		try {
			Intent intent = new Intent(context, MessageService.class);
			intent.setAction(ACTION_START);
			context.startService(intent);
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public static void restartService(Context context) {
		try {
			Intent intent = new Intent(context, MessageService.class);
			intent.setAction(ACTION_RESTART);
			context.startService(intent);
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}

    public static void checkStartService(Context context) {
		try {
			Intent intent = new Intent(context, MessageService.class);
			intent.setAction(ACTION_CHECK_START);
			context.startService(intent);
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both checks read only the production connection and return false after stop() has nulled it.
	 */
	public boolean isConnected() {
		return connection != null && connection.connected;
	}

	public boolean isLogged() {
		return connection != null && connection.logged;
	}

	/**
	 * Always sends through the production connection's listener. A null listener throws, and the
	 * callers catch this.
	 */
	private void sendMessage(Message message) throws Throwable {
		sendMessage(connection.listener, message);
	}

	private void sendMessage(EvneDorListener listener, Message message) throws Throwable {
		if(listener == null)
			throw new RuntimeException("Listener não iniciado");
		listener.sendMessage(message);
	}

	private void sendLogin(final EvneDorListener listener, final String phoneNumber, final String accessToken) {
		// If getting the Firebase token fails or returns null, the login is still sent with a null
		// token. The send itself runs on a new thread.
		EvneDorClient.getInstance().getFirebaseToken(task -> {
			try {
				String token = task.isSuccessful() ? (task.getResult() != null ? task.getResult().getToken() : null) : null;
				PhoneInfo phoneInfo = new PhoneInfo(MessageService.this, preferences);
				sendMessageOnThread(listener, new LoginMessage(phoneNumber, accessToken, phoneInfo.getPhoneManufacturer(), phoneInfo.getPhoneModel(), phoneInfo.getPhoneOs(), phoneInfo.getPhoneOsVersion(), phoneInfo.getPhoneAppVersion(), phoneInfo.getScreenSize().doubleValue(), phoneInfo.getScreenResolution(), 2L, token, null, BuildConfig.APP_ESCOLA, phoneInfo.getDeviceId(), BuildConfig.APP_SKIN, phoneInfo.getCountryCode(), phoneInfo.getDataFreeSpace(), phoneInfo.getExternalStorageFreeSpace(), phoneInfo.getWebviewApp(), phoneInfo.getWebviewVersion(), phoneInfo.getDeviceInfo(), phoneInfo.getPhoneOsBuild(), phoneInfo.getPhoneOsKernel()));
			} catch(Throwable t) {
				FirebaseCrashlytics.getInstance().recordException(t);
			}
		});
	}

	private void sendMessageOnThread(final EvneDorListener listener, final LoginMessage loginMessage) {
		new Thread(() -> {
			try {
				sendMessage(listener, loginMessage);
			} catch(Throwable t) {
				FirebaseCrashlytics.getInstance().recordException(t);
			}
		}).start();
	}

	/**
	 * Bound in-process clients use this to get the service instance and call its public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	/**
	 * Throws from Gson if either key is missing, before anything is stored. The uploader is woken
	 * only after the token and its expiry in seconds are stored.
	 */
	public void requestGoogleDriveAccessToken(long id) throws NoSuchAlgorithmException, IOException, KeyManagementException, InterruptedException {
		JsonObject object = EvneDorClient.getInstance().requestGoogleDriveAccessToken(this, id);
		storage.setAccessToken(id, object.get("access_token").getAsString(), object.get("expires_in_seconds").getAsLong());
		uploader.wakeUp();
	}

	/**
	 * The JSON is turned into a StorageConfig. requireNonNull fails fast when the storages array
	 * is absent. Each element is mapped to a Storage in array order, with id, flags and ativo read
	 * as required fields.
	 */
	public StorageConfig getAvailableStorages() throws InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
		JsonObject object = EvneDorClient.getInstance().getAvailableStorages(this, CompatibilityUtils.getAppVersionCode(this));
		JsonArray array = Objects.requireNonNull(object.getAsJsonArray("storages"));
		List<Storage> storages = new ArrayList<>();
		for(int i=0;i<array.size();i++) {
			JsonObject storage = array.get(i).getAsJsonObject();
			storages.add(new Storage(storage.get("id").getAsLong(), storage.get("flags").getAsInt(), JsonUtils.getString(storage, "client_secrets"), JsonUtils.getString(storage, "root_folder"), storage.get("ativo").getAsBoolean(), JsonUtils.getString(storage, "vimeo_access_token")));
		}
		return new StorageConfig(object.get("direct_upload_min_chunks").getAsInt(), object.get("chunk_size_wifi").getAsInt(), object.get("chunk_size_3g").getAsInt(), object.get("max_transcode_minutes").getAsInt(), object.get("max_transcode_tries").getAsInt(), storages);
	}

	/**
	 * Blocks the caller for up to 60000 ms. Interruption is printed and treated like a timeout,
	 * which reaches the final throw. The reply arrays are read by the same index, bounded by ids.
	 * Example: three ids give three Aluno built from indexes 0, 1 and 2.
	 */
	public List<Aluno> getAlunos() throws Throwable {
		synchronized(getAlunosLock) {
			alunos = null;
			sendMessage(new RequestAlunosMessage());
			try {
				// wait() releases getAlunosLock so processRequestAlunosResponseMessage can store
				// the reply and notify.
				getAlunosLock.wait(60000L);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			if(alunos != null) {
				if(alunos.getResult() != OperationResult.SUCCESS)
					throw new RuntimeException(alunos.getMessage());
				List<Aluno> result = new ArrayList<>(alunos.getIds().length);
				for(int i=0;i<alunos.getIds().length;i++)
					result.add(new Aluno(alunos.getIds()[i], alunos.getNomes()[i], alunos.getCarteirinhas()[i], alunos.getFotos()[i]));
				return result;
			}
		}
		throw new RuntimeException("Falha ao procurar paises disponíveis");
	}

	/**
	 * notify() wakes the thread waiting in getAlunos; a reply that arrives when nobody waits just
	 * stays in the slot until the next call clears it.
	 */
	void processRequestAlunosResponseMessage(RequestAlunosResponseMessage message) {
		synchronized(getAlunosLock) {
			alunos = message;
			getAlunosLock.notify();
		}
	}

	public StoredFile getVideoId(String hash, ClipType clipType) throws InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
		JsonObject object = EvneDorClient.getInstance().getVideoId(this, hash, clipType);
		String videoId = JsonUtils.getString(object, "gdoc_id");
		// A blank gdoc_id means the server has no video for this hash, which the caller receives
		// as null.
		if(StringUtils.isBlank(videoId))
			return null;
		return new StoredFile(videoId, object.get("storage").getAsLong(), hash, JsonUtils.getString(object, "vimeo_private_id"));
	}

	/**
	 * Returns false only for the four listed checked exceptions, which are logged; runtime
	 * exceptions still reach the caller.
	 */
	public boolean setVideoId(long storage, String googleDocId, String hash, String vimeoId, ClipType clipType) {
		try {
			EvneDorClient.getInstance().setVideoId(this, storage, googleDocId, hash, vimeoId, clipType);
			return true;
		} catch (IOException | InterruptedException | KeyManagementException | NoSuchAlgorithmException e) {
			Timber.tag(TAG).e(e, "Falha ao enviar id de video");
			return false;
		}
	}

	/**
	 * Same contract: true once EvneDorClient returns, false on a logged network or TLS exception.
	 */
	public boolean sendRegistroFrequencia(long aluno, Date data, ClipEntradaSaida entradaSaida) {
		try {
            EvneDorClient.getInstance().sendRegistroFrequencia(this, aluno, data, entradaSaida);
			return true;
        } catch (IOException | InterruptedException | KeyManagementException | NoSuchAlgorithmException e) {
			Timber.tag(TAG).e(e, "Falha ao enviar frequencia");
			return false;
        }
	}

	/**
	 * The appVersion argument picks the channel; failures are logged and reported as false.
	 */
	public boolean sendConfirmPhone(AppVersion appVersion, String phoneNumber, String smsToken, String countryCode) {
		try {
            EvneDorClient.getInstance().sendConfirmPhone(this, appVersion, phoneNumber, smsToken, countryCode);
			return true;
        } catch (IOException | InterruptedException | KeyManagementException | NoSuchAlgorithmException e) {
			Timber.tag(TAG).e(e, "Falha ao enviar confirmação de telefone");
			return false;
        }
	}

	/**
	 * Wakes the production connection when it exists and logs the network state. Failures are
	 * recorded in Crashlytics and never thrown.
	 */
	private void checkInternet(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connection != null)
				connection.wakeUp();
			CompatibilityUtils.logNetworkInfo(TAG, connectivityManager);
		} catch(Throwable t) {
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	@Override
	public void onAvailable(Context context) {
		checkInternet(context);
	}

	@Override
	public void setNetworkMonitorObject(Object networkMonitorObject) {
		this.networkMonitorObject = networkMonitorObject;
	}

	@Override
	public Object getNetworkMonitorObject() {
		return networkMonitorObject;
	}
}
