/*
 * Signals HTTP 409 Conflict by passing that status code and the message up to HttpException.
 */
package evnedor.commons.exception;

import java.net.HttpURLConnection;

public class ConflictException extends HttpException {
    private static final long serialVersionUID = 6144413208215474198L;

    public ConflictException(String message) {
        super(HttpURLConnection.HTTP_CONFLICT, message);
    }
}
