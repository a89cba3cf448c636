/*
 * Two file-system attribute bits; match reports whether this attribute's bit is set in a mask, so
 * 2 matches only DIRECTORY.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum FileSystemAttributes implements IntEnumValue {

    REGULAR(1),
    DIRECTORY(2);

    private int value;

    FileSystemAttributes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean match(int attributes) {
        return ((attributes & value) != 0);
    }
}
