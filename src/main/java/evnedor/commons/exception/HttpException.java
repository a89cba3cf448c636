package evnedor.commons.exception;

/**
 * Resposta HTTP com status de erro: a mensagem é o texto da resposta.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = -3270938734658290437L;

	public HttpException(int statusCode, String responseMessage) {
		super(responseMessage);
	}
}
