/*
 * Student kinds, each mapped to a period kind, with a lookup by declaration position and the
 * subset of kinds listed as having student access.
 */
package evnedor.core.enums;

public enum AlunoTipo {
	NORMAL,
	CAPTACAO,
	COLABORADOR;

	public PeriodoLetivoTipo getPeriodoTipo() {
		switch (this){
			case CAPTACAO:
				return PeriodoLetivoTipo.CAPTACAO;
			case COLABORADOR:
				return PeriodoLetivoTipo.COMUNICACAO_INTERNA;
			case NORMAL:
			// NORMAL shares this default branch, so any kind without its own case gets the normal
			// period kind.
			default:
				return PeriodoLetivoTipo.NORMAL;
		}
	}
	public static AlunoTipo get(int id) {
		for (AlunoTipo tipo : AlunoTipo.values())
			if (tipo.ordinal() == id)
				return tipo;
		return null;
	}

	public static AlunoTipo[] getTiposComAcessoAluno(){
		return new AlunoTipo[]{NORMAL, CAPTACAO};
	}
}
