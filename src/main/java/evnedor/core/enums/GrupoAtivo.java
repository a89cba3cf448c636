/*
 * Group activation states with explicit codes 1, 0 and -1 instead of ordinals. get matches on
 * those codes, so -1 gives DESATIVADO_AUTOMATICAMENTE and 2 gives null.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum GrupoAtivo implements IntEnumValue {
    ATIVADO(1),
    DESATIVADO_MANUALMENTE(0),
    DESATIVADO_AUTOMATICAMENTE(-1);

    private final int value;

    GrupoAtivo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GrupoAtivo get(int value) {
        for (GrupoAtivo ga : values()) {
            if (ga.value == value) return ga;
        }
        return null;
    }
}
