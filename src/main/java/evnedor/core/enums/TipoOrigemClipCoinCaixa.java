package evnedor.core.enums;

public enum TipoOrigemClipCoinCaixa
{
    // NÃO ALTERAR A SEGUINTE ORDEM (get usa o ordinal)

    CAIXA,
    ASSINATURA_DIGITAL,
    MAPA_HUMOR;

    /**
     * Ordinal lookup: 0..2 resolve, anything else gives null. Only append new origins.
     */
    public static TipoOrigemClipCoinCaixa get(int value)
    {
        for(TipoOrigemClipCoinCaixa tipo : values())
        {
            if(value == tipo.ordinal())
            {
                return tipo;
            }
        }

        return null;
    }
}
