/*
 * Transfer states, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum StatusTransferido
{
    NAO_TRANSFERIDO,
    TRANSFERIDO,
    TRANSFERIDO_CHARGEBACK;

    /**
     * Any out-of-range value falls back to NAO_TRANSFERIDO, so this lookup never returns null.
     */
    public static StatusTransferido get(int value)
    {
        for(StatusTransferido status : values())
        {
            if(value == status.ordinal())
            {
                return status;
            }
        }

        return NAO_TRANSFERIDO;
    }
}
