/*
 * Represents a withdrawal status, resolved from an ordinal or from text, with UNKNOWN returned for
 * anything that doesn't match.
 */
package evnedor.core.enums;

import evnedor.commons.utils.StringUtils;

public enum IuguSaqueStatus {
    UNKNOWN,
    PENDING,
    ACCEPTED,
    REJECTED,
    NOT_FOUND,
    BACKGROUND_CREATE,
    PROCESSING;

    public static IuguSaqueStatus get(int status) {
        for (IuguSaqueStatus itemStatus : values()) {
            if (status == itemStatus.ordinal()) {
                return itemStatus;
            }
        }
        return UNKNOWN;
    }

    /**
     * Null or blank text skips the scan; otherwise each name is tried with
     * StringUtils.equalsSomeIgnoreCase and the first hit wins.
     */
    public static IuguSaqueStatus get(String status) {
        if (StringUtils.isNotBlank(status)) {
            for (IuguSaqueStatus itemStatus : values()) {
                if (StringUtils.equalsSomeIgnoreCase(status, itemStatus.name())) {
                    return itemStatus;
                }
            }
        }
        return UNKNOWN;
    }
}
