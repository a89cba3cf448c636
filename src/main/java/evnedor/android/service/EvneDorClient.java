/*
 * Sends commands to the app's web server as JSON POSTs to its "cmd" endpoint, and handles incoming
 * clips, notifications and Firebase token refresh. Each request body comes from buildBody, which
 * adds cmd, skin and escola and, for authenticated commands, the stored phone and access token.
 * Asynchronous sends run on a new thread and report to an EnviaComandoListener, whose failure
 * callback may resend after RETRY_COMANDO_DELAY. Synchronous sends retry with backoff only on I/O
 * and TLS errors, and they throw on any server-reported failure. The lazily created singleton
 * keeps the cached WebServerInfo, the last location and web-server update times, and a
 * SchedulerManager shared by received and deleted clips.
 */
package evnedor.android.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.core.AppVersion;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.WebServerInfo;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.utils.NotificationUtils;
import evnedor.commons.utils.IOUtils;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.OperationResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class EvneDorClient {
    private static final String TAG = "EvneDorClient";
    private static final long MIN_LOCATION_UPDATE_INTERVAL = 5000;
    /**
     * 300000 ms is five minutes, the least gap between get_web_servers requests, checked in
     * requestWebServersUpdate.
     */
    private static final long MIN_WEB_SERVERS_UPDATE_INTERVAL = 300000;
    /**
     * One minute of sleep before each resend by the retry listeners and before each new token
     * fetch in doTokenRefresh.
     */
    private static final long RETRY_COMANDO_DELAY = 60000;
    private static final String CONTENT_TYPE = "application/json;charset=UTF-8";
    /**
     * Passed to UrlUtils.getConnection as its timeout on both the async and sync paths.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    /**
     * Attempt cap for all synchronous command wrappers below.
     */
    private static final int MAX_TENTATIVAS = 5;

    /**
     * Assigned on the first getInstance call, which runs the constructor.
     */
    private static EvneDorClient instance;
    /**
     * Filled on first use by getWebServerInfo and reused afterwards.
     */
    private WebServerInfo webServer;
    /**
     * Set when a location_update exchange completes. It starts at 0, so the first update always
     * passes the interval check.
     */
    private long lastLocationUpdate;
    /**
     * Set only after a 200 get_web_servers reply has been parsed and stored. It starts at 0, so
     * the first request always goes out.
     */
    private long lastWebServersUpdate;

    /**
     * Receives each stored clip, the cancel for each deleted clip, and each incoming notification
     * bundle.
     */
    private final SchedulerManager schedulerManager;

    /**
     * The reply body is the result: "Ok" in any case maps to SUCCESS, and any other text maps to
     * ERROR, with that text as the message. A failed exchange broadcasts ERROR with the
     * operacao_falhou string and is not retried.
     */
    private final EnviaComandoListener locationUpdateListener = new EnviaComandoListener() {

        @Override
        public void onEnviaComandoSuccess(final Context context, final int httpStatus, final String response) {
            broadcast(context, EvneDorUtils.getBroadcastLocationUpdate(context), StringUtils.equalsIgnoreCase(response, "Ok") ? OperationResult.SUCCESS : OperationResult.ERROR, response);
            // Stamped on any completed exchange, even one whose reply was not Ok, so a failing
            // server still limits updates to one per 5000 ms.
            lastLocationUpdate = System.currentTimeMillis();
        }

        @Override
        public void onEnviaComandoFailed(final Context context, final String cmd, final boolean requerAutenticacao,
                final String[] paramNames, final Object[] paramValues, final int tentativa) {
            broadcast(context, EvneDorUtils.getBroadcastLocationUpdate(context), OperationResult.ERROR, context.getString(R.string.operacao_falhou));
        }
    };

    /**
     * Handles the post_clip reply, a JSON object with result, message, id_origem and status. The
     * id_origem echoes the local ClipEnviado id sent by sendPostClip, and the row with that id is
     * updated.
     */
    private final EnviaComandoListener postClipRetryListener = new EnviaComandoListener() {
        @Override
        public void onEnviaComandoSuccess(final Context context, final int httpStatus, final String response) {
            try {
                final JsonObject result = new JsonParser().parse(response).getAsJsonObject();
                final OperationResult operationResult = OperationResult.get((byte) result.get("result").getAsInt());
                final String message = JsonUtils.getString(result, "message");
                final long clipId = result.get("id_origem").getAsLong();
                if (operationResult == OperationResult.SUCCESS) {
                    final ClipStatus clipStatus = ClipStatus.get(result.get("status").getAsInt());
                    // An unknown status code takes this path to the catch below, so the row is not
                    // updated and no broadcast is sent.
                    if (clipStatus == null) throw new NullPointerException();
                    DatabaseHandler.getInstance(context).updateClipEnviadoStatusEnviado(clipId, clipStatus);
                } else if (operationResult == OperationResult.PERMANENT_ERROR) {
                    FirebaseCrashlytics.getInstance().log("Erro ao postar mensagem, motivo: " + message);
                    DatabaseHandler.getInstance(context).updateClipEnviado(clipId, ClipStatus.ERRO_UPLOAD, message);
                } else {
                    FirebaseCrashlytics.getInstance().log("Falha ao postar mensagem, motivo: " + message);
                }
                // Sent for every result branch, so the screen reloads the clip's state in each
                // case.
                broadcastClipStateChange(context, clipId, Constants.CLIP_STATE_CHANGE_ENVIADO);
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        @Override
        public void onEnviaComandoFailed(final Context context, final String cmd, final boolean requerAutenticacao, final String[] paramNames, final Object[] paramValues, final int tentativa) {
            // The attempt count starts at 1 in sendPostClip. Attempts 1 and 2 each schedule a
            // resend after 60 s, and a failure of attempt 3 stops.
            final int maxTentativas = 3;
            if (tentativa >= maxTentativas) return;
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_COMANDO_DELAY);
                    // Inside this lambda, this is the enclosing anonymous listener, so the resend
                    // keeps the same listener and the higher count.
                    enviaComandoAsync(context, cmd, requerAutenticacao, this, tentativa + 1, paramNames, paramValues);
                } catch (Throwable e) {
                    Timber.tag(TAG).e(e, "Erro tentando enviar novamente o comando");
                }
            }).start();
        }
    };

    /**
     * Used by set_entregue, token_refresh and log_storage, and the reply is ignored. A failure of
     * attempts 1 to 9 schedules the next attempt after 60 s, and a failure of attempt 10 stops,
     * for at most 10 sends.
     */
    private final EnviaComandoListener enviaComandoRetryListener = new EnviaComandoListener() {
        @Override
        public void onEnviaComandoSuccess(final Context context, final int httpStatus, final String response) {
        }

        @Override
        public void onEnviaComandoFailed(final Context context, final String cmd, final boolean requerAutenticacao,
                final String[] paramNames, final Object[] paramValues, final int tentativa) {
            final int maxTentativas = 10;
            if (tentativa >= maxTentativas) return;
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_COMANDO_DELAY);
                    enviaComandoAsync(context, cmd, requerAutenticacao, this, tentativa + 1, paramNames, paramValues);
                } catch (Throwable e) {
                    Timber.tag(TAG).e(e, "Erro tentando enviar novamente o comando");
                }
            }).start();
        }
    };

    /**
     * Only a 200 reply is used, and its body must be a JSON array of servers. If the parse fails,
     * the timestamp stays the same, so the next requestWebServersUpdate sends again at once. A
     * failed exchange is not retried.
     */
    private final EnviaComandoListener getWebServersListener = new EnviaComandoListener() {
        @Override
        public void onEnviaComandoSuccess(final Context context, final int httpStatus, final String response) {
            if (httpStatus != HttpURLConnection.HTTP_OK) return;
            try {
                final JsonArray webServers = new JsonParser().parse(response).getAsJsonArray();
                getWebServerInfo(context).setWebServers(context, webServers);
                lastWebServersUpdate = System.currentTimeMillis();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEnviaComandoFailed(final Context context, final String cmd, final boolean requerAutenticacao,
                final String[] paramNames, final Object[] paramValues, final int tentativa) {

        }
    };

    private EvneDorClient() {
        instance = this;
        schedulerManager = new SchedulerManager();
    }

    /**
     * Lazily creates the single shared client.
     */
    public static EvneDorClient getInstance() {
        if (instance == null) instance = new EvneDorClient();
        return instance;
    }

    /**
     * Builds the clip with the current time as its receive time and always returns it, stored or
     * not. It is stored only when isAplicacaoPodeReceberClip allows it. Scheduling, the RECEBIDO
     * broadcast and the delivery ack follow only when the insert reports true and the clip is not
     * a reminder. envioId is used only for that ack.
     */
    ClipRecebido doClipReceived(final Context context, final long clipId, final long envioId, final long grupo, final GrupoTipo grupoTipo, final String grupoNome, final boolean eventoCabecalho, final Date eventoData,
            final ClipStatus clipStatus, final String mensagem, final String eventoLocAddress, final String escolaNome,
            final int lembretes, final Date lembreteHorarioSemana, final Date lembreteHorarioFim, final boolean lembrete) {
        final DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
        final ClipRecebido clipRecebido = new ClipRecebido(clipId, new Date(), grupo, grupoTipo, grupoNome, eventoCabecalho, eventoData,
                clipStatus, mensagem, eventoLocAddress, escolaNome, lembretes, lembreteHorarioSemana, lembreteHorarioFim);
        if (isAplicacaoPodeReceberClip(context)) {
            // A reminder (lembrete true) is still inserted, but nothing is scheduled, broadcast or
            // acknowledged for it.
            if (dbHandler.insertClipRecebido(clipRecebido) && !lembrete) {
                schedulerManager.set(context, clipRecebido);
                broadcastClipStateChange(context, clipId);
                sendSetEntregue(context, enviaComandoRetryListener, clipId, envioId);
            }
        }
        return clipRecebido;
    }

    private void sendSetEntregue(final Context context, final EnviaComandoListener listener, final long clip, final long envio) {
        // Authenticated set_entregue with body fields clip and envio, starting at attempt 1, so
        // the retry listener allows up to 10 sends.
        enviaComandoAsync(context, "set_entregue", true, listener, 1, new String[]{"clip", "envio"}, clip, envio);
    }

    /**
     * Single-parameter form of the async send, always starting at attempt 1.
     */
    private void enviaComandoAsync(final Context context, final String cmd, final boolean requerAutenticacao, final EnviaComandoListener listener, final String paramName, final Object paramValue) {
        enviaComandoAsync(context, cmd, requerAutenticacao, listener, 1, new String[]{paramName}, paramValue);
    }

    /**
     * The body and the target server are chosen on the caller's thread, and the exchange runs on a
     * new thread.
     */
    private void enviaComandoAsync(final Context context, final String cmd, final boolean requerAutenticacao, final EnviaComandoListener listener, final int tentativa, final String[] paramNames, final Object... paramValues) {
        try {
            final String jsonString = buildBody(context, cmd, requerAutenticacao, paramNames, paramValues);
            // Without a stored phone or access token, the command is dropped with no listener
            // callback at all.
            if (jsonString == null) return;
            final WebServerInfo.WebServer server = getWebServerInfo(context).getActiveWebServer();
            new Thread(() -> {
                try {
                    final HttpURLConnection conn = UrlUtils.getConnection(server.getAddress() + "cmd", "POST", jsonString, CONTENT_TYPE, CONNECTION_TIMEOUT);
                    // A non-200 status is only logged here. The body is still read and passed to
                    // onEnviaComandoSuccess with the status, so a listener must check httpStatus
                    // itself.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Timber.tag(TAG).e(cmd + " falhou: " + conn.getResponseCode() + "-" + conn.getResponseMessage());
                    }
                    final String responseJsonString;
                    try (final InputStream is = UrlUtils.getUncompressedInputStream(conn)) {
                        responseJsonString = IOUtils.readString(is, conn.getContentLength());
                    }
                    Timber.tag(TAG).d(cmd + ": " + responseJsonString);
                    if (listener != null) {
                        listener.onEnviaComandoSuccess(context, conn.getResponseCode(), responseJsonString);
                    }
                    // Runs after the listener, so an exception thrown by onEnviaComandoSuccess
                    // goes to the catch below. It then counts as a connection error and also
                    // triggers onEnviaComandoFailed.
                    server.fireConnectionSuccessful();
                } catch (Throwable e) {
                    Timber.tag(TAG).e(e, "EvneDorClient.enviaComando Falhou");
                    server.fireConnectionError();
                    if (listener != null) {
                        listener.onEnviaComandoFailed(context, cmd, requerAutenticacao, paramNames, paramValues, tentativa);
                    }
                }
            }).start();
        } catch (Throwable e) {
            // Errors before the thread starts, such as in building the body or picking the server,
            // are reported on the caller's thread with the same attempt number.
            Timber.tag(TAG).e(e, "EvneDorClient.enviaComando Falhou");
            if (listener != null) {
                listener.onEnviaComandoFailed(context, cmd, requerAutenticacao, paramNames, paramValues, tentativa);
            }
        }
    }

    /**
     * Single-parameter form of the synchronous send, starting at attempt 1.
     */
    private JsonObject enviaComando(final Context context, final String cmd, final boolean requerAutenticacao, final int maxTentativas, final String paramName, final Object paramValue)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
        return enviaComando(context, cmd, requerAutenticacao, 1, maxTentativas, new String[]{paramName}, paramValue);
    }

    private JsonObject enviaComando(final Context context, final String cmd, final boolean requerAutenticacao, final int tentativa, final int maxTentativas, final String[] paramNames, final Object... paramValues)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
        // Uses the app's own version, so the next overload picks the active server from
        // WebServerInfo.
        return enviaComando(context, Constants.APP_VERSION, cmd, requerAutenticacao, tentativa, maxTentativas, paramNames, paramValues);
    }

    /**
     * Only IOException, KeyManagementException and NoSuchAlgorithmException are retried. A non-200
     * status or a non-SUCCESS result throws RuntimeException at once, with no retry. With
     * maxTentativas 5 there are at most 5 attempts, with a backoff after attempts 1 to 4.
     * Another appVersion than the app's (the SMS server's Beta and RC) posts to that version's web
     * server.
     */
    private JsonObject enviaComando(final Context context, final AppVersion appVersion, final String cmd, final boolean requerAutenticacao, final int tentativa, final int maxTentativas, final String[] paramNames, final Object... paramValues)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
        final String jsonString = buildBody(context, cmd, requerAutenticacao, paramNames, paramValues);
        // The server is picked again on each attempt, so a retry goes to whichever server is
        // active at that moment.
        final WebServerInfo.WebServer server = appVersion == Constants.APP_VERSION ? getWebServerInfo(context).getActiveWebServer() : WebServerInfo.getWebServer(appVersion);
        try {
            final HttpURLConnection conn = UrlUtils.getConnection(server.getAddress() + "cmd", "POST", jsonString, CONTENT_TYPE, CONNECTION_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Timber.tag(TAG).e(cmd + " falhou: " + conn.getResponseCode() + "-" + conn.getResponseMessage());
            }
            final String responseJsonString;
            try (final InputStream is = UrlUtils.getUncompressedInputStream(conn)) {
                responseJsonString = IOUtils.readString(is, conn.getContentLength());
            }
            // The response may carry access tokens, so only the status is logged
            Timber.tag(TAG).d(cmd + ": " + conn.getResponseCode());
            // Fired before the status check, so a non-200 reply still counts as a successful
            // connection.
            server.fireConnectionSuccessful();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The exception message carries the status and the raw body, for example "500 =>
                // ...".
                throw new RuntimeException(conn.getResponseCode() + " => " + responseJsonString);
            }
            final JsonObject result = new JsonParser().parse(responseJsonString).getAsJsonObject();
            // The result code is read as a byte and mapped through OperationResult.get.
            final OperationResult operationResult = OperationResult.get((byte) result.get("result").getAsInt());
            if (operationResult != OperationResult.SUCCESS) {
                throw new RuntimeException(operationResult + " => " + JsonUtils.getString(result, "message"));
            }
            return result;
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
            server.fireConnectionError();
            // After the last attempt, the original exception reaches the caller unchanged.
            if (tentativa >= maxTentativas) throw e;
            UrlUtils.doExponentialBackoff(tentativa);
            return enviaComando(context, appVersion, cmd, requerAutenticacao, tentativa + 1, maxTentativas, paramNames, paramValues);
        }
    }

    /**
     * Builds the JSON body shared by every command. For example, set_entregue with clip 7 and
     * envio 9 gives cmd, skin, escola, phone and access_token, then "clip":7 and "envio":9.
     * paramValues must have at least as many entries as paramNames, and any extra values are
     * ignored.
     */
    private String buildBody(final Context context, final String cmd, final boolean requerAutenticacao, final String[] paramNames, final Object[] paramValues) {
        final JsonObject params = new JsonObject();
        params.addProperty("cmd", cmd);
        params.addProperty("skin", BuildConfig.APP_SKIN.ordinal());
        params.addProperty("escola", BuildConfig.APP_ESCOLA);
        if (requerAutenticacao) {
            // Credentials come from the private "EvneDorConfig" preferences, under the keys
            // phone_number and access_token.
            final SharedPreferences prefs = context.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
            final String phoneNumber = prefs.getString("phone_number", null);
            final String accessToken = prefs.getString("access_token", null);
            // A missing or blank credential returns null, and each caller must handle that.
            if (StringUtils.isBlank(phoneNumber) || StringUtils.isBlank(accessToken)) return null;
            params.addProperty("phone", phoneNumber);
            params.addProperty("access_token", accessToken);
        }
        // A null paramNames, as in get_web_servers, yields only the base fields.
        if (paramNames != null) {
            for (int i = 0; i < paramNames.length; i++) {
                params.add(paramNames[i], JsonUtils.toJsonElement(paramValues[i]));
            }
        }
        return params.toString();
    }

    /**
     * Loads WebServerInfo once and then reuses the cached object.
     */
    private WebServerInfo getWebServerInfo(final Context context) {
        if (webServer == null) {
            webServer = WebServerInfo.getInstance(context);
        }
        return webServer;
    }

    // Clips are only accepted when the skin's (parent) app is not installed, except for tester apps
    private boolean isAplicacaoPodeReceberClip(final Context context) {
        if (BuildConfig.APP_SKIN.isTesterApp()) return true;
        // With no parent skin, the skin's own package name is the one looked up.
        if (BuildConfig.APP_SKIN.getParent() == null) {
            return isAppNotInstalled(context, BuildConfig.APP_SKIN.getPackageName());
        } else {
            return isAppNotInstalled(context, BuildConfig.APP_SKIN.getParent().getPackageName());
        }
    }

    /**
     * Scans the installed applications for an exact package-name match, and returns true when none
     * matches.
     */
    private boolean isAppNotInstalled(final Context context, final String packageName) {
        for (final ApplicationInfo app : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (packageName.equals(app.packageName)) return false;
        }
        return true;
    }

    /**
     * Private form used for received clips. It always sends CLIP_STATE_CHANGE_RECEBIDO and omits
     * the progress and message extras.
     */
    private void broadcastClipStateChange(final Context context, final long id) {
        final Intent localIntent = new Intent(EvneDorUtils.getBroadcastClipStateChange(context));
        localIntent.putExtra("id", id);
        localIntent.putExtra("change", Constants.CLIP_STATE_CHANGE_RECEBIDO);
        context.sendBroadcast(localIntent);
    }

    /**
     * Sets progress to 0 and message to null, so receivers that read those extras see reset
     * values.
     */
    void broadcastClipStateChange(final Context context, final long id, final int change) {
        final Intent localIntent = new Intent(EvneDorUtils.getBroadcastClipStateChange(context));
        localIntent.putExtra("id", id);
        localIntent.putExtra("change", change);
        localIntent.putExtra("progress", 0);
        localIntent.putExtra("message", (String) null);
        context.sendBroadcast(localIntent);
    }

    /**
     * An event-group notification opens MainActivity with the evento and responsavel extras, and
     * any other group passes the clip id.
     */
    void showNotification(final Context context, final String tag, final String title, final String body, final long clipId, final long grupo, final GrupoTipo grupoTipo,
            final Date timestamp, final long responsavel) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (grupoTipo == GrupoTipo.EVENTOS) {
            notificationIntent.putExtra("evento", grupo);
            notificationIntent.putExtra("responsavel", responsavel);
        } else {
            notificationIntent.putExtra("clip", clipId);
        }
        // Android keys notifications by tag and id, so with id fixed at 0 a new one replaces any
        // earlier one with the same tag, while different tags stay side by side.
        notificationManager.notify(tag, 0, NotificationUtils.createNotificationGeral(context, MainActivity.generateRequestCode(), notificationIntent, R.drawable.icon_white, title, body, timestamp));
    }

    /**
     * Posts an untagged notification with id 0, which replaces the previous one posted here, and
     * then brings MainActivity to the front.
     */
    void showPersistentNotification(final Context context, final Class<? extends Activity> activity, final int msgResId) {
        final Intent notificationIntent = new Intent(context, activity);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final Notification notification = NotificationUtils.createNotificationPermanente(context, 0, notificationIntent, R.drawable.icon_white, context.getString(R.string.app_name), context.getString(msgResId), new Date());
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notification);
        startMainActivity(context);
    }

    private void startMainActivity(final Context context) {
        final Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because the context passed in need not be an Activity.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mainIntent);
    }

    /**
     * Fetches the Firebase instance token and sends it with token_refresh. A failed or blank
     * result repeats the whole fetch every 60 s, with no limit on the number of rounds.
     */
    void doTokenRefresh(final Context context) {
        getFirebaseToken(task -> {
            try {
                final InstanceIdResult result = task.isSuccessful() ? task.getResult() : null;
                final String newToken = result == null ? null : result.getToken();
                if (StringUtils.isNotBlank(newToken)) {
                    sendNewToken(context, newToken);
                } else {
                    new Thread(() -> {
                        try {
                            Thread.sleep(RETRY_COMANDO_DELAY);
                            doTokenRefresh(context);
                        } catch (Throwable e) {
                            Timber.tag(TAG).e(e, "Erro tentando enviar novamente o comando");
                        }
                    }).start();
                }
            } catch (Throwable e) {
                Timber.tag(TAG).e(e);
            }
        });
    }

    void sendNewToken(final Context context, final String newToken) {
        // Sends the token together with the build's FIREBASE_STORAGE value, with up to 10 attempts
        // through the retry listener.
        enviaComandoAsync(context, "token_refresh", true, enviaComandoRetryListener, 1, new String[]{"firebase_token", "firebase_storage"}, newToken, BuildConfig.FIREBASE_STORAGE);
    }

    /**
     * Removes the stored clip, then cancels anything scheduled for the same id.
     */
    void doClipDeleted(final Context context, final long clipId) {
        DatabaseHandler.getInstance(context).deleteClipRecebido(clipId);
        schedulerManager.cancel(context, clipId);
    }

    /**
     * If the Firebase call itself throws, the listener is never invoked, so doTokenRefresh's 60 s
     * retry loop does not start in that case.
     */
    void getFirebaseToken(final OnCompleteListener<InstanceIdResult> onCompleteListener) {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(onCompleteListener);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e, "Firebase initialization failed");
        }
    }

    void doNotificationReceive(final Context context, final Bundle bundle) {
        // All handling of the incoming bundle is left to SchedulerManager.
        schedulerManager.execute(context, bundle);
    }

    public void sendLocationUpdate(final Context context, final long chegada, final int distance) {
        // Skips the update if the last successful one was within MIN_LOCATION_UPDATE_INTERVAL
        // (5000 ms); the -1 of leaving always goes out.
        if (distance < 0 || System.currentTimeMillis() - lastLocationUpdate > MIN_LOCATION_UPDATE_INTERVAL) {
            // For example, after a success at t = 0, a call at t = 3000 with distance 12 is
            // skipped, while a call at that time with distance -1 is still sent.
            enviaComandoAsync(context, "location_update", true, locationUpdateListener, 1, new String[]{"chegada", "distance"}, chegada, distance);
        }
    }

    void sendLogStorage(final Context context, final long storageId, final String method, final int resultCode, final String resultMessage, final int latency) {
        // Reports one storage operation's method, result and latency, with up to 10 attempts.
        enviaComandoAsync(context, "log_storage", true, enviaComandoRetryListener, 1, new String[]{"storage", "method", "result_code", "result_message", "latency"}, storageId, method, resultCode, resultMessage, latency);
    }

    /**
     * Unauthenticated, so it works before the phone is confirmed. It sends only when more than
     * 300000 ms have passed since the last stored server list.
     */
    public void requestWebServersUpdate(final Context context) {
        if (System.currentTimeMillis() - lastWebServersUpdate > MIN_WEB_SERVERS_UPDATE_INTERVAL) {
            enviaComandoAsync(context, "get_web_servers", false, getWebServersListener, 1, null);
        }
    }

    JsonObject requestGoogleDriveAccessToken(final Context context, final long googleDriveStorageId)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
        // Returns the whole reply object when the result is SUCCESS, and otherwise throws.
        return enviaComando(context, "request_token", true, MAX_TENTATIVAS, "storage", googleDriveStorageId);
    }

    JsonObject getVideoId(final Context context, final String hash, final ClipType clipType)
            throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
        // Looks up a stored video by its hash and the ClipType value, with up to 5 attempts.
        return enviaComando(context, "get_video", true, 1, MAX_TENTATIVAS, new String[]{"hash", "tipo"}, hash, clipType.getValue());
    }

    void setVideoId(final Context context, final long storageId, final String gDocId, final String hash, final String privateId, final ClipType clipType)
            throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
        // The reply is discarded, so returning without an exception is the only sign of success.
        enviaComando(context, "set_video", true, 1, MAX_TENTATIVAS, new String[]{"storage", "gdoc_id", "hash", "vimeo_private_id", "tipo"}, storageId, gDocId, hash, privateId, clipType.getValue());
    }

    void sendRegistroFrequencia(final Context context, final long aluno, final Date datahora, final ClipEntradaSaida entradaSaida)
            throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
        // The direction is sent as the ClipEntradaSaida ordinal, so reordering that enum changes
        // the value the server receives.
        enviaComando(context, "registro_frequencia", true, 1, MAX_TENTATIVAS, new String[]{"aluno", "data", "sentido"}, aluno, datahora, entradaSaida.ordinal());
    }

    void sendConfirmPhone(final Context context, final AppVersion appVersion, final String phoneNumber, final String token, final String countryCode)
            throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
        // Posts to the server for the given appVersion, which may differ from the app's own active
        // server.
        enviaComando(context, appVersion, "confirm_phone", true, 1, MAX_TENTATIVAS, new String[]{"phone_number", "sms_token", "country_code"}, phoneNumber, token, countryCode);
    }

    JsonObject getAvailableStorages(final Context context, final long phoneAppVersionCode)
            throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
        // Sends the phone app's version code and returns the reply describing the available
        // storages.
        return enviaComando(context, "get_storages", true, MAX_TENTATIVAS, "phone_app_version_code", phoneAppVersionCode);
    }

    public JsonObject getAvailableCountries(final Context context, final Locale locale) throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
        // Unauthenticated. The locale goes out as its toString form, for example "pt_BR" for
        // Portuguese in Brazil.
        return enviaComando(context, "get_countries", false, MAX_TENTATIVAS, "locale", locale.toString());
    }

    /**
     * Builds a nested "clip" object with one entry in files for each ClipAlbum. clipAlbumList must
     * not be null, and an empty list sends an empty files array.
     */
    void sendPostClip(final Context context, final String origem, final ClipEnviado clipEnviado, final List<ClipAlbum> clipAlbumList) {
        final JsonObject clipJson = new JsonObject();
        clipJson.addProperty("origem", origem);
        clipJson.addProperty("id_origem", clipEnviado.getId());
        clipJson.addProperty("tipo", clipEnviado.getTipo().getValue());
        clipJson.addProperty("mensagem", clipEnviado.getMensagem());
        clipJson.addProperty("responsavel", clipEnviado.isResponsavel());
        clipJson.addProperty("grupo", clipEnviado.getGrupo());
        clipJson.addProperty("aluno", clipEnviado.getAluno());
        // feed_type and the status and type fields below are sent as enum ordinals, so the order
        // of those enums is part of what the server reads, while tipo uses getValue.
        clipJson.addProperty("feed_type", clipEnviado.getFeedType().ordinal());
        clipJson.addProperty("hash", clipEnviado.getHash());
        clipJson.addProperty("status", clipEnviado.getStatus().ordinal());
        clipJson.addProperty("motivo", clipEnviado.getMotivo());
        clipJson.addProperty("gdoc_id", clipEnviado.getGDocId());
        clipJson.addProperty("turmas", clipEnviado.getTurmas());
        clipJson.addProperty("storage", clipEnviado.getStorage());
        clipJson.addProperty("responsavel_id", clipEnviado.getResponsavelId());
        clipJson.addProperty("categoria", clipEnviado.getCategoria());
        clipJson.addProperty("agrupamento", clipEnviado.getAgrupamento());
        clipJson.addProperty("vimeo_private_id", clipEnviado.getVimeoPrivateId());
        final JsonArray files = new JsonArray();
        clipJson.add("files", files);
        for (final ClipAlbum a : clipAlbumList) {
            final JsonObject fileObj = new JsonObject();
            fileObj.addProperty("storage", a.getStorage());
            fileObj.addProperty("gdoc_id", a.getGdocId());
            fileObj.addProperty("vimeo_private_id", a.getVimeoPrivateId());
            fileObj.addProperty("hash", a.getHash());
            fileObj.addProperty("status", a.getStatus().ordinal());
            fileObj.addProperty("name", a.getName());
            fileObj.addProperty("type", a.getType().ordinal());
            fileObj.addProperty("storage_space", a.getStorageSpace());
            files.add(fileObj);
        }
        // Sent through the single-parameter overload at attempt 1, so postClipRetryListener allows
        // up to 3 sends.
        enviaComandoAsync(context, "post_clip", true, postClipRetryListener, "clip", clipJson);
    }

    /**
     * Sends the result as its byte value in the "result" extra, together with the message text.
     */
    private void broadcast(final Context context, final String action, final OperationResult operationResult, final String message) {
        final Intent localIntent = new Intent(action);
        localIntent.putExtra("result", operationResult.getValue());
        localIntent.putExtra("message", message);
        context.sendBroadcast(localIntent);
    }
}
