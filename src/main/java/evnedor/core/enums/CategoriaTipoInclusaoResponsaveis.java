/*
 * Guardian inclusion modes for a category, declared in the same order as the student modes, with a
 * position lookup returning null when unmatched.
 */
package evnedor.core.enums;

public enum CategoriaTipoInclusaoResponsaveis {
	AUTOMATICO,
	OPCIONAL,
	MANUAL,
	NUNCA,
	SEMPRE;
	public static CategoriaTipoInclusaoResponsaveis get(int id) {
		for (CategoriaTipoInclusaoResponsaveis t : CategoriaTipoInclusaoResponsaveis.values())
			if (id == t.ordinal())
				return t;
		return null;
	}
}
