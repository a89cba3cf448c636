/*
 * Category direction, receiving or sending, looked up by declaration position.
 */
package evnedor.core.enums;

public enum CategoriaTipo {
	RECEBIMENTO,
	ENVIO;

	public static CategoriaTipo get(int tipo) {
		for (CategoriaTipo m : CategoriaTipo.values())
			if (tipo == m.ordinal())
				return m;
		return null;
	}

}
