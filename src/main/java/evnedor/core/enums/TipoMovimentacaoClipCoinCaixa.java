/*
 * ClipCoin cash movement types resolved by ordinal, split into inflow or outflow by isEntrada.
 */
package evnedor.core.enums;

public enum TipoMovimentacaoClipCoinCaixa
{
    // NÃO ALTERAR A SEGUINTE ORDEM (get usa o ordinal)

    ENTRADA,
    ENTRADA_CLIPPAG,
    SAIDA,
    ENTRADA_ESTORNO;

    public static TipoMovimentacaoClipCoinCaixa get(int value)
    {
        for(TipoMovimentacaoClipCoinCaixa tipo : values())
        {
            if(value == tipo.ordinal())
            {
                return tipo;
            }
        }

        return null;
    }

    /**
     * ENTRADA, ENTRADA_CLIPPAG and ENTRADA_ESTORNO are inflows; SAIDA and any constant without a
     * case here give false.
     */
    public boolean isEntrada()
    {
        switch(this)
        {
            case ENTRADA:
            case ENTRADA_CLIPPAG:
            case ENTRADA_ESTORNO:
                return true;
            case SAIDA:
            default:
                return false;
        }
    }

    /**
     * Always the negation, so every type is exactly one of inflow or outflow.
     */
    public boolean isSaida()
    {
        return !isEntrada();
    }
}
