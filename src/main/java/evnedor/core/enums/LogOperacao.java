/*
 * Four log operation kinds; get maps an ordinal back, or returns null when out of range.
 */
package evnedor.core.enums;

public enum LogOperacao {
    CRIAR,
    RENOVAR,
    EXCLUIR,
    ALTERAR;

    public static LogOperacao get(int value) {
        for (LogOperacao operacao : values()) {
            if (value == operacao.ordinal()) {
                return operacao;
            }
        }
        return null;
    }
}
