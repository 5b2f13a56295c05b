/*
 * Sends one HTTP request per call to an OpenStreetMap API and returns its status and body text.
 * The constructor fixes the base address once, with a trailing slash. Each request joins that base
 * to a relative path, sets timeouts and headers, and writes an optional XML body. It then reads
 * the reply from the normal or error stream, depending on the status code. The connection is
 * closed before returning.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP access to an OpenStreetMap API (version 0.6) with an OAuth 2 token. The address goes
 * through ServiceUrls ("osm_api"): its setting, when set, replaces the one the caller gives.
 */
public class ApiConnection {
    /** The answer to a request: HTTP status and body text. */
    public static class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private final String apiUrl;
    private final String userAgent;
    private final String token;

    public ApiConnection(String apiUrl, String userAgent, String token) {
        String url = ServiceUrls.get("osm_api", apiUrl);
        // The slash lets callers pass bare relative paths: a base ending in api/0.6 and path
        // changesets give api/0.6/changesets.
        this.apiUrl = url.endsWith("/") ? url : url + "/";
        this.userAgent = userAgent;
        this.token = token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /** Sends one request; body may be null. Network failures throw IOException. */
    public Response request(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(apiUrl + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", userAgent);
            // Without a token the request is sent with no Authorization header.
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For statuses of 400 and above, getInputStream throws, so the body is read from the
            // error stream. That stream can be null, which leaves the text empty.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) > 0) buffer.write(chunk, 0, n);
                    // The text is decoded only after all chunks are buffered, so a UTF-8 character
                    // split across two reads stays intact.
                    text = buffer.toString("UTF-8");
                }
            }
            return new Response(code, text);
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            c.disconnect();
        }
    }
}
