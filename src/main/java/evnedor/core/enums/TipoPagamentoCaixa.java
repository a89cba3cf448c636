/*
 * Partial or full payment, resolved from a stored integer by ordinal; anything but 0 or 1 gives
 * null.
 */
package evnedor.core.enums;

public enum TipoPagamentoCaixa
{
    PARCIAL,
    TOTAL;

    public static TipoPagamentoCaixa get(int value)
    {
        for(TipoPagamentoCaixa tipo : values())
        {
            if(value == tipo.ordinal())
            {
                return tipo;
            }
        }

        return null;
    }
}
