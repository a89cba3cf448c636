/*
 * Actions recorded in a billing log, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum TipoAcaoLogCobranca
{
    RECEBEU,
    VISUALIZOU,
    GEROU_BOLETO,
    GEROU_CARTAO,
    GEROU_NOTIFICACAO,
    ERRO_GATEWAY;

    /**
     * Returns null for values outside 0 to 5.
     */
    public static TipoAcaoLogCobranca get(int value)
    {
        for(TipoAcaoLogCobranca acao : values())
        {
            if(value == acao.ordinal())
            {
                return acao;
            }
        }

        return null;
    }
}
