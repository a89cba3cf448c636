/*
 * Two account kinds identified by ordinal; get maps 0 or 1 to a constant and any other value to
 * null.
 */
package evnedor.core.enums;

public enum ContaClickSignTipo {
    PROPOSTAS,
    ASSINATURA_DIGITAL;

    public static ContaClickSignTipo get(int value) {
        for (ContaClickSignTipo status : ContaClickSignTipo.values()) {
            if (status.ordinal() == value) return status;
        }
        return null;
    }
}
