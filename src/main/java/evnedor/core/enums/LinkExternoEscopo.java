/*
 * Scopes are bit flags 1 and 2, tested against a combined int mask by match.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum LinkExternoEscopo implements IntEnumValue {
    RESPONSAVEIS(1),
    COLABORADORES(2);

    private final int value;

    LinkExternoEscopo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * ANDs the mask with this flag: mask 3 matches both scopes, and 0 matches none.
     */
    public boolean match(int value) {
        return (value & this.value) > 0;
    }
}
