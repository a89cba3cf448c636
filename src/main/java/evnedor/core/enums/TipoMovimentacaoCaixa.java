/*
 * Cash movement types, each flagged as inflow or outflow; get maps a stored integer by ordinal, so
 * constants keep their order and additions go at the end.
 */
package evnedor.core.enums;

public enum TipoMovimentacaoCaixa
{
    //NÃO ALTERAR A SEGUINTE ORDEM (get usa o ordinal) - NOVOS ITENS SEMPRE NO FINAL

    ENTRADA(true),
    ENTRADA_CARTAO(true),
    SAIDA(false),
    SAIDA_TRANSFERENCIA(false),
    SAIDA_CHARGEBACK(false),
    TRANSFERENCIA(false),
    SAIDA_CARTAO(false),
    ESTORNO_TRANSFERENCIA(true),
    ESTORNO_SAIDA_TRANSFERENCIA(true),
    SAIDA_AJUSTE(false),
    ENTRADA_AJUSTE(true),
    ENTRADA_TRANSFERENCIA_ENTRE_CONTAS(true),
    SAIDA_TRANSFERENCIA_ENTRE_CONTAS(false),
    ENTRADA_SPLIT(true),
    SAIDA_SPLIT(false),
    CHARGEBACK_ENTRADA_SPLIT(true),
    CHARGEBACK_SAIDA_SPLIT(false),
    SAIDA_TRANSFERENCIA_CLIP_COIN(false);

    /**
     * Fixed per constant rather than derived from the name: ESTORNO_SAIDA_TRANSFERENCIA and
     * CHARGEBACK_ENTRADA_SPLIT are inflows, SAIDA_CHARGEBACK is an outflow.
     */
    private final boolean entrada;

    TipoMovimentacaoCaixa(boolean entrada)
    {
        this.entrada = entrada;
    }

    public boolean isEntrada()
    {
        return entrada;
    }

    /**
     * Returns null for values outside 0 to 17.
     */
    public static TipoMovimentacaoCaixa get(int value)
    {
        for(TipoMovimentacaoCaixa tipo : values())
        {
            if(value == tipo.ordinal())
            {
                return tipo;
            }
        }

        return null;
    }
}
