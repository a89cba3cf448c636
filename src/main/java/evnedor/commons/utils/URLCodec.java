package evnedor.commons.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.BitSet;

/**
 * Copia do Codec apache, com codificação escrita diretamente em um OutputStream.
 *
 */
@SuppressWarnings("deprecation")
public class URLCodec extends org.apache.commons.codec.net.URLCodec {

	private static final int RADIX = 16;

	public static String encode(final String str, final Charset charset) {
		if (str == null) {
			return null;
		}
		return org.apache.commons.codec.binary.StringUtils.newStringUsAscii(encodeUrl(WWW_FORM_URL, str.getBytes(charset)));
	}

	/**
	 * Codifica a string no charset informado e escreve o resultado URL-encoded em buffer.
	 */
	public static void encodeUrl(final String string, Charset charset, final OutputStream buffer) throws IOException {
		if (string != null) {
			encodeUrl(WWW_FORM_URL, string.getBytes(charset), buffer);
		}
	}

	/**
	 * Encodes an array of bytes into URL safe 7-bit characters. Unsafe characters are escaped.
	 *
	 * @param urlsafe Bitset of characters deemed URL safe
	 * @param bytes   array of bytes to convert to URL safe characters
	 * @param buffer  destination of the URL safe characters
	 */
	private static void encodeUrl(BitSet urlsafe, final byte[] bytes, final OutputStream buffer) throws IOException {
		if (bytes == null) {
			return;
		}
		if (urlsafe == null) {
			urlsafe = WWW_FORM_URL;
		}

		int length = bytes.length;
		for (int i = 0; i < length; i++) {
			int b = bytes[i];
			if (b < 0) {
				b = 256 + b;
			}
			if (urlsafe.get(b)) {
				if (b == ' ') {
					b = '+';
				}
				buffer.write(b);
			} else {
				buffer.write('%');
				char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, RADIX));
				char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, RADIX));
				buffer.write(hex1);
				buffer.write(hex2);
			}
		}
	}
}
