/*
 * Five status values, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum ResponsavelStatus
{
    A_CONFIRMAR,
    CONFIRMADO,
    RECUSADO,
    INATIVO,
    EXCLUIDO;

    /**
     * Values outside 0 to 4 yield null, so callers must handle a missing status.
     */
    public static ResponsavelStatus get(int value)
    {
        for(ResponsavelStatus iResponsavelStatus : values())
        {
            if(value == iResponsavelStatus.ordinal())
            {
                return iResponsavelStatus;
            }
        }

        return null;
    }
}
