package evnedor.android.data;

/**
 * Situação de um registro de frequência da catraca. Gravado na coluna Status pelo ordinal():
 * A_ENVIAR = 0, ENVIADO = 1.
 */
public enum RegistroStatus {
    A_ENVIAR,
    ENVIADO
}
