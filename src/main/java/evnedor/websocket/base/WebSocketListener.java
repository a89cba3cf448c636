package evnedor.websocket.base;

/**
 * Eventos de uma sessão WebSocket. Todos são chamados pela thread de leitura da conexão; uma
 * exceção lançada aqui encerra a conexão (onError).
 */
public interface WebSocketListener {

    /**
     * Handshake aceito: a sessão já pode enviar mensagens.
     */
    void onOpen(WebSocketSession session) throws Throwable;

    void onMessage(WebSocketSession session, String message) throws Throwable;

    void onMessage(WebSocketSession session, byte[] message) throws Throwable;

    void onClose(WebSocketSession session) throws Throwable;

    void onError(WebSocketSession session, Throwable exception) throws Throwable;

    /**
     * Ping recebido. Quem responde com o pong é o listener.
     */
    void onPing(WebSocketSession session) throws Throwable;

    void onPong(WebSocketSession session) throws Throwable;
}
