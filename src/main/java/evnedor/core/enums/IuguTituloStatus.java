/*
 * Pairs each title status with the API's lower-case status text; upper-cased, each of these texts
 * equals an IuguFaturaStatus constant name.
 */
package evnedor.core.enums;

public enum IuguTituloStatus {
    PENDENTE("pending"),
    PARCIALMENTE_PAGO("partially_paid"),
    PAGO("paid"),
    CANCELADO("canceled");

    private final String statusIugu;

    IuguTituloStatus(String statusIugu) {
        this.statusIugu = statusIugu;
    }

    public static IuguTituloStatus get(int value) {
        for (IuguTituloStatus status : values()) {
            if (value == status.ordinal()) {
                return status;
            }
        }
        return null;
    }

    /**
     * Partial payment counts as paid here, so both PARCIALMENTE_PAGO and PAGO return true.
     */
    public boolean isPago() {
        return this == PAGO || this == PARCIALMENTE_PAGO;
    }

    public String getStatusIugu() {
        return statusIugu;
    }
}
