package evnedor.core.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inverso do MessageEncoder: um byte de tipo, depois pares tag (int, ordinal) / valor (byte de
 * código seguido do dado) até TAG_END.
 */
public class MessageDecoder {

	/**
	 * Retorna null para um tipo desconhecido. Tags desconhecidas são lidas e descartadas.
	 */
	public static Message decode(final ByteBuffer buffer) throws IOException, ReflectiveOperationException {
		final MessageType type = MessageType.get(buffer.get());
		if (type == null) {
			return null;
		}
		final Map<MessageTag, Object> data = new LinkedHashMap<MessageTag, Object>();
		int tagValue;
		while ((tagValue = buffer.getInt()) != MessageTag.TAG_END.ordinal()) {
			final Object value = MessageDecoder.readValue(buffer);
			final MessageTag tag = MessageTag.get(tagValue);
			if (tag != null) {
				data.put(tag, value);
			}
		}
		final Message msg = type.createMessage();
		msg.decodeData(data);
		return msg;
	}

	private static Object readValue(final ByteBuffer buffer) throws IOException {
		final byte code = buffer.get();
		switch (code) {
			case 0:
				return null;
			case 1:
				return buffer.get();
			case 2:
				return buffer.getInt();
			case 3:
				return buffer.getLong();
			case 4:
				return buffer.getDouble();
			case 5:
				return MessageDecoder.readString(buffer);
			case 6:
				return new Date(buffer.getLong());
			case 7:
				return buffer.get() != 0;
			case 8: {
				final byte[] array = new byte[buffer.getInt()];
				buffer.get(array);
				return array;
			}
			case 9: {
				final long[] array = new long[buffer.getInt()];
				for (int i = 0; i < array.length; i += 1) {
					array[i] = buffer.getLong();
				}
				return array;
			}
			case 10: {
				final String[] array = new String[buffer.getInt()];
				for (int i = 0; i < array.length; i += 1) {
					array[i] = MessageDecoder.readString(buffer);
				}
				return array;
			}
			case 11: {
				final byte[][] array = new byte[buffer.getInt()][];
				for (int i = 0; i < array.length; i += 1) {
					array[i] = new byte[buffer.getInt()];
					buffer.get(array[i]);
				}
				return array;
			}
			case 12: {
				final int[] array = new int[buffer.getInt()];
				for (int i = 0; i < array.length; i += 1) {
					array[i] = buffer.getInt();
				}
				return array;
			}
			case 13: {
				final boolean[] array = new boolean[buffer.getInt()];
				for (int i = 0; i < array.length; i += 1) {
					array[i] = buffer.get() != 0;
				}
				return array;
			}
			default:
				throw new IOException("Tipo de valor desconhecido: " + code);
		}
	}

	/**
	 * Tamanho em bytes como short com sinal; -1 indica null.
	 */
	private static String readString(final ByteBuffer buffer) {
		final short length = buffer.getShort();
		if (length < 0) {
			return null;
		}
		final byte[] bstr = new byte[length];
		buffer.get(bstr);
		return new String(bstr, StandardCharsets.UTF_8);
	}
}
