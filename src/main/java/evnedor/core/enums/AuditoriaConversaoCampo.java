/*
 * Audit conversion fields, each carrying a display label that getValue returns, with a lookup by
 * declaration position.
 */
package evnedor.core.enums;

public enum AuditoriaConversaoCampo {
    RESPONSAVEL("Responsável"),
    ALUNO("Aluno"),
    UNIDADE("Unidade"),
    CURSO("Curso"),
    TURMA("Turma"),
    TAXA("Taxa"),
    TEMPLATE("Template"),
    CATEGORIA("Categoria"),
    ALUNO_USUARIO("Usuario Aluno");

    private final String value;

    AuditoriaConversaoCampo(final String value) {
        this.value = value;
    }

    /**
     * Matching is by declaration position, so ALUNO_USUARIO is 8 and any number outside 0..8
     * returns null.
     */
    public static AuditoriaConversaoCampo get(int id) {
        for (AuditoriaConversaoCampo st : AuditoriaConversaoCampo.values())
            if (id == st.ordinal())
                return st;
        return null;
    }

    public String getValue() {
        return value;
    }

}
