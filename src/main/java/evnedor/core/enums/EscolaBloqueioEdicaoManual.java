/*
 * Manual-edit locks as bit flags combined into one int.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum EscolaBloqueioEdicaoManual implements IntEnumValue {
    INCLUSAO_TURMAS(1),
    ALTERAR_ENTURMACAO(2);

    private final int value;

    EscolaBloqueioEdicaoManual(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * True when this flag's bit is set. For example, mask 3 matches both constants and mask 1
     * matches only INCLUSAO_TURMAS.
     */
    public boolean match(int value) {
        return ((value & this.value) != 0);
    }
}
