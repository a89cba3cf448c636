/*
 * Clip lifecycle statuses, looked up by declaration position.
 */
package evnedor.core.enums;

import java.util.Arrays;

public enum ClipStatus {
	EDITANDO,
	AGUARDANDO_REVISAR,
	AGUARDANDO_UPLOAD,
	AGUARDANDO_PROCESSAMENTO,
	POSTADO,
	AGENDADO,
	AGENDAMENTO_FINALIZADO,
	EXCLUIDO,
	ERRO_UPLOAD,
	RECUSADO,
	SUBSTITUIDO,
	ERRO,
	ENVIANDO,
	MODERADO;

	public static ClipStatus get(int tipo) {
		for (ClipStatus t : ClipStatus.values())
			if (tipo == t.ordinal())
				return t;
		return null;
	}

	/**
	 * True when this status is among the arguments; called with no arguments it returns false.
	 */
	public boolean in(final ClipStatus... status) {
		return Arrays.asList(status).contains(this);
	}

}
