/*
 * Serializes a Message into a byte buffer. The message fills an ordered tag-to-value map, and the
 * private encoder writes the type byte, then each entry as its tag ordinal, a one-byte type code
 * and the payload, and finally the ordinal of TAG_END. Multi-byte numbers go out in
 * DataOutputStream's big-endian order, and strings carry a signed short length prefix written by
 * writeString.
 */
package evnedor.core.net;

import evnedor.commons.types.ByteEnumValue;
import evnedor.commons.types.IntEnumValue;
import org.apache.commons.codec.Charsets;
import org.apache.commons.io.output.ByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessageEncoder {

	/**
	 * The map is a LinkedHashMap, so entries are written in the exact order in which encodeData
	 * inserted them.
	 */
	public static ByteBuffer encode(final Message msg) throws IOException {
		final LinkedHashMap<MessageTag, Object> data = new LinkedHashMap<MessageTag, Object>();
		msg.encodeData(data);
		return MessageEncoder.encode(msg.getType().getValue(), data);
	}

	private static ByteBuffer encode(final byte type, final LinkedHashMap<MessageTag, Object> data) throws IOException {
		try (final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream(bos)) {
			// The first byte is the MessageType ordinal, as returned by getValue.
			dos.writeByte(type);
			for (final Map.Entry<MessageTag, Object> pair : data.entrySet()) {
				dos.writeInt(pair.getKey().ordinal());
				// Type codes are 0 null with no payload, 1 byte, 2 int, 3 long, 4 double, 5
				// string, 6 date, 7 boolean, 8 byte array, 9 long array, 10 string array, 11 array
				// of byte arrays, 12 int array and 13 boolean array.
				if (pair.getValue() == null) {
					dos.writeByte(0);
				} else if (pair.getValue() instanceof Byte) {
					dos.writeByte(1);
					dos.writeByte((Byte) pair.getValue());
				} else if (pair.getValue() instanceof ByteEnumValue) {
					// ByteEnumValue and IntEnumValue are tested before Enum, so a value
					// implementing either is sent as its own value rather than its ordinal.
					dos.writeByte(1);
					dos.writeByte(((ByteEnumValue) pair.getValue()).getValue());
				} else if (pair.getValue() instanceof IntEnumValue) {
					dos.writeByte(2);
					dos.writeInt(((IntEnumValue) pair.getValue()).getValue());
				} else if (pair.getValue() instanceof Integer) {
					dos.writeByte(2);
					dos.writeInt((Integer) pair.getValue());
				} else if (pair.getValue() instanceof Enum<?>) {
					dos.writeByte(2);
					dos.writeInt(((Enum<?>) pair.getValue()).ordinal());
				} else if (pair.getValue() instanceof Long) {
					dos.writeByte(3);
					dos.writeLong((Long) pair.getValue());
				} else if (pair.getValue() instanceof Double) {
					dos.writeByte(4);
					dos.writeDouble((Double) pair.getValue());
				} else if (pair.getValue() instanceof String) {
					dos.writeByte(5);
					MessageEncoder.writeString(dos, (String) pair.getValue());
				} else if (pair.getValue() instanceof Date) {
					dos.writeByte(6);
					// Dates are sent as milliseconds since the epoch in a long.
					dos.writeLong(((Date) pair.getValue()).getTime());
				} else if (pair.getValue() instanceof Boolean) {
					dos.writeByte(7);
					dos.writeByte((Boolean) pair.getValue() ? 1 : 0);
				} else if (pair.getValue() instanceof byte[]) {
					final byte[] array = (byte[]) pair.getValue();
					dos.writeByte(8);
					dos.writeInt(array.length);
					dos.write(array);
				} else if (pair.getValue() instanceof byte[][]) {
					final byte[][] array = (byte[][]) pair.getValue();
					// The outer count comes first, then each inner array as its own int length
					// followed by its bytes; for example, {{1,2},{}} becomes the ints 2 and 2, the
					// bytes 1 and 2, then the int 0.
					dos.writeByte(11);
					dos.writeInt(array.length);
					for (int i = 0; i < array.length; i += 1) {
						dos.writeInt(array[i].length);
						dos.write(array[i]);
					}

				} else if (pair.getValue() instanceof long[]) {
					final long[] array = (long[]) pair.getValue();
					dos.writeByte(9);
					dos.writeInt(array.length);
					for (int i = 0; i < array.length; i += 1) {
						dos.writeLong(array[i]);
					}
				} else if (pair.getValue() instanceof int[]) {
					final int[] array = (int[]) pair.getValue();
					dos.writeByte(12);
					dos.writeInt(array.length);
					for (int i = 0; i < array.length; i += 1) {
						dos.writeInt(array[i]);
					}
				} else if (pair.getValue() instanceof boolean[]) {
					final boolean[] array = (boolean[]) pair.getValue();
					dos.writeByte(13);
					dos.writeInt(array.length);
					for (int i = 0; i < array.length; i += 1) {
						dos.writeBoolean(array[i]);
					}
				} else if (pair.getValue() instanceof String[]) {
					final String[] array = (String[]) pair.getValue();
					dos.writeByte(10);
					dos.writeInt(array.length);
					for (int i = 0; i < array.length; i += 1) {
						MessageEncoder.writeString(dos, array[i]);
					}
				}
			}

			// This closes the entry list, since no entry count is written ahead of the entries.
			dos.writeInt(MessageTag.TAG_END.ordinal());

			return ByteBuffer.wrap(bos.toByteArray());
		}
	}

	/**
	 * Writes a short byte length and then the UTF-8 bytes, or -1 alone for null; for example,
	 * "olá" becomes the short 4 followed by four bytes.
	 */
	private static void writeString(final DataOutputStream dos, final String data) throws IOException {
		if (data != null) {
			final byte[] bstr = data.getBytes(Charsets.UTF_8);
			// A string of more than 32767 encoded bytes cannot fit a signed short length, so
			// encoding stops with a RuntimeException.
			if (bstr.length > Short.MAX_VALUE) {
				throw new RuntimeException(
						"String não pode ter mais de 32767 bytes, solicitado " + bstr.length + " bytes. " + new String(bstr, StandardCharsets.UTF_8));
			}
			dos.writeShort((short) bstr.length);
			dos.write(bstr);
		} else {
			dos.writeShort(-1);
		}
	}
}
