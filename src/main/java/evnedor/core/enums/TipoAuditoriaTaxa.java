/*
 * Audit event kinds for a fee, stored as integers and resolved by ordinal, so appending keeps
 * existing stored numbers valid.
 */
package evnedor.core.enums;

public enum TipoAuditoriaTaxa
{
    INCLUSAO,
    EXCLUSAO,
    EXCLUSAO_POR_SUBSTITUICAO,
    SUBSTITUICAO,
    EDITOU,
    BAIXOU,
    PAGOU,
    PAGOU_DUPLICADO,
    ABATEU,
    PAGOU_A_MAIS,
    GEROU_BOLETO,
    GEROU_CARTAO,
    PAGOU_CARTAO,
    ESTORNOU,
    ESTORNOU_BAIXA,
    SOLICITOU_ESTORNO_CARTAO,
    REEMBOLSOU,
    ERRO_ESTORNO_CARTAO,
    AJUSTE_SISTEMA;

    /**
     * Linear scan over 19 constants: 6 gives PAGOU, and anything outside 0 to 18 gives null.
     */
    public static TipoAuditoriaTaxa get(int value)
    {
        for(TipoAuditoriaTaxa auditoria : values())
        {
            if(value == auditoria.ordinal())
            {
                return auditoria;
            }
        }

        return null;
    }
}
