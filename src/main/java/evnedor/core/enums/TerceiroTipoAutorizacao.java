/*
 * Authorization modes for a third party, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum TerceiroTipoAutorizacao
{
    AUTORIZACAO_PERMANENTE,
    AUTORIZADO_PARA_HOJE,
    DESATIVADO;

    /**
     * Returns null for values outside 0 to 2.
     */
    public static TerceiroTipoAutorizacao get(int value)
    {
        for(TerceiroTipoAutorizacao iTerceiroTipoAutorizacao : TerceiroTipoAutorizacao.values())
        {
            if(value == iTerceiroTipoAutorizacao.ordinal())
            {
                return iTerceiroTipoAutorizacao;
            }
        }

        return null;
    }

}
