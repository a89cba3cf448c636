/*
 * Sends status 422 and the message to HttpException; the code is declared locally because
 * HttpURLConnection has no constant for it.
 */
package evnedor.commons.exception;

public class HttpUnprocessableEntityException extends HttpException {

    public static final int HTTP_UNPROCESSABLE_ENTITY_ERROR = 422;
    private static final long serialVersionUID = -1012477715750484210L;

    public HttpUnprocessableEntityException(String message) {

        super(HTTP_UNPROCESSABLE_ENTITY_ERROR,message);

    }
}
