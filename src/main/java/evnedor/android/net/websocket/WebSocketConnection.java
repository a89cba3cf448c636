/*
 * Opens a client WebSocket over a plain Socket, optionally wrapped in TLS, and hands received
 * bytes to onDataArrive, which is inherited from AbstractWebSocket. The constructor connects,
 * checks the host name, sends the upgrade request and then starts a ReaderThread, which is the
 * only code here that reads the input stream. When the read loop ends normally it calls onClose,
 * and any Throwable it catches goes to onError. Both clear handshakeReceived, tell the listener
 * and close the socket. Outgoing bytes are written straight to the socket's output stream by the
 * sendData overrides.
 */
package evnedor.android.net.websocket;

import evnedor.websocket.base.AbstractWebSocket;
import evnedor.websocket.base.WebSocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import timber.log.Timber;

class WebSocketConnection extends AbstractWebSocket {

    public static final String TAG = "WebSocketConnection";
    /**
     * Starting size of the read buffer, and also the step by which the reader grows it when
     * pending bytes fill it.
     */
    private static final int READ_BUFFER_SIZE = 4096;
    /**
     * Limit on unconsumed bytes carried between reads; reaching it makes the reader fail with an
     * IOException.
     */
    private static final int MAX_READ_BUFFER_SIZE = 65536;
    private static final int CONNECT_TIMEOUT = 60000;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private Map<String,Object> attributes;

    /**
     * Blocks for up to CONNECT_TIMEOUT (60 s) on the TCP connect. If the connect or the TLS host
     * check fails it throws before any reader thread exists.
     */
    WebSocketConnection(URI uri, WebSocketListener listener, SSLContext sslContext) throws Throwable {
        super(uri, listener);
        // The URI must carry an explicit port, because getPort() returns -1 otherwise and
        // InetSocketAddress rejects that value.
        InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort());
        socket = new Socket();
        socket.connect(address, CONNECT_TIMEOUT);
        if(sslContext!=null) {
            // TLS over the connected socket with the host name, which the server's certificate
            // must match.
            socket = sslContext.getSocketFactory().createSocket(socket, uri.getHost(), uri.getPort(), true);
            // The default HTTPS host name verifier checks the session's certificate against the
            // URI host. On a mismatch the socket is closed before the exception is thrown, so a
            // failed constructor leaves no open socket behind.
            if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), ((SSLSocket) socket).getSession())) {
                closeQuietly();
                throw new SSLPeerUnverifiedException("Certificado não confere com " + uri.getHost());
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
        attributes = new LinkedHashMap<>();
        // The streams and attributes are assigned before the upgrade request is sent and before
        // the reader starts, so sendData and callbacks from the reader thread find them set.
        sendRequestUpgrade();
        new ReaderThread().start();
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public boolean isReady() {
        // handshakeReceived is an inherited flag that onError and onClose reset, so this reports
        // false once the connection has ended.
        return handshakeReceived;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    protected void sendData(byte[] bytes) throws Throwable {
        out.write(bytes);
    }

    @Override
    protected void sendData(ByteBuffer byteBuffer) throws Throwable {
        // Writes only the bytes between position and limit, shifted by arrayOffset for sliced
        // buffers; the buffer's own position is not advanced.
        out.write(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());
    }

    /**
     * Runs on the reader thread for any Throwable. A listener that throws is only logged, so the
     * socket is still closed afterwards.
     */
    private void onError(Throwable ex1) {
        Timber.tag(TAG).e(ex1);
        handshakeReceived = false;
        if(listener!=null){
            try {
                listener.onError(this, ex1);
            } catch (Throwable ex2) {
                Timber.tag(TAG).e(ex2);
            }
        }
        closeQuietly();
    }

    /**
     * Reached when the read loop ends without an exception, for example at end of stream.
     */
    private void onClose() {
        handshakeReceived = false;
        if(listener!=null){
            try {
                listener.onClose(this);
            } catch (Throwable ex) {
                Timber.tag(TAG).e(ex);
            }
        }
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            socket.close();
        } catch (IOException ex) {
            Timber.tag(TAG).e(ex);
        }
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public InetAddress getClientAddress() {
        return socket.getInetAddress();
    }

    @Override
    protected boolean isServer() {
        return false;
    }

    class ReaderThread extends Thread{

        @Override
        public void run() {
            try {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int n;
                int pos = 0;
                LOOP: while (!isInterrupted() && !socket.isClosed()) {
                    // New bytes are read in after any bytes kept from the previous round, so a
                    // partial frame is completed in place.
                    n = in.read(buffer, pos, buffer.length - pos);
                    if (n > 0) {
                        // The view covers the kept bytes plus the new ones: with pos 100 and n 500
                        // it spans indices 0 to 599.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(
                                buffer,
                                0,
                                n + pos);
                        onDataArrive(byteBuffer);
                        if(byteBuffer.hasRemaining()){
                            // keep the unconsumed bytes at the start of the buffer
                            pos = byteBuffer.remaining();
                            byteBuffer.get(buffer, 0, pos);
                            // Growth example: when 4096 kept bytes fill a 4096-byte buffer, it
                            // grows to 8192 and the old contents are copied over. Once 65536 or
                            // more bytes are pending, the reader fails instead of growing further.
                            if(pos>=MAX_READ_BUFFER_SIZE){
                                throw new IOException("Read Buffer Overflow");
                            }else if(pos==buffer.length){
                                byte[] newBuffer = new byte[buffer.length+READ_BUFFER_SIZE];
                                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                                buffer = newBuffer;
                                Timber.tag(TAG).w("Read Buffer Expand: %s",  buffer.length);
                            }
                        }else{
                            pos = 0;
                        }
                    } else {
                        // read returned -1 at end of stream. n cannot be 0 here, because pos
                        // always stays below buffer.length before each read.
                        break LOOP;
                    }
                }
                onClose();
            } catch (Throwable ex) {
                onError(ex);
            }
        }
    }
}
