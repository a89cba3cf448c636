/*
 * Group kinds stored by ordinal; get returns null for codes outside 0 to 5.
 */
package evnedor.core.enums;

public enum GrupoTipo {
    UNIDADE,
    CURSO,
    TURMA,
    EVENTOS,
    MENSAGENS,
    PERIODO_LETIVO;

    public static GrupoTipo get(int value) {
        for (GrupoTipo gt : values()) {
            if (value == gt.ordinal()) return gt;
        }
        return null;
    }
}
