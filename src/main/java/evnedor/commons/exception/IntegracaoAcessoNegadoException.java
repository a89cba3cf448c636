/*
 * A narrower IntegracaoException that only forwards its message, so callers can catch it
 * separately.
 */
package evnedor.commons.exception;

public class IntegracaoAcessoNegadoException extends IntegracaoException {

    private static final long serialVersionUID = 410423239369664884L;

    public IntegracaoAcessoNegadoException(String message) {
        super(message);
    }
}
