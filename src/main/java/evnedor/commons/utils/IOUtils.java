package evnedor.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * IOUtils do commons-io (copy, readFully(InputStream, int) etc.) com as leituras que o app usa.
 */
public class IOUtils extends org.apache.commons.io.IOUtils {

	/**
	 * Lê o stream até o fim.
	 */
	public static byte[] readFully(InputStream input) throws IOException {
		return toByteArray(input);
	}

	/**
	 * Lê o stream até o fim como texto UTF-8. O tamanho (Content-Length) é só a capacidade inicial:
	 * pode ser -1 (desconhecido) ou o tamanho ainda compactado (gzip). Um stream null dá null.
	 */
	public static String readString(InputStream input, int length) throws IOException {
		if (input == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 32));
		copy(input, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
