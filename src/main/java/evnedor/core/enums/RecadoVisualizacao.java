/*
 * Packs message visibility flags 1 and 2 into an int; new messages start with only SOMENTE_BRASIL
 * set.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum RecadoVisualizacao implements IntEnumValue {
    SOMENTE_USUARIO_MASTER(1),
    SOMENTE_BRASIL(2);

    private final int value;

    RecadoVisualizacao(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static int getVisualizacaoInicial() {
        return SOMENTE_BRASIL.getValue();
    }

    public boolean match(int tipo) {
        return (tipo & value) != 0;
    }

    /**
     * Sets or clears one bit: set(2, SOMENTE_USUARIO_MASTER, true) gives 3, and set(3,
     * SOMENTE_BRASIL, false) gives 1.
     */
    public static int set(int visualizacao, RecadoVisualizacao recadoVisualizacao, boolean value) {
        return value
                ? visualizacao | recadoVisualizacao.getValue()
                : visualizacao & ~recadoVisualizacao.getValue();
    }
}
