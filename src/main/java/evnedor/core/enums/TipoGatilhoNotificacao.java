/*
 * Day-based triggers for a notification, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum TipoGatilhoNotificacao
{
    X_DIAS_ANTES_VENCIMENTO,
    X_DIAS_APOS_RECEBIMENTO_COMPUTADO,
    X_DIAS_INADIMPLENTE;

    /**
     * Returns null for values outside 0 to 2.
     */
    public static TipoGatilhoNotificacao get(int value)
    {
        for(TipoGatilhoNotificacao tipoNotificacao : values())
        {
            if(value == tipoNotificacao.ordinal())
            {
                return tipoNotificacao;
            }
        }

        return null;
    }
}
