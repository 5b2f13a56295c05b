/*
 * IOException carrying an HTTP status code. The constructors chain down to the three-argument one,
 * which appends the code to the message, e.g. "Http request failed, status code: 404".
 */
package unnamed;

import java.io.IOException;

public final class HttpRequestException extends IOException {

    public final int statusCode;

    public HttpRequestException(int statusCode) {
        this("Http request failed", statusCode);
    }

    public HttpRequestException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpRequestException(String message, int statusCode, Throwable cause) {
        super(message + ", status code: " + statusCode, cause);
        this.statusCode = statusCode;
    }
}
