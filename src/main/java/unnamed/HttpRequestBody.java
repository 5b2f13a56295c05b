package unnamed;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A request body of the app's client, sent as the given content.
 */
public class HttpRequestBody {
    public final RequestBody body;

    public HttpRequestBody(RequestBody body) {
        this.body = body;
    }

    /** The file's bytes, sent with the given content type. */
    public static HttpRequestBody create(File file, MediaType contentType) {
        return new HttpRequestBody(RequestBody.create(file, contentType));
    }
}
