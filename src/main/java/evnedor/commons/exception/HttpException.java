package evnedor.commons.exception;

/**
 * Resposta HTTP com status de erro: guarda o código e, como mensagem, o texto da resposta.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = -3270938734658290437L;

	private final int statusCode;

	public HttpException(int statusCode, String responseMessage) {
		super(responseMessage);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
