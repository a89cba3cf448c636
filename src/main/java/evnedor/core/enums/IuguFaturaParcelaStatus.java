/*
 * Tracks an installment's status, decoded from an ordinal or from status text, with UNKNOWN for
 * anything unrecognised.
 */
package evnedor.core.enums;

public enum IuguFaturaParcelaStatus {
    UNKNOWN,
    PENDING,
    DONE,
    CANCELED;

    public boolean isDone() {
        return this == DONE;
    }

    public static IuguFaturaParcelaStatus get(int status) {
        for (IuguFaturaParcelaStatus itemStatus : values()) {
            if (status == itemStatus.ordinal()) {
                return itemStatus;
            }
        }
        return UNKNOWN;
    }

    /**
     * Null yields null, unlike the int lookup; other text is upper-cased for valueOf, so "done"
     * gives DONE and "paid" gives UNKNOWN.
     */
    public static IuguFaturaParcelaStatus get(String status) {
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
