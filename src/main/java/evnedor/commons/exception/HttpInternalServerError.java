/*
 * Signals HTTP 500 Internal Server Error by handing that status code and the message to
 * HttpException.
 */
package evnedor.commons.exception;

import java.net.HttpURLConnection;

public class HttpInternalServerError extends HttpException {

    private static final long serialVersionUID = 4714504468271247788L;

    public HttpInternalServerError(String message) {
        super(HttpURLConnection.HTTP_INTERNAL_ERROR,message);
    }
}
