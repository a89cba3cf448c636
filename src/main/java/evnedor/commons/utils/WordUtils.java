package evnedor.commons.utils;

public class WordUtils {

	/**
	 * Primeira palavra do texto, sem os espaços em volta: "  Maria da Silva" dá "Maria". Null dá
	 * null e um texto em branco dá "".
	 */
	public static String firstWord(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		int idx = StringUtils.indexOfAny(trimmed, " \t\r\n");
		return idx < 0 ? trimmed : trimmed.substring(0, idx);
	}
}
