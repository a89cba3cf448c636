/*
 * Receivable statuses, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum StatusContaReceber
{
    EM_ABERTO,
    PAGO,
    ABATIDO,
    BAIXADO,
    CANCELADO;

    /**
     * Returns null for values outside 0 to 4.
     */
    public static StatusContaReceber get(int value)
    {
        for(StatusContaReceber status : values())
        {
            if(value == status.ordinal())
            {
                return status;
            }
        }

        return null;
    }
}
