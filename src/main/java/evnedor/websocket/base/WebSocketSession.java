package evnedor.websocket.base;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Uma conexão WebSocket aberta, do lado de quem a usa.
 */
public interface WebSocketSession {

    Object getAttribute(String key);

    void removeAttribute(String key);

    void setAttribute(String key, Object value);

    /**
     * Verdadeiro depois do handshake e até a conexão cair.
     */
    boolean isReady();

    boolean isConnected();

    InetAddress getClientAddress();

    /**
     * Momento (System.currentTimeMillis) do último ping recebido; antes do primeiro, o momento do
     * handshake.
     */
    long getLastPing();

    /**
     * Envia os bytes restantes do buffer (da posição ao limite) como um frame binário.
     */
    void sendMessage(ByteBuffer message) throws Throwable;

    void sendMessage(Frame frame) throws Throwable;

    void close() throws IOException;
}
