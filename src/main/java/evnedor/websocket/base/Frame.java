package evnedor.websocket.base;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Um frame WebSocket (RFC 6455, seção 5.2) com FIN ligado. O lado cliente (server == false)
 * mascara o payload, como a RFC exige; o lado servidor envia sem máscara.
 */
public class Frame {

    public static final int OPCODE_CONTINUATION = 0x0;
    public static final int OPCODE_TEXT = 0x1;
    public static final int OPCODE_BINARY = 0x2;
    public static final int OPCODE_CLOSE = 0x8;
    public static final int OPCODE_PING = 0x9;
    public static final int OPCODE_PONG = 0xA;

    private static final SecureRandom random = new SecureRandom();

    private final boolean server;
    private final int opcode;
    private final byte[] payload;

    public Frame(boolean server, int opcode, byte[] payload) {
        this.server = server;
        this.opcode = opcode;
        this.payload = payload;
    }

    /**
     * Frame pronto para envio, com a posição em 0 e o limite no fim.
     */
    public ByteBuffer toByteBuffer() {
        int length = payload.length;
        int extra = length <= 125 ? 0 : (length <= 0xFFFF ? 2 : 8);
        ByteBuffer buffer = ByteBuffer.allocate(2 + extra + (server ? 0 : 4) + length);
        buffer.put((byte) (0x80 | opcode));
        int maskBit = server ? 0 : 0x80;
        if (extra == 0) {
            buffer.put((byte) (maskBit | length));
        } else if (extra == 2) {
            buffer.put((byte) (maskBit | 126));
            buffer.putShort((short) length);
        } else {
            buffer.put((byte) (maskBit | 127));
            buffer.putLong(length);
        }
        if (server) {
            buffer.put(payload);
        } else {
            byte[] mask = new byte[4];
            random.nextBytes(mask);
            buffer.put(mask);
            for (int i = 0; i < length; i++) {
                buffer.put((byte) (payload[i] ^ mask[i & 3]));
            }
        }
        buffer.flip();
        return buffer;
    }
}
