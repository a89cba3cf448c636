/*
 * Holds fixed per-contract settings for a remote API: a base address, three account ids, a boleto
 * registration time and invoice expiry minutes, all set once through the constructor; get resolves
 * a constant from its ordinal.
 */
package evnedor.core.enums;

import evnedor.commons.utils.NumberUtils;

import java.math.BigDecimal;

public enum IuguContratoTipo {
    /**
     * The first constant is the only one with a non-zero registration time (5 * 60 * 1000 =
     * 300000) and expiry (5 minutes); the other two share one base address.
     */
    IUGU("https://api.iugu.com/v1/", 1, 4, 7, 5 * 60 * 1000, 5),
    SICREDI_EVNEDOR("https://api.clippag.com.br/v1/", 0, 168, 0, 0, 0),
    SICREDI_CLIENTES("https://api.clippag.com.br/v1/", 233, 494, 234, 0, 0);

    private final String url;
    private final long contaMestre;
    private final long contaClipCoin;
    private final long contaComissao;
    private final long tempoRegistroBoleto;
    private final int minutosExpiracaoFatura;

    IuguContratoTipo(String url,
                     long contaMestre,
                     long contaClipCoin,
                     long contaComissao,
                     long tempoRegistroBoleto,
                     int minutosExpiracaoFatura) {
        this.url = url;
        this.contaMestre = contaMestre;
        this.contaClipCoin = contaClipCoin;
        this.contaComissao = contaComissao;
        this.tempoRegistroBoleto = tempoRegistroBoleto;
        this.minutosExpiracaoFatura = minutosExpiracaoFatura;
    }

    public String getUrl() {
        return url;
    }

    public long getContaMestre() {
        return contaMestre;
    }

    public long getContaClipCoin() {
        return contaClipCoin;
    }

    public long getContaComissao() {
        return contaComissao;
    }

    public long getTempoRegistroBoleto() {
        return tempoRegistroBoleto;
    }

    public int getMinutosExpiracaoFatura() {
        return minutosExpiracaoFatura;
    }

    /**
     * Reads no field of the constant, so all three give the same answer: the commission must pass
     * NumberUtils.greaterEquals against the boleto fee and NumberUtils.lessThan against 10.
     */
    public boolean isComissaoValida(BigDecimal comissao, BigDecimal tarifaBoleto) {
        return NumberUtils.greaterEquals(comissao, tarifaBoleto) &&
               NumberUtils.lessThan(comissao, 10);
    }

    /**
     * Bounds-checks before indexing values(), returning null for anything outside 0 to 2 instead
     * of throwing.
     */
    public static IuguContratoTipo get(int value) {
        if (value >= 0 && value < values().length) {
            return IuguContratoTipo.values()[value];
        } else {
            return null;
        }
    }
}
