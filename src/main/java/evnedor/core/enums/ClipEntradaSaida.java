/*
 * Entry, exit or unknown direction, resolved from an integer by declaration position, or null.
 */
package evnedor.core.enums;

public enum ClipEntradaSaida {
	ENTRADA,
	SAIDA,
	DESCONHECIDO;

	public static ClipEntradaSaida get(int status) {
		for (ClipEntradaSaida st : ClipEntradaSaida.values())
			if (status == st.ordinal())
				return st;
		return null;
	}

}
