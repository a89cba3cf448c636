/*
 * Virtual-account status stages keyed by ordinal; get turns a stored integer back into a stage and
 * returns null outside 0 to 5.
 */
package evnedor.core.enums;

public enum ContaVirtualStatus {
    NAO,
    ANALISANDO_DADOS_ESCOLA,
    DADOS_ESCOLA_VERIFICADO,
    ANALISANDO_CONTA_BANCARIA,
    SIM,
    HOMOLOGACAO;

    public static ContaVirtualStatus get(int value) {
        for (ContaVirtualStatus cvt : ContaVirtualStatus.values())
            if (value == cvt.ordinal()) return cvt;
        return null;
    }
}
