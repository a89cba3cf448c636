/*
 * Academic period kinds, each linked to the matching LinkExternoPeriodoTipo flag and mapped to an
 * AlunoTipo.
 */
package evnedor.core.enums;

public enum PeriodoLetivoTipo {
    NORMAL(LinkExternoPeriodoTipo.NORMAL),
    CAPTACAO(LinkExternoPeriodoTipo.CAPTACAO),
    COMUNICACAO_INTERNA(LinkExternoPeriodoTipo.COMUNICACAO_INTERNA);

    private final LinkExternoPeriodoTipo tipoLinkExterno;

    PeriodoLetivoTipo(LinkExternoPeriodoTipo tipoLinkExterno) {
        this.tipoLinkExterno = tipoLinkExterno;
    }

    /**
     * CAPTACAO maps to AlunoTipo.CAPTACAO and COMUNICACAO_INTERNA to AlunoTipo.COLABORADOR;
     * NORMAL, and any constant added later without its own case, falls to AlunoTipo.NORMAL.
     */
    public AlunoTipo getAlunoTipo() {
       switch (this) {
           case CAPTACAO:
               return AlunoTipo.CAPTACAO;
           case COMUNICACAO_INTERNA:
               return AlunoTipo.COLABORADOR;
           default:
               return AlunoTipo.NORMAL;
       }
    }

    /**
     * Uses ordinals 0 to 2, not the linked flag values 1, 2 and 4; any other int gives null.
     */
    public static PeriodoLetivoTipo get(int value) {
        for (PeriodoLetivoTipo tipo : values()) {
            if (value == tipo.ordinal()) {
                return tipo;
            }
        }
        return null;
    }

    public LinkExternoPeriodoTipo getTipoLinkExterno() {
        return tipoLinkExterno;
    }
}
