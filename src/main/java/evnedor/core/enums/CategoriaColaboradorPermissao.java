/*
 * Staff access levels for a category, ordered from none to write, with a position lookup returning
 * null when unmatched.
 */
package evnedor.core.enums;

public enum CategoriaColaboradorPermissao {
	SEM_ACESSO,
	LEITURA,
	ESCRITA;

	public static CategoriaColaboradorPermissao get(int perm) {
		for (CategoriaColaboradorPermissao p : CategoriaColaboradorPermissao.values())
			if (perm == p.ordinal())
				return p;
		return null;
	}
}
