/*
 * Receives websocket events for ConnectionThread. On open it stores the session, marks the
 * connection connected but not logged in, and asks the service to log in. Binary frames are
 * decoded into Message objects and sent by type to MessageService handlers. Close and error clear
 * the connected flag and wake the thread so it reconnects on its next pass. It also answers pings,
 * reports the time since the last ping, and encodes outgoing messages onto the stored session.
 */
package evnedor.android.service;

import evnedor.core.net.CheckPhoneNumberResponseMessage;
import evnedor.core.net.ConfirmPhoneNumberResponseMessage;
import evnedor.core.net.LoginResponseMessage;
import evnedor.core.net.Message;
import evnedor.core.net.MessageDecoder;
import evnedor.core.net.MessageEncoder;
import evnedor.core.net.ReceiverDeleteClipMessage;
import evnedor.core.net.ReceiverPostClipMessage;
import evnedor.core.net.RequestAlunosResponseMessage;
import evnedor.core.net.SenderAnswerChangeMessage;
import evnedor.core.net.SenderConfirmReadClipMessage;
import evnedor.core.net.SenderLikesChangeMessage;
import evnedor.core.net.SenderVistoChangeMessage;
import evnedor.core.net.TerceiroResponseMessage;
import evnedor.websocket.base.PongFrame;
import evnedor.websocket.base.WebSocketListener;
import evnedor.websocket.base.WebSocketSession;

import java.nio.ByteBuffer;

import timber.log.Timber;

public class EvneDorListener implements WebSocketListener {

    private static final String TAG = "EvneDorListener";

    /**
     * Set in onOpen and not cleared by onClose or onError; null only before the first open.
     */
    private WebSocketSession session;

    private final MessageService service;
    private final ConnectionThread connection;

    EvneDorListener(MessageService service, ConnectionThread connection) {
        this.service = service;
        this.connection = connection;
    }

    @Override
    public void onOpen(WebSocketSession session) {
        this.session = session;

        // The flags are set before doLogin, so the login runs with connected true; isLogged stays
        // false until logged is set elsewhere.
        connection.logged = false;
        connection.connected = true;
        connection.connecting = false;

        service.doLogin(this);
    }

    @Override
    public void onMessage(WebSocketSession session, String message) {
        // Text frames are only logged and never dispatched.
        Timber.tag(TAG).e("onMessage: %s", message);
    }

    @Override
    public void onMessage(WebSocketSession session, byte[] message) throws Throwable {
        Message msg = MessageDecoder.decode(ByteBuffer.wrap(message));
        // A frame that decodes to null is ignored.
        if (msg != null) {
            processaMensagem(session, msg);
        }
    }

    @Override
    public void onClose(WebSocketSession session) {
        if (connection != null) {
            // Only connected is cleared here. On its next pass the thread calls connect, and
            // connect's closeQuietly closes the old session and resets every flag.
            connection.connected = false;
            connection.wakeUp();
        }
    }

    @Override
    public void onError(WebSocketSession session, Throwable exception) {
        Timber.tag(TAG).e("Conexão perdida: %s", exception.getMessage());
        exception.printStackTrace();

        if (connection != null) {
            connection.connected = false;
            connection.wakeUp();
        }
    }

    @Override
    public void onPing(WebSocketSession session) throws Throwable {
        session.sendMessage(new PongFrame(false));
    }

    @Override
    public void onPong(WebSocketSession session) {}

    private void processaMensagem(WebSocketSession session, Message msg) throws Throwable {
        // Each case casts to the class that matches the message type, so a mismatch throws
        // ClassCastException out of onMessage. Handlers given connection receive the owning
        // ConnectionThread.
        switch (msg.getType()) {
            case LOGIN_RESPONSE:
                service.processLogin(connection, session, (LoginResponseMessage) msg);
                break;

            case CHECK_PHONE_NUMBER_RESPONSE:
                service.processCheckPhoneNumber((CheckPhoneNumberResponseMessage) msg);
                break;

            case CONFIRM_PHONE_NUMBER_RESPONSE:
                service.processConfirmPhoneNumber(connection, (ConfirmPhoneNumberResponseMessage) msg);
                break;

            case RECEIVER_POST_CLIP:
                service.processReceiverPostClip((ReceiverPostClipMessage) msg);
                break;

            case SENDER_LIKES_CHANGE:
                service.processSenderLikesChange(connection,(SenderLikesChangeMessage) msg);
                break;

            case RECEIVER_DELETE_CLIP:
                service.processReceiverDeleteClip(connection, (ReceiverDeleteClipMessage) msg);
                break;

            case SENDER_CONFIRM_READ_CLIP:
                service.processSenderConfirmReadClip(connection, (SenderConfirmReadClipMessage) msg);
                break;

            case SENDER_ANSWER_CHANGE:
                service.processSenderAnswerChange(connection, (SenderAnswerChangeMessage) msg);
                break;

            case SENDER_VISTO_CHANGE:
                service.processSenderVistoChange(connection,(SenderVistoChangeMessage) msg);
                break;

            case TERCEIRO_RESPONSE:
                service.processTerceiroResponse((TerceiroResponseMessage) msg);
                break;

            case REQUEST_ALUNOS_RESPONSE:
                service.processRequestAlunosResponseMessage((RequestAlunosResponseMessage) msg);
                break;

            default:
                // Unknown types are logged and dropped.
                Timber.tag(TAG).e("Mensagem não suportada: %s", msg.getType());
        }
    }

    long getIdleTime() {
        // ConnectionThread calls this only while connected, and onOpen stores session before
        // setting connected, so session is set there. Example: a last ping 70,000 ms ago exceeds
        // the 60,000 ms IDLE_TIMEOUT and the thread closes the session.
        return System.currentTimeMillis() - session.getLastPing();
    }

    void sendMessage(Message msg) throws Throwable {
        // Before the first open there is no session to write to, so sending fails at once.
        if (session == null) {
            throw new RuntimeException("Não Conectado");
        }

        session.sendMessage(MessageEncoder.encode(msg));
    }

}
