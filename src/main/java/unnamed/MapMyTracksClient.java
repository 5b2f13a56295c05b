/*
 * Builds request parameter maps for starting, updating, stopping and uploading tracked activities
 * on a remote tracking API, and hands them to an HttpTransport. The base URL comes from
 * preferences and falls back to a default when it has no http or https scheme. Point and sensor
 * series are thinned to at most fifty samples and serialised as space-separated text. Start,
 * update and stop always post from the worker executor; upload posts inline only for a client
 * built with a caller-supplied delivery.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashMap;
import java.util.List;

public class MapMyTracksClient {

    /**
     * Sample cap for the builders: step = n/50+1. For example, n=120 gives step 3 and 40 samples,
     * and n=50 gives step 2 and 25 samples.
     */
    private static final int POINT_LIMIT = 50;
    private static final String DEFAULT_URL = "https://www.mapmytracks.com/api/";

    public final HttpTransport client;
    public final String baseUrl;
    /**
     * True only for the Delivery constructor, where it makes uploadActivity send on the calling
     * thread.
     */
    public final boolean local;

    // Requests are sent on the worker executor
    public MapMyTracksClient(Handler handler) {
        local = false;
        // The transport's delivery is created from the given handler.
        client = new HttpTransport(HttpTransport.createDelivery(handler));
        baseUrl = resolveBaseUrl();
    }

    // Uploads are sent on the calling thread
    public MapMyTracksClient(HttpTransport.Delivery delivery) {
        local = true;
        client = new HttpTransport(delivery);
        baseUrl = resolveBaseUrl();
    }

    public static String resolveBaseUrl() {
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
        String url = prefs.getString("mapmytracks_url", DEFAULT_URL);
        // A stored value without an http or https prefix is replaced and written back to
        // preferences, so the correction persists.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = DEFAULT_URL;
            prefs.edit().putString("mapmytracks_url", DEFAULT_URL).apply();
        }
        return url;
    }

    public void cancelRequests() {
        client.cancel();
    }

    /**
     * The four post methods send identically; the request kind travels only in the params' request
     * entry. Each body is encoded as ISO-8859-1.
     */
    public final void postStartActivity(String apiKey, String secret, HashMap<String, String> params) {
        client.send(baseUrl, apiKey, secret, null, params, "ISO-8859-1");
    }

    public final void postStopActivity(String apiKey, String secret, HashMap<String, String> params) {
        client.send(baseUrl, apiKey, secret, null, params, "ISO-8859-1");
    }

    public final void postUpdateActivity(String apiKey, String secret, HashMap<String, String> params) {
        client.send(baseUrl, apiKey, secret, null, params, "ISO-8859-1");
    }

    public final void postUploadActivity(String apiKey, String secret, HashMap<String, String> params) {
        client.send(baseUrl, apiKey, secret, null, params, "ISO-8859-1");
    }

    public final String buildPointsParam(List<TrackPoint> points) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list yields an empty string. Each sample is appended as "lat lon alt
        // seconds " with a trailing space, where the time in milliseconds is divided by 1000.
        int n = points == null ? 0 : points.size();
        if (n > 0) {
            int step = (n / POINT_LIMIT) + 1;
            for (int i = 0; i < n; i += step) {
                TrackPoint p = points.get(i);
                sb.append(p.latitude).append(" ").append(p.longitude).append(" ").append(p.altitude).append(" ").append(p.time / 1000L).append(" ");
            }
        }
        return sb.toString();
    }

    public final String buildSeriesParam(List<SeriesPoint> series) {
        StringBuilder sb = new StringBuilder();
        // There is no null check here; callers pass only lists they have already checked for null.
        int n = series.size();
        if (n > 0) {
            int step = (n / POINT_LIMIT) + 1;
            for (int i = 0; i < n; i += step) {
                SeriesPoint sp = series.get(i);
                sb.append(sp.value).append(" ").append(sp.time / 1000L).append(" ");
            }
        }
        return sb.toString();
    }

    public String startActivity(String apiKey, String secret, String title, String privacy, String tags, String type, List<TrackPoint> points, List<SeriesPoint> hr, List<SeriesPoint> cad, String source, String version) {
        HashMap<String, String> params = new HashMap<>();
        params.put("request", "start_activity");
        // A null or empty title is sent as NONE and an empty type as miscellaneous; tags are
        // included only when non-empty.
        params.put("title", (title == null || title.isEmpty()) ? "NONE" : title);
        params.put("privacy", privacy);
        params.put("activity", (type == null || type.isEmpty()) ? "miscellaneous" : type);
        String pointsParam = buildPointsParam(points);
        params.put("points", pointsParam);
        params.put("source", source);
        if (tags != null && !tags.isEmpty()) {
            params.put("tags", tags);
        }
        params.put("version", version);
        if (hr != null) {
            params.put("hr", buildSeriesParam(hr));
        }
        if (cad != null) {
            params.put("cad", buildSeriesParam(cad));
        }
        // The params map is complete before the task is queued and is not touched afterwards; the
        // points string is returned at once while the post runs later.
        Aplicacion.instance.getWorkerExecutor().execute(() -> postStartActivity(apiKey, secret, params));
        return pointsParam;
    }

    public void stopActivity(String apiKey, String secret, String activityId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("request", "stop_activity");
        params.put("activity_id", activityId);
        Aplicacion.instance.getWorkerExecutor().execute(() -> postStopActivity(apiKey, secret, params));
    }

    public String updateActivity(String apiKey, String secret, String activityId, List<TrackPoint> points, List<SeriesPoint> hr, List<SeriesPoint> cad) {
        HashMap<String, String> params = new HashMap<>();
        params.put("request", "update_activity");
        params.put("activity_id", activityId);
        String pointsParam = buildPointsParam(points);
        params.put("points", pointsParam);
        if (hr != null) {
            params.put("hr", buildSeriesParam(hr));
        }
        if (cad != null) {
            params.put("cad", buildSeriesParam(cad));
        }
        // Returns the same points string that is queued for sending.
        Aplicacion.instance.getWorkerExecutor().execute(() -> postUpdateActivity(apiKey, secret, params));
        return pointsParam;
    }

    public void uploadActivity(String apiKey, String secret, String gpx, String status, String type, String description) {
        HashMap<String, String> params = new HashMap<>();
        params.put("request", "upload_activity");
        params.put("gpx_file", gpx);
        params.put("description", description);
        params.put("status", status);
        params.put("activity", (type == null || type.length() == 0) ? "miscellaneous" : type);
        // Inline sending applies only to uploads; the other requests always go through the worker
        // executor.
        if (local) {
            client.send(baseUrl, apiKey, secret, null, params, "ISO-8859-1");
        } else {
            Aplicacion.instance.getWorkerExecutor().execute(() -> postUploadActivity(apiKey, secret, params));
        }
    }
}
