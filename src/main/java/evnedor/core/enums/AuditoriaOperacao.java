/*
 * Audited operation kinds, looked up from an integer by declaration position.
 */
package evnedor.core.enums;

public enum AuditoriaOperacao {
	INCLUSAO,
	EDICAO,
	EXCLUSAO,
	INTEGRACAO_INFO,
	SUBSTITUICAO,
	LOGIN_SUCCESSFUL,
	LOGIN_FAILED,
	LOGOUT,
	SQL_EXECUTADO,
	CARREGA_DADOS,
	SALVA_DADOS,
	INTEGRACAO_ERROR,
	ERROR,
	API_ACCESS,
	INFO,
	CLIP_APROVADO,
	CLIP_RECUSADO,
	CLIP_REVISADO,
	TOOL_EXECUTADA;

	/**
	 * Position-based: LOGIN_SUCCESSFUL resolves from 5, and numbers past TOOL_EXECUTADA at 18
	 * return null.
	 */
	public static AuditoriaOperacao get(int tipo) {
		for (AuditoriaOperacao t : AuditoriaOperacao.values())
			if (tipo == t.ordinal())
				return t;
		return null;
	}

}
