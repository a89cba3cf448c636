/*
 * Financial modes stored by ordinal; get returns null for codes other than 0, 1 or 2.
 */
package evnedor.core.enums;

public enum Financeiro {
    DESATIVADO,
    PADRAO,
    USUARIO_ESPECIFICO;

    public static Financeiro get(int value) {
        for (Financeiro f : values()) {
            if (value == f.ordinal()) return f;
        }
        return null;
    }
}
