/*
 * Third-party permissions as bit flags combinable in one int.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum TerceiroPermissoes implements IntEnumValue
{
    RETIRAR(1),
    ACOMPANHAR(2);

    private int value;

    TerceiroPermissoes(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * True when this permission's bit is set: a mask of 3 matches both.
     */
    public boolean match(int value)
    {
        return (value & this.value) != 0;
    }
}
