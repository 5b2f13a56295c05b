package unnamed;

import okhttp3.MediaType;

/**
 * Parses a MIME type such as "application/gpx+xml"; null when the text is not one.
 */
public abstract class ContentType {
    public static MediaType parse(String mimeType) {
        return MediaType.parse(mimeType);
    }
}
