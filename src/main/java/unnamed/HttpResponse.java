package unnamed;

import java.io.Closeable;

import okhttp3.Response;

/**
 * The answer to an {@link HttpRequest}. Closing it releases the connection.
 */
public class HttpResponse implements Closeable {
    public final Response response;
    private ResponseBody body;

    public HttpResponse(Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public int code() {
        return response.code();
    }

    public HttpRequest request() {
        return new HttpRequest(response.request());
    }

    /** Null when the response has no body. */
    public ResponseBody body() {
        if (body == null && response.body() != null)
            body = new ResponseBody(response.body());
        return body;
    }

    @Override
    public void close() {
        response.close();
    }
}
