/*
 * Which fees a notification covers, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum TipoEscopoNotificacao
{
    TODAS,
    TAXAS_OBRIGATORIAS,
    TAXAS_OPCIONAIS;

    /**
     * Returns null outside 0 to 2.
     */
    public static TipoEscopoNotificacao get(int value)
    {
        for(TipoEscopoNotificacao escopo : values())
        {
            if(value == escopo.ordinal())
            {
                return escopo;
            }
        }

        return null;
    }
}
