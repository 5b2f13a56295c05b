package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The image factory of the map renderer (decoders of tile images and theme resources) and the
 * stream settings of tile downloads. A platform installs its factory with setFactory.
 */
public abstract class StreamUtils {

    public static int bufferSize = 8192;
    public static int connectTimeout = 15000;
    public static int readTimeout = 15000;
    public static StreamUtils factory;
    public static Platform platform;

    public StreamUtils() {
    }

    public static void setFactory(StreamUtils f) {
        factory = f;
    }

    /** Everything the stream holds (the stream is closed). */
    public static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[Math.max(1024, bufferSize)];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public abstract ImageDecoder2 createStreamDecoder(InputStream in);

    public abstract ImageDecoder2 createSampledDecoder(InputStream in, int sampleSize, int width, int height);

    public abstract ImageDecoder2 createLimitedDecoder(InputStream in, int maxN, int maxX, int maxY) throws IOException;

    public abstract ImageDecoder2 createFileDecoder(String data, String resource, ResourceOpener opener, int maxX, int maxY, int fmt, DecodeListener req) throws IOException;

    public abstract ImageDecoder2 createBlankDecoder(int width, int height, int defaultRgb);

    public abstract FrameProvider createFrameProvider();

    public abstract HeaderParser createHeaderParser();

    /**
     * A decoder of the resource (opened through the opener from the folder "data"), sized to at
     * most maxX x maxY; null when it cannot be opened.
     */
    public ImageDecoder2 decodeFile(String data, String resource, ResourceOpener opener, int maxX, int maxY, int fmt, DecodeListener req) throws IOException {
        InputStream in = opener.openResource(data, resource);
        if (in == null) {
            return null;
        }
        return createSampledDecoder(in, 1, maxX, maxY);
    }
}
