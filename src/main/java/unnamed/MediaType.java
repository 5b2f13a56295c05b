/*
 * Wraps an OkHttp media type and passes each call straight to it; for "text/plain; charset=utf-8",
 * type() gives "text" and subtype() gives "plain".
 */
package unnamed;

/**
 * A Content-Type value, split into type and subtype ("application/vnd.google-earth.kmz").
 */
public class MediaType {
    public final okhttp3.MediaType mediaType;

    public MediaType(okhttp3.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String type() {
        return mediaType.type();
    }

    public String subtype() {
        return mediaType.subtype();
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
