/*
 * Two server capability flags as bits; match tests one bit, so flags 3 matches both DOWNLOAD and
 * STORAGE.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum ExternalServerFlag implements IntEnumValue {
    DOWNLOAD(1),
    STORAGE(2);

    private final int value;

    ExternalServerFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean match(int flags) {
        return (flags & value) != 0;
    }
}
