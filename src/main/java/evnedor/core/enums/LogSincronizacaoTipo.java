/*
 * Six sync log kinds; get turns a stored ordinal into a constant and returns null for any int
 * outside 0 to 5.
 */
package evnedor.core.enums;

public enum LogSincronizacaoTipo {
    ALUNOS,
    COLABORADORES,
    FOTOS,
    CATRACA,
    FONTE_DE_DADOS,
    CNAB;

    public static LogSincronizacaoTipo get(int value) {
        for (LogSincronizacaoTipo tipo : values()) {
            if (value == tipo.ordinal()) {
                return tipo;
            }
        }
        return null;
    }
}
