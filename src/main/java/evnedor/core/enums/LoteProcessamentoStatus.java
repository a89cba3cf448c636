/*
 * Batch-level processing state with three constants, resolved from an ordinal or from text and
 * defaulting to INDEFINIDO.
 */
package evnedor.core.enums;

import evnedor.commons.utils.StringUtils;

public enum LoteProcessamentoStatus {
    INDEFINIDO,
    PROCESSADO,
    CANCELADO;

    public static LoteProcessamentoStatus get(int status) {
        for (LoteProcessamentoStatus itemStatus : values()) {
            if (status == itemStatus.ordinal()) {
                return itemStatus;
            }
        }
        return INDEFINIDO;
    }

    /**
     * Blank text, or text that StringUtils.equalsSomeIgnoreCase matches with no constant name,
     * falls through to INDEFINIDO, as get(int) does for negatives and values of 3 or more.
     */
    public static LoteProcessamentoStatus get(String status) {
        if (StringUtils.isNotBlank(status)) {
            for (LoteProcessamentoStatus itemStatus : values()) {
                if (StringUtils.equalsSomeIgnoreCase(status, itemStatus.name())) {
                    return itemStatus;
                }
            }
        }
        return INDEFINIDO;
    }
}
