/*
 * Two poll grouping modes stored by ordinal; get yields null for codes other than 0 and 1.
 */
package evnedor.core.enums;

public enum EnqueteAgrupamento {
    SEM_AGRUPAMENTO,
    ALUNO;

    public static EnqueteAgrupamento get(int value) {
        for (EnqueteAgrupamento ea : EnqueteAgrupamento.values())
            if (value == ea.ordinal()) return ea;
        return null;
    }
}
