/*
 * Financial status values that can be read either by name or by ordinal.
 */
package evnedor.core.enums;

public enum EscolaFinanceiroStatus {
    OK,
    ALERTA,
    INCOMPLETO,
    INADIMPLENTE,
    DESATIVADO;

    /**
     * Uses an exact, case-sensitive name match. A null or unknown name falls back to OK, not null.
     */
    public static EscolaFinanceiroStatus get(String value) {
        for (EscolaFinanceiroStatus ef : values()) {
            if (ef.name().equals(value)) return ef;
        }
        return OK;
    }

    /**
     * Unlike the name lookup, an unknown ordinal yields null.
     */
    public static EscolaFinanceiroStatus get(int value) {
        for (EscolaFinanceiroStatus fs : values()) {
            if (fs.ordinal() == value) return fs;
        }
        return null;
    }
}
