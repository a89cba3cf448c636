package evnedor.android.net.websocket;

import evnedor.websocket.base.WebSocketListener;
import evnedor.websocket.base.WebSocketSession;

import java.net.URI;

import javax.net.ssl.SSLContext;

/**
 * Cria as conexões WebSocket do lado cliente.
 */
public class WebSocketFactory {

    private WebSocketFactory() {
    }

    /**
     * Conecta em uri e envia o pedido de upgrade; a thread de leitura da conexão chama
     * listener.onOpen quando o handshake é aceito. O SSLContext só é usado para wss; ws usa um
     * socket comum. Sem porta no endereço, usa 443 para wss e 80 para ws.
     */
    public static WebSocketSession createClient(URI uri, WebSocketListener listener, SSLContext sslContext) throws Throwable {
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        if (uri.getPort() == -1)
            uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), secure ? 443 : 80, uri.getPath(), uri.getQuery(), uri.getFragment());
        return new WebSocketConnection(uri, listener, secure ? sslContext : null);
    }
}
