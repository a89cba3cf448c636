/*
 * Group member roles stored by ordinal. The permission checks compare ordinals, so the declaration
 * order decides who may post and select.
 */
package evnedor.core.enums;

public enum GrupoUsuarioTipo {
    SEM_ACESSO,
    ADMINISTRADOR,
    COORDENADOR,
    PROFESSOR,
    COLABORADOR,
    CONVIDADO;

    public static GrupoUsuarioTipo get(int value) {
        for (GrupoUsuarioTipo tipo : values()) {
            if (value == tipo.ordinal()) {
                return tipo;
            }
        }
        return null;
    }

    /**
     * True for ADMINISTRADOR through COLABORADOR; false for SEM_ACESSO and CONVIDADO.
     */
    public boolean podePostar() {
        return ordinal() > SEM_ACESSO.ordinal() && ordinal() < CONVIDADO.ordinal();
    }

    /**
     * True only for ADMINISTRADOR, COORDENADOR and PROFESSOR.
     */
    public boolean isProfessorOrSuperior() {
        return ordinal() > SEM_ACESSO.ordinal() && ordinal() < COLABORADOR.ordinal();
    }

    /**
     * Any role passes when parent is SEM_ACESSO or CONVIDADO. Otherwise the role needs an ordinal
     * no higher than the parent's, so PROFESSOR under COORDENADOR fails and SEM_ACESSO always
     * fails.
     */
    public boolean podeSelecionar(GrupoUsuarioTipo parent) {
        return parent == SEM_ACESSO ||
                parent == CONVIDADO ||
                (this != SEM_ACESSO && ordinal() <= parent.ordinal());
    }
}
