/*
 * Options for adjusting a due date around business days, resolved by ordinal.
 */
package evnedor.core.enums;

public enum TipoTratamentoDiasUteis
{
    NAO,
    ANTECIPAR_VENCIMENTO,
    POSTERGAR_VENCIMENTO;

    /**
     * Returns null outside 0 to 2.
     */
    public static TipoTratamentoDiasUteis get(int value)
    {
        for(TipoTratamentoDiasUteis tipo : values())
        {
            if(value == tipo.ordinal())
            {
                return tipo;
            }
        }

        return null;
    }
}
