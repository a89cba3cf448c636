/*
 * Category areas, resolved from an integer by declaration position, or null.
 */
package evnedor.core.enums;

public enum CategoriaArea {
	CLIPS_EVENTOS,
	AGENDA,
	DIARIO;

	public static CategoriaArea get(int i) {
		for (CategoriaArea m : CategoriaArea.values())
			if (i == m.ordinal())
				return m;
		return null;
	}

}
