/*
 * Posting origins for a clip, resolved from an integer by declaration position, with null for
 * numbers outside 0..5.
 */
package evnedor.core.enums;

public enum ClipTipoPostagem {
	USUARIO,
	AGENDAMENTO,
	ESTOU_CHEGANDO,
	CATRACA,
	EXTERNAL_DATA_SOURCE,
	SISTEMA;

	public static ClipTipoPostagem get(int tipo) {
		for (ClipTipoPostagem t : ClipTipoPostagem.values())
			if (tipo == t.ordinal())
				return t;
		return null;
	}

}
