package evnedor.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * DigestUtils do commons-codec (md5Hex de String/bytes/stream, getMd5Digest etc.) e o MD5 de um
 * arquivo.
 */
public class DigestUtils extends org.apache.commons.codec.digest.DigestUtils {

	/**
	 * MD5 do conteúdo do arquivo, em hexadecimal minúsculo.
	 */
	public static String md5Hex(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return md5Hex(in);
		}
	}
}
