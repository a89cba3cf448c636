/*
 * Five contract-verification proposal states with no fields or lookup methods.
 */
package evnedor.core.enums;

public enum PropostaVerificacaoContratoStatus {
    ASSINATURA_GERADA,
    AGUARDANDO_APROVACAO,
    CANCELADO_USUARIO,
    CANCELADO_EXPIRADO,
    APROVADO
}
