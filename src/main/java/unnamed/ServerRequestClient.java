package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the track sharing server, sent as form POSTs one at a time on their own thread. The
 * answer goes to the handler as a message whose data holds it under "RESPONSE" (null when the
 * request failed), unless cancel was called meanwhile. The server address is the
 * "service_url_om_server" setting (ServiceUrls), or the default below.
 */
public class ServerRequestClient {
    public static final String DEFAULT_URL = "https://oruxmaps.example/tracks/api.php";

    private final Handler handler;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean cancelled;

    public ServerRequestClient(Handler handler) {
        this.handler = handler;
    }

    /** Asks the server to remove the track with this server id from the account. */
    public void requestDelete(String login, String password, String trackId, String language) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("op", "delete");
        p.put("login", login);
        p.put("password", password);
        p.put("id", trackId);
        p.put("lang", language);
        post(p);
    }

    /**
     * Sends a track (its GPX text) to the account with its name, description and difficulty, and
     * waits for the answer (UploadResponseParser reads it; null when the request failed).
     */
    public static String requestUpload(String login, String password, String name, String description, int difficulty, String gpx, String language) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("op", "upload");
        p.put("login", login);
        p.put("password", password);
        p.put("name", name);
        p.put("descr", description);
        p.put("diff", String.valueOf(difficulty));
        p.put("lang", language);
        p.put("gpx", gpx);
        return request(serverUrl(), p);
    }

    /** The answer of a request still running is dropped. */
    public void cancel() {
        cancelled = true;
    }

    public static String serverUrl() {
        return ServiceUrls.get("om_server", DEFAULT_URL);
    }

    private void post(Map<String, String> params) {
        cancelled = false;
        executor.execute(() -> {
            String answer = null;
            try {
                answer = request(serverUrl(), params);
            } catch (IOException | RuntimeException ignored) {
            }
            if (cancelled) return;
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("RESPONSE", answer);
            msg.setData(b);
            handler.sendMessage(msg);
        });
    }

    static String request(String address, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() / 100 != 2) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                return bo.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }
}
