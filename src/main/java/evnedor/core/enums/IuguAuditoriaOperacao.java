/*
 * Enumerates 23 audit operation kinds for invoice, commission, refund, fee, withdrawal and
 * transfer steps, plus homologation outcomes; get maps a stored ordinal back to a constant.
 */
package evnedor.core.enums;

public enum IuguAuditoriaOperacao {
    FATURA_CRIANDO,
    FATURA_CRIADA,
    FATURA_CANCELANDO,
    FATURA_CANCELADA,
    FATURA_GATILHO_RECEBIDO,
    FATURA_STATUS_ALTERADO,
    COMISSAO_TRANSFERINDO,
    COMISSAO_TRANSFERIDA,
    COMISSAO_REEMBOLSANDO,
    COMISSAO_REEMBOLSADA,
    REEMBOLSO_SOLICITANDO,
    REEMBOLSO_SOLICITADO,
    TARIFA_PROCESSAMENTO_TRANSFERINDO,
    TARIFA_PROCESSAMENTO_TRANSFERIDA,
    SAQUE_PROCESSANDO,
    SAQUE_PROCESSADO,
    TARIFA_SAQUE_TRANSFERINDO,
    TARIFA_SAQUE_TRANSFERIDA,
    ERRO,
    TRANSFERINDO_ENTRE_CONTAS,
    TRANSFERIDO_ENTRE_CONTAS,
    HOMOLOGACAO_SUCESSO,
    HOMOLOGACAO_ERRO;

    /**
     * Returns null, not a default, for an int outside 0 to 22; inserting a constant anywhere but
     * the end shifts every later ordinal.
     */
    public static IuguAuditoriaOperacao get(int status) {
        for (IuguAuditoriaOperacao operacao : values()) {
            if (status == operacao.ordinal()) {
                return operacao;
            }
        }
        return null;
    }
}
