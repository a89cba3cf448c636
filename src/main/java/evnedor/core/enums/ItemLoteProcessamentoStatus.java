/*
 * Represents a batch item's processing state as eight ordered constants, with lookups from an int
 * or from text that fall back to INDEFINIDO.
 */
package evnedor.core.enums;

import evnedor.commons.utils.StringUtils;

public enum ItemLoteProcessamentoStatus {
    INDEFINIDO,
    PROCESSANDO,
    IGNORADO,
    PROCESSADO,
    CANCELADO,
    REPETIDO,
    EXCLUIDO,
    RETORNADO;

    /**
     * Compares against each ordinal, so reordering constants remaps stored numbers; for example 3
     * gives PROCESSADO, and 8 or -1 gives INDEFINIDO.
     */
    public static ItemLoteProcessamentoStatus get(int status) {
        for (ItemLoteProcessamentoStatus itemStatus : values()) {
            if (status == itemStatus.ordinal()) {
                return itemStatus;
            }
        }
        return INDEFINIDO;
    }

    /**
     * Blank input, or text that StringUtils.equalsSomeIgnoreCase matches with no constant name,
     * gives INDEFINIDO.
     */
    public static ItemLoteProcessamentoStatus get(String status) {
        if (StringUtils.isNotBlank(status)) {
            for (ItemLoteProcessamentoStatus itemStatus : values()) {
                if (StringUtils.equalsSomeIgnoreCase(status, itemStatus.name())) {
                    return itemStatus;
                }
            }
        }
        return INDEFINIDO;
    }
}
