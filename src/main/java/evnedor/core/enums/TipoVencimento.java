/*
 * Whether due dates count calendar or business days; resolved by ordinal, with null for anything
 * but 0 or 1.
 */
package evnedor.core.enums;

public enum TipoVencimento
{
    DIAS_REAIS, DIAS_UTEIS;

    public static TipoVencimento get(int value)
    {
        for(TipoVencimento tipo : values())
        {
            if(value == tipo.ordinal())
            {
                return tipo;
            }
        }

        return null;
    }
}
