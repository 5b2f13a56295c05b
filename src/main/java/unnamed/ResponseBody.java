package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an {@link HttpResponse}; it can be read once.
 */
public class ResponseBody implements Closeable {
    public final okhttp3.ResponseBody body;

    public ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    /** Null when the server sent no Content-Type. */
    public MediaType contentType() {
        okhttp3.MediaType t = body.contentType();
        return t == null ? null : new MediaType(t);
    }

    public InputStream byteStream() {
        return body.byteStream();
    }

    public String string() throws IOException {
        return body.string();
    }

    @Override
    public void close() {
        body.close();
    }
}
