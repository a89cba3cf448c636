/*
 * Keeps one websocket session to the app version's server. Every 5 seconds, or when woken, it
 * connects if the service allows it and no session is connected. It closes a connected session
 * that has gone more than 60 seconds without a ping, and closes the session whenever the service
 * forbids connecting. The connecting, connected and logged flags are shared with EvneDorListener,
 * which sets them on open, close and error and wakes this thread. abort ends the loop, and the
 * finally block closes the session.
 */
package evnedor.android.service;

import evnedor.android.core.AppVersion;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.net.websocket.WebSocketFactory;
import evnedor.websocket.base.WebSocketSession;

import java.io.IOException;
import java.net.URI;

import timber.log.Timber;

public class ConnectionThread extends Thread {

    private static final String TAG = "ConnectionThread";

    private static final long CONNECT_TIMEOUT = 30_000L;
    private static final long IDLE_TIMEOUT = 60_000L;

    private final MessageService service;
    public final EvneDorListener listener;
    public final AppVersion appVersion;

    private final String server;
    private WebSocketSession session;
    private long lastConnect;
    private boolean abort = false;

    private final Object lock = new Object();
    boolean connecting = false;
    boolean connected = false;
    boolean logged = false;

    ConnectionThread(MessageService service) {
        this(service, Constants.APP_VERSION);
    }

    ConnectionThread(MessageService service, AppVersion appVersion) {
        this.service = service;
        this.appVersion = appVersion;
        this.listener = new EvneDorListener(service, this);
        this.server = appVersion.getWsServer();
    }

    @Override
    public void run() {
        try {
            while (!abort) {

                if (service.canConnect()) {

                    if (connected) {
                        if (listener.getIdleTime() > IDLE_TIMEOUT) {
                            Timber.tag(TAG).e("IDLE TIMEOUT");
                            closeQuietly();
                        }
                    } else if (!connecting || System.currentTimeMillis() - lastConnect > CONNECT_TIMEOUT) {
                        connect();
                    }

                } else {
                    Timber.tag(TAG).e("DISCONNECTING");
                    closeQuietly();
                }

                synchronized (lock) {
                    lock.wait(5_000L);
                }
            }

        } catch (InterruptedException e) {
            Timber.tag(TAG).e(e);

        } finally {
            closeQuietly();
        }
    }

    private void connect() {
        // Closing first keeps at most one session and resets the flags left over from a dropped
        // one.
        closeQuietly();

        try {
            Timber.tag(TAG).d("Conectando em %s", server);

            URI uri = new URI(server);
            connecting = true;
            // Stamps the attempt so the 30-second CONNECT_TIMEOUT check in run can measure it.
            lastConnect = System.currentTimeMillis();
            session = WebSocketFactory.createClient(uri, listener, EvneDorUtils.createSSLContext().getKey());

        } catch (Throwable t) {
            String msg = server + ": Não foi possível conectar: " + t.getMessage();
            Timber.tag(TAG).e(msg);
            // Clearing connecting on failure makes the next pass, 5 seconds later at most, try
            // again at once.
            connecting = false;
        }
    }

    private void closeQuietly() {
        // The flags are reset only when a session exists.
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "Erro fechando conexão");
            }
            session = null;
            connecting = false;
            connected = false;
            logged = false;
        }
    }

    void abort() {
        abort = true;
        wakeUp();
    }

    void wakeUp() {
        synchronized (lock) {
            lock.notify();
        }
    }

    public boolean isLogged() {
        // logged counts only while connected.
        return connected && logged;
    }

    boolean isConnected() {
        return connected;
    }

}
