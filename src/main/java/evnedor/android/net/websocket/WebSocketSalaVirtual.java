/*
 * Keeps an OkHttp WebSocket open to the server at url and turns the server's JSON text commands
 * into audio, video and raise-hand switches on EvneDorModule.instance. The constructor starts the
 * first connect on a new thread. Every close, failure or connect error then schedules another
 * attempt one second later, and reconnect stops opening sockets only after disconnect clears
 * roomName. Each time the socket opens, a start message is sent with the session id and the
 * current hand state, so a reconnected session reports the same state. A HANGUP command makes the
 * activity leave.
 */
package evnedor.android.net.websocket;

import evnedor.android.activities.JitsiMeetActivity;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.utils.CompatibilityUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.jitsi.meet.sdk.EvneDorModule;

import timber.log.Timber;

public class WebSocketSalaVirtual extends WebSocketListener {

    private static final String TAG = "WebSocketSalaVirtual";

    /**
     * Value in seconds, used for the connect, read, write and whole-call timeouts and for the ping
     * interval.
     */
    private static final long TIMEOUT = 30;
    private final JitsiMeetActivity activity;
    private final String url;
    private final String responsavel;
    private final String clipId;
    /**
     * A random long chosen once per object, so every start message, including those sent after a
     * reconnect, carries the same id.
     */
    private long sessionId;
    private WebSocket ws;
    private OkHttpClient client;
    private String roomName;
    /**
     * The last hand state passed to sendHandMessage while a socket existed; it is replayed in each
     * start message.
     */
    private boolean handUp;
    /**
     * Set only by SET_HAND_UP_DATE messages and sent back as milliseconds in the start message, or
     * as JSON null when unset.
     */
    private Date handUpDate;

    public WebSocketSalaVirtual(JitsiMeetActivity activity, String roomName, String url, String responsavel, String clipId) {
        this.activity = activity;
        this.roomName = roomName;
        this.url = url;
        this.responsavel = responsavel;
        this.clipId = clipId;
        this.sessionId = RandomUtils.nextLong();
        new Thread(this::reconnect).start();
    }

    public void disconnect(){
        Timber.tag(TAG).d("disconnect");
        // Clearing roomName first makes any reconnect that is already scheduled return without
        // opening a new socket.
        roomName = null;
        if(ws != null){
            ws.close(1000, null);
            ws = null;
        }
        if(client != null){
            // Shutting down the dispatcher's executor lets the client's worker threads finish.
            client.dispatcher().executorService().shutdown();
            client = null;
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Timber.tag(TAG).d("onOpen");
        // ws is null after disconnect, so an open that completes afterwards sends nothing. The
        // field is used rather than the webSocket parameter.
        if(ws == null){
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", "start");
        message.addProperty("session_id", sessionId);
        message.addProperty("room_name", roomName);
        message.addProperty("responsavel", responsavel);
        message.addProperty("hand_up", handUp);
        message.addProperty("hand_up_date", handUpDate != null ? handUpDate.getTime() : null);
        message.addProperty("operation_system", "Android");
        message.addProperty("app_version", CompatibilityUtils.getAppVersionCode(activity));
        message.addProperty("clip_id", clipId);
        ws.send(message.toString());
    }

    public void sendHandMessage(boolean handUp){
        // While no socket exists, the call returns without recording the state either, so a later
        // start message still carries the older value.
        if(ws == null){
            return;
        }
        this.handUp = handUp;
        JsonObject message = new JsonObject();
        message.addProperty("type", "hand");
        message.addProperty("hand_up", handUp);
        ws.send(message.toString());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Timber.tag(TAG).d("onMessage %s", text);
        try {
            // Without an EvneDorModule instance, every command is dropped, including HANGUP.
            if(EvneDorModule.instance == null){
                return;
            }
            JsonParser parser = new JsonParser();
            JsonObject message = parser.parse(text).getAsJsonObject();
            // A message with no string type, or one missing a field that its case reads, throws
            // here and is only logged and reported; unknown types fall through the switch and are
            // ignored.
            switch (message.get("type").getAsString()) {
                case "SET_HAND_UP_DATE": {
                    // Data em milissegundos; ausente ou nula limpa a data.
                    handUpDate = message.has("hand_up_date") && !message.get("hand_up_date").isJsonNull() ? new Date(message.get("hand_up_date").getAsLong()) : null;
                }
                break;
                case "SET_AUDIO_VIDEO": {
                    // Both fields are required. If only video_disabled is missing, audio has
                    // already been changed when the exception is thrown.
                    EvneDorModule.instance.setAudioDisabled(message.get("audio_disabled").getAsBoolean());
                    EvneDorModule.instance.setVideoDisabled(message.get("video_disabled").getAsBoolean());
                }
                break;
                case "ENABLE_AUDIO": {
                    EvneDorModule.instance.setAudioDisabled(false);
                    // Every command here that turns audio on also disables raising the hand, while
                    // commands that only change video or turn audio off leave it unchanged.
                    EvneDorModule.instance.setRaiseHandDisabled(true);
                }
                break;
                case "DISABLE_AUDIO": {
                    EvneDorModule.instance.setAudioDisabled(true);
                }
                break;
                case "ENABLE_VIDEO": {
                    EvneDorModule.instance.setVideoDisabled(false);
                }
                break;
                case "DISABLE_VIDEO": {
                    EvneDorModule.instance.setVideoDisabled(true);
                }
                break;
                case "ENABLE_AUDIO_VIDEO": {
                    EvneDorModule.instance.setAudioDisabled(false);
                    EvneDorModule.instance.setVideoDisabled(false);
                    EvneDorModule.instance.setRaiseHandDisabled(true);
                }
                break;
                case "DISABLE_AUDIO_VIDEO": {
                    EvneDorModule.instance.setAudioDisabled(true);
                    EvneDorModule.instance.setVideoDisabled(true);
                }
                break;
                case "ENABLE_AUDIO_DISABLE_VIDEO": {
                    EvneDorModule.instance.setAudioDisabled(false);
                    EvneDorModule.instance.setVideoDisabled(true);
                    EvneDorModule.instance.setRaiseHandDisabled(true);
                }
                break;
                case "DISABLE_AUDIO_ENABLE_VIDEO": {
                    EvneDorModule.instance.setAudioDisabled(true);
                    EvneDorModule.instance.setVideoDisabled(false);
                }
                break;
                case "HANGUP": {
                    // leave runs on a separate thread so that it does not hold the OkHttp callback
                    // thread.
                    new Thread(this::hangUp).start();
                }
                break;
            }
        } catch (Throwable ex) {
            Timber.tag(TAG).e(ex, "onMessage");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void hangUp(){
        try{
            activity.leave();
        } catch (Throwable ex) {
            Timber.tag(TAG).e(ex, "hangUp");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Being synchronized makes attempts from the constructor and from several reconnectOnThread
     * threads run one at a time. Each attempt closes and replaces the previous socket and client.
     */
    private synchronized void reconnect(){
        try{
            Timber.tag(TAG).d("reconnect %s", url);
            if(roomName == null){
                return;
            }
            if(ws != null){
                ws.close(1000, null);
                ws = null;
            }
            if(client != null){
                client.dispatcher().executorService().shutdown();
                client = null;
            }
            // A failure here or in the builders below is caught and retried one second later.
            Pair<SSLContext, X509TrustManager> ssl = EvneDorUtils.createSSLContext();
            client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .callTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .pingInterval(TIMEOUT, TimeUnit.SECONDS)
                    .sslSocketFactory(ssl.getKey().getSocketFactory(), ssl.getRight())
                    .build();
            Request request = new Request.Builder()
                            .url(url)
                            .build();
            // newWebSocket returns at once; the result arrives later through onOpen or onFailure
            // on OkHttp's threads.
            ws = client.newWebSocket(request, this);
        }catch(Throwable ex){
            Timber.tag(TAG).e(ex, "reconnect");
            FirebaseCrashlytics.getInstance().recordException(ex);
            reconnectOnThread();
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Timber.tag(TAG).e("onClosed " + code+" => "+reason);
        FirebaseCrashlytics.getInstance().log("WebSocketSalaVirtual.onClosed " + code+" => "+reason);
        // Any closure, including one started by the server, leads to a new connection unless
        // roomName has been cleared.
        reconnectOnThread();
    }


    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        Timber.tag(TAG).e(t, "onFailure %s", t.getMessage());
        FirebaseCrashlytics.getInstance().recordException(t);
        reconnectOnThread();
    }

    private void reconnectOnThread(){
        new Thread(() -> {
            // The one-second wait runs on a fresh thread so that the OkHttp callback returns at
            // once; an interrupt only shortens the wait.
            try {Thread.sleep(1000);} catch (InterruptedException e) {}
            reconnect();
        }).start();
    }
}
