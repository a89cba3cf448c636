/*
 * Signals HTTP 404 Not Found by passing that status code and the response message to
 * HttpException.
 */
package evnedor.commons.exception;

import java.net.HttpURLConnection;

public class HttpNotFoundException extends HttpException {

	private static final long serialVersionUID = 8758099752837999996L;

	public HttpNotFoundException(String responseMessage) {
		super(HttpURLConnection.HTTP_NOT_FOUND,responseMessage);
	}
}
