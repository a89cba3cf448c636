/*
 * Generates random strings for tokens and passwords. Every generator draws from one shared
 * SecureRandom through RandomStringUtils, using either a fixed 62-character alphanumeric alphabet,
 * a caller-supplied alphabet, or digits only.
 */
package evnedor.commons.utils;

import java.security.SecureRandom;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * Geração de Tokens
 */
public class TokensUtils {

	/**
	 * The 62 ASCII digits and letters in both cases; it is the default alphabet for generate and
	 * the base alphabet for geraSenhaForte.
	 */
	private static final String caracteres = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";

	private static final SecureRandom RANDOM = new SecureRandom();

	public static final int INSTALL_ID_SIZE = 32;
	public static final int EMAIL_TOKEN_SIZE = 9;
	public static final int SMS_TOKEN_SIZE = 16;
	public static final int SMS_SHORT_TOKEN_SIZE = 6;
	public static final int RECUPERA_SENHA_TOKEN_SIZE = 64;
	public static final int ACCESS_TOKEN_SIZE = 64;

	public static String generate(final int size) {
		return RandomStringUtils.random(size, 0, 0, false, false, caracteres.toCharArray(), RANDOM);
	}

	public static String generate(final int size, final String caracteres) {
		return RandomStringUtils.random(size, 0, 0, false, false, caracteres == null ? null : caracteres.toCharArray(), RANDOM);
	}

	/**
	 * With numeric true, RandomStringUtils gets a null alphabet and numbers=true, so it picks only
	 * the digits 0-9.
	 */
	public static String generate(final int size, final boolean numeric) {
		if (numeric) {
			return RandomStringUtils.random(size, 0, 0, false, true, null, RANDOM);
		} else {
			return RandomStringUtils.random(size, 0, 0, false, false, caracteres.toCharArray(), RANDOM);
		}
	}

	/**
	 * Builds 6 characters: 3 digits and 3 lower-case letters, with a coin flip choosing which
	 * group comes first.
	 */
	public static String geraSenha() {
		if (RANDOM.nextDouble() > 0.5) {
			return generate(3, true) + generate(3, "qwertyuipasdfghjklzxcvbnm");
		} else {
			return generate(3, "qwertyuipasdfghjklzxcvbnm") + generate(3, true);
		}
	}

	public static String geraSenhaForte() {
		String senha;
		char[] especial = "!@#$%&*()/-+[]={};:".toCharArray();
		// Repete até a senha conter exatamente 3 caracteres especiais
		while (true) {
			// Each try draws 12 characters from 81 (62 plus 19 specials). About 26% of tries give
			// exactly 3 specials, so this takes about four tries on average.
			senha = generate(12, caracteres + String.valueOf(especial));
			if (count(senha, especial) == 3) {
				break;
			}
		}
		return senha;
	}

	/**
	 * Counts how many characters of senha appear in especial by a linear search per character.
	 */
	private static int count(final String senha, final char[] especial) {
		int count = 0;
		for (int i = 0; i < senha.length(); i++) {
			if (ArrayUtils.contains(especial, senha.charAt(i))) {
				count++;
			}
		}
		return count;
	}
}
