/*
 * Classifies invoice statuses through two flags, paid and refunded, and decodes them from an
 * ordinal or from case-insensitive text.
 */
package evnedor.core.enums;

public enum IuguFaturaStatus {
    /**
     * Only PAID, PARTIALLY_PAID and IN_PROTEST count as paid, and only REFUNDED and CHARGEBACK as
     * refunded; no constant sets both flags.
     */
    UNKNOWN(false, false),
    PENDING(false, false),
    PAID(true, false),
    CANCELED(false, false),
    DRAFT(false, false),
    PARTIALLY_PAID(true, false),
    REFUNDED(false, true),
    EXPIRED(false, false),
    IN_PROTEST(true, false),
    CHARGEBACK(false, true),
    IN_ANALYSIS(false, false);

    private final boolean paid;
    private final boolean refunded;

    IuguFaturaStatus(boolean paid, boolean refunded) {
        this.paid = paid;
        this.refunded = refunded;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isRefunded() {
        return refunded;
    }

    public static IuguFaturaStatus get(int status) {
        for (IuguFaturaStatus itemStatus : values()) {
            if (status == itemStatus.ordinal()) {
                return itemStatus;
            }
        }
        return UNKNOWN;
    }

    /**
     * Null returns null; otherwise the text is upper-cased before valueOf, so "partially_paid"
     * maps to PARTIALLY_PAID, while an unknown word is caught and gives UNKNOWN.
     */
    public static IuguFaturaStatus get(String status) {
        if (status == null) {
            return null;
        } else {
            try {
                return valueOf(status.toUpperCase());
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }
}
