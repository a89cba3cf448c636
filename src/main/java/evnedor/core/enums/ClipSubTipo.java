/*
 * Clip subtypes that combine two traits, a data source and a signature, which the predicates test
 * separately.
 */
package evnedor.core.enums;

public enum ClipSubTipo {
	OUTROS,
	DOCUMENTO_COM_FONTE_DADOS,
	ASSINATURA,
	ASSINATURA_COM_FONTE_DADOS;


	public static ClipSubTipo get(final int value) {
		for (ClipSubTipo tipo : ClipSubTipo.values())
			if (value == tipo.ordinal())
				return tipo;
		return null;
	}

	/**
	 * ASSINATURA_COM_FONTE_DADOS passes both this check and isComAssinatura, while
	 * isDocumentoComFonteDados excludes it.
	 */
	public boolean isComFonteDados() {
		return this == DOCUMENTO_COM_FONTE_DADOS || this == ASSINATURA_COM_FONTE_DADOS;
	}

	public boolean isDocumentoComFonteDados() {
		return this == DOCUMENTO_COM_FONTE_DADOS;
	}

	public boolean isComAssinatura() {
		return this == ASSINATURA || this == ASSINATURA_COM_FONTE_DADOS;
	}
}
