/*
 * Student inclusion modes for a category, resolved from an integer by declaration position;
 * unmatched numbers give null.
 */
package evnedor.core.enums;

public enum CategoriaTipoInclusaoAlunos {
	AUTOMATICO,
	OPCIONAL,
	MANUAL,
	NUNCA,
	SEMPRE;

	public static CategoriaTipoInclusaoAlunos get(int id) {
		for (CategoriaTipoInclusaoAlunos t : CategoriaTipoInclusaoAlunos.values())
			if (id == t.ordinal())
				return t;
		return null;
	}
}
