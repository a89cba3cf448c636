package evnedor.websocket.base;

/**
 * Resposta a um ping, sem dados. server indica o lado que envia (o cliente passa false e o frame
 * vai mascarado).
 */
public class PongFrame extends Frame {

    public PongFrame(boolean server) {
        super(server, OPCODE_PONG, new byte[0]);
    }
}
