/*
 * Input kinds for fields in a registration update, resolved from an integer by declaration
 * position; out-of-range numbers give null.
 */
package evnedor.core.enums;

public enum AtualizacaoCadastralCampoTipo {
	INPUT_TEXT,
	INPUT_MASK,
	CALENDAR,
	SELECT_BOOLEAN_BUTTON,
	INPUT_TEXTAREA;

	public static AtualizacaoCadastralCampoTipo get(int tipo) {
		for (AtualizacaoCadastralCampoTipo t : AtualizacaoCadastralCampoTipo.values())
			if (tipo == t.ordinal())
				return t;
		return null;
	}

}
