package evnedor.commons.utils;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	/**
	 * Chave AES-128 compartilhada com o servidor, que cifra os próprios ids do mesmo jeito.
	 */
	private static final byte[] KEY = "EvneDorFotoChave".getBytes(StandardCharsets.UTF_8);

	/**
	 * Cifra o texto (UTF-8) com AES/ECB/PKCS5Padding e devolve em hexadecimal minúsculo. É
	 * determinístico: o mesmo texto dá sempre o mesmo resultado.
	 */
	public static String encryptHex(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return Hex.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
