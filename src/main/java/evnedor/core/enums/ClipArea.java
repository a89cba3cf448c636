/*
 * Clip areas identified by declaration position, with predicates that group them into clips,
 * events, agenda, diary and fee variants.
 */
package evnedor.core.enums;

public enum ClipArea {
	OUTRAS,
	CLIPS,
	EVENTOS,
	AGENDA,
	/**
	 * Removing a deprecated constant would shift the position that get uses for every later area.
	 */
	@Deprecated
	PARECER_TURMA,
	DIARIO,
	GRUPO_MENSAGENS,
	ENTRADA_SAIDA,
	AVISO_APROXIMACAO,
	LEMBRETE,
	PARECER_ALUNO,
	@Deprecated
	PARECER_ALUNO_COM_FONTE_DADOS,
	CLIPS_TAXA,
	EVENTOS_TAXA,
	NOTIFICACOES,
	CLIPS_TAXA_CNAB;

	public static ClipArea get(int tipo) {
		for (ClipArea m : ClipArea.values())
			if (tipo == m.ordinal())
				return m;
		return null;
	}

	public boolean isClips(){
		return this == ClipArea.CLIPS || this == CLIPS_TAXA || this == CLIPS_TAXA_CNAB;
	}

	public boolean isEventos(){
		return this == ClipArea.EVENTOS || this == EVENTOS_TAXA;
	}

	public boolean isClipsOuEventos(){
		return this.isClips() || this.isEventos();
	}

	public boolean isAgenda(){
		return this == ClipArea.AGENDA;
	}

	public boolean isDiario(){
		return this == ClipArea.DIARIO;
	}

	/**
	 * Covers the fee variants of both clips and events, so CLIPS_TAXA_CNAB is both isClips and
	 * isTaxa.
	 */
	public boolean isTaxa(){
		return this == CLIPS_TAXA || this == EVENTOS_TAXA || this == CLIPS_TAXA_CNAB;
	}
}
