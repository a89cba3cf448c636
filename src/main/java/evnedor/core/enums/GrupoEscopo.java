/*
 * Group scopes stored by ordinal, each linked to a ResponsavelTipo. COLABORADORES has none, so
 * getTipo returns null for it, and get returns null for unknown codes.
 */
package evnedor.core.enums;

public enum GrupoEscopo {
    RESPONSAVEIS(ResponsavelTipo.RESPONSAVEIS),
    COLABORADORES(null),
    ALUNOS(ResponsavelTipo.ALUNOS);

    private final ResponsavelTipo tipo;

    GrupoEscopo(ResponsavelTipo tipo) {
        this.tipo = tipo;
    }

    public ResponsavelTipo getTipo() {
        return tipo;
    }

    public static GrupoEscopo get(int value) {
        for (GrupoEscopo ge : values()) {
            if (value == ge.ordinal()) return ge;
        }
        return null;
    }
}
