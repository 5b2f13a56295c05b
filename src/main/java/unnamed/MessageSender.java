/*
 * Turns each position or status report into an ordered map of form fields and queues it on one
 * worker thread. The requests therefore go out in the order of the calls. The worker POSTs the
 * fields URL-encoded to the address from serverUrl. After every attempt it posts exactly one
 * message to the handler, even when the request fails or the server answers with a status outside
 * 2xx.
 */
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
 * Sends the multitracking messages (a position with its extras, or a status) to the tracking
 * server as a form POST, one at a time on its own thread. The server's answer goes to the handler
 * as a message whose data holds it under "RESPONSE" (null when the request failed). The server
 * address is the "multitrack_server" setting, or the default below.
 */
public class MessageSender {
    public static final String DEFAULT_URL = "https://tracking.example/multitracking4/app/index.php";

    private final Handler handler;
    /**
     * A single thread means a slow server delays the reports that follow rather than letting them
     * run in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MessageSender(Handler handler) {
        this.handler = handler;
    }

    public void send(String id, String key, double lat, double lon, double alt, long time, float speed, String versionName,
                     String trace, boolean pending, double elevation, double slope, int battery, int signal, int heartRate,
                     String appVersion) {
        // LinkedHashMap keeps the fields in insertion order in the request body.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("op", "pos");
        p.put("id", id);
        p.put("key", key);
        p.put("lat", String.valueOf(lat));
        p.put("lon", String.valueOf(lon));
        p.put("alt", String.valueOf(alt));
        p.put("time", String.valueOf(time));
        p.put("speed", String.valueOf(speed));
        p.put("ver", versionName);
        // A null trace leaves the field out; any other null value is dropped later in request.
        if (trace != null) p.put("trace", trace);
        p.put("pending", pending ? "1" : "0");
        p.put("elev", String.valueOf(elevation));
        p.put("slope", String.valueOf(slope));
        p.put("bat", String.valueOf(battery));
        p.put("signal", String.valueOf(signal));
        p.put("hr", String.valueOf(heartRate));
        p.put("app", appVersion);
        post(p);
    }

    public void sendStatus(String id, String key, boolean active, int code, String appVersion) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("op", "status");
        p.put("id", id);
        p.put("key", key);
        p.put("active", active ? "1" : "0");
        p.put("code", String.valueOf(code));
        p.put("app", appVersion);
        post(p);
    }

    private void post(Map<String, String> params) {
        executor.execute(() -> {
            String answer = null;
            try {
                // An IOException and a runtime error alike leave answer null, and the handler
                // still gets its message.
                answer = request(serverUrl(), params);
            } catch (IOException | RuntimeException ignored) {
            }
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("RESPONSE", answer);
            msg.setData(b);
            handler.sendMessage(msg);
        });
    }

    static String serverUrl() {
        String url = PreferenceStore.getPreferences().getString("multitrack_server", "");
        // An empty or missing setting falls back to DEFAULT_URL.
        return url == null || url.isEmpty() ? DEFAULT_URL : url;
    }

    static String request(String address, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are skipped, so e.g. a null versionName sends no ver field at all.
            if (e.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            // URLEncoder writes a space as '+' and each non-ASCII character as UTF-8 percent
            // escapes.
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Connecting may take up to 15 s and each read up to 30 s before an IOException.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps only the status class: 204 gives 2 and its body is read,
            // while 302 or 500 give 3 or 5 and return null.
            if (c.getResponseCode() / 100 != 2) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the early null return and any thrown exception.
            c.disconnect();
        }
    }
}
