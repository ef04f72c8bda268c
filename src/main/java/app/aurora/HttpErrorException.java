/*
 * IOException that keeps an HTTP status code and response body, with a message such as "HTTP 404".
 */
package app.aurora;

import java.io.IOException;

public final class HttpErrorException extends IOException {
    public final int statusCode;
    public final String body;

    public HttpErrorException(int statusCode, String body) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
        this.body = body;
    }
}
