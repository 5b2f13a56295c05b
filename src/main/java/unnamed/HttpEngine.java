package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches tiles over HTTP (through the "tile_server_url" setting).
 */
public class HttpEngine {

    /** Makes the engines of tile layers. */
    public static class Factory {
        public Factory() {
        }

        public HttpEngine create() {
            return new HttpEngine();
        }
    }

    /** The bytes at the address; null when the server has nothing there. */
    public byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TileUrlFactory.redirect(url)).openConnection();
        c.setConnectTimeout(StreamUtils.connectTimeout);
        c.setReadTimeout(StreamUtils.readTimeout);
        try {
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return StreamUtils.readStream(in);
            }
        } finally {
            c.disconnect();
        }
    }
}
