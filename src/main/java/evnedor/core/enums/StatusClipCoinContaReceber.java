/*
 * Receivable statuses that each map to an IuguTituloStatus; get resolves a stored integer by
 * ordinal, so constants keep their order.
 */
package evnedor.core.enums;

public enum StatusClipCoinContaReceber
{
    //NÃO ALTERAR A SEGUINTE ORDEM (get usa o ordinal) - NOVOS ITENS SEMPRE NO FINAL

    EM_ABERTO(IuguTituloStatus.PENDENTE),

    PAGO(IuguTituloStatus.PAGO),

    ABATIDO(IuguTituloStatus.PARCIALMENTE_PAGO),

    /**
     * EM_ABERTO and BAIXADO both map to PENDENTE, so the title status alone cannot tell them
     * apart.
     */
    BAIXADO(IuguTituloStatus.PENDENTE),

    CANCELADO(IuguTituloStatus.CANCELADO);

    final private IuguTituloStatus tituloStatus;

    StatusClipCoinContaReceber(IuguTituloStatus tituloStatus)
    {
        this.tituloStatus = tituloStatus;
    }

    /**
     * Returns null for values outside 0 to 4.
     */
    public static StatusClipCoinContaReceber get(int value)
    {
        for(StatusClipCoinContaReceber status : values())
        {
            if(value == status.ordinal())
            {
                return status;
            }
        }

        return null;
    }

    public IuguTituloStatus getTituloStatus()
    {
        return tituloStatus;
    }
}
