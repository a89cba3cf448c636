/*
 * Guardian access to a category, either none or allowed, resolved from an integer by position, or
 * null.
 */
package evnedor.core.enums;

public enum CategoriaResponsavelPermissao {
	SEM_ACESSO,
	PODE_ACESSAR;

	public static CategoriaResponsavelPermissao get(int perm) {
		for (CategoriaResponsavelPermissao p : CategoriaResponsavelPermissao.values())
			if (perm == p.ordinal())
				return p;
		return null;
	}
}
