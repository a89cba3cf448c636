/*
 * Period kinds as bit flags 1, 2 and 4, so one int can hold any combination of them.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum LinkExternoPeriodoTipo implements IntEnumValue {
    NORMAL(1),
    CAPTACAO(2),
    COMUNICACAO_INTERNA(4);

    private final int value;

    LinkExternoPeriodoTipo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * For example mask 5 matches NORMAL and COMUNICACAO_INTERNA but not CAPTACAO.
     */
    public boolean match(int value) {
        return (value & this.value) > 0;
    }
}
