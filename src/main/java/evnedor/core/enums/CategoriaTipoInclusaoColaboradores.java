/*
 * Staff inclusion modes, several of them split by read or write access, resolved from an integer
 * by declaration position, or null.
 */
package evnedor.core.enums;

public enum CategoriaTipoInclusaoColaboradores {
	AUTOMATICO_ESCRITA,
	AUTOMATICO_LEITURA,
	MANUAL,
	NUNCA,
	SEMPRE_ESCRITA,
	SEMPRE_LEITURA;
	public static CategoriaTipoInclusaoColaboradores get(int id) {
		for (CategoriaTipoInclusaoColaboradores t : CategoriaTipoInclusaoColaboradores.values())
			if (id == t.ordinal())
				return t;
		return null;
	}
}
