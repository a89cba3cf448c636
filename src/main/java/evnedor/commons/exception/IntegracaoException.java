/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package evnedor.commons.exception;

public class IntegracaoException extends Exception {

    private static final long serialVersionUID = 9192040025232236472L;

    public IntegracaoException(String message) {
        super(message);
    }
}
