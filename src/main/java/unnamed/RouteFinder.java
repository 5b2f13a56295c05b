/*
 * requestRoute builds the request URL from the points and the stored server address, then on a new
 * thread runs it through download and parse. It hands the outcome to the listener: the route with
 * error type 0, or null with type 1 and the exception's message. parse fills a RouteResult with
 * the geometry's points and, for each step of each leg, a Maneuver whose type comes from turnType.
 * The listener is called on that background thread, not on the main thread.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks an online routing service (OSRM protocol: /route/v1/profile/lon,lat;lon,lat) for a route
 * through the given points, on a background thread. The server is the setting
 * "online_routing_url". The answer's steps become maneuvers with turn types 0 (straight), 1-3
 * (slight right, right, sharp right), 4 (u-turn), 5 (left, sharp left), 7 (slight left), 8
 * (arrive), -2 (depart) and 6 with sub types 1-5 for roundabout exits.
 */
public class RouteFinder {

    public static final String DEFAULT_URL = "https://router.project-osrm.org";

    public interface ResultListener {
        void onResult(RouteResult result, int errorType, String errorMessage);
    }

    public static class RouteResult {
        // The route's length in metres.
        public double distance;
        /**
         * The route's "duration" cut to a whole number by the cast, so 125.9 becomes 125; it is 0
         * when the field is missing.
         */
        public long totalTime;
        public List<RoutePoint> points = new ArrayList<>();
        public List<Maneuver> maneuvers = new ArrayList<>();

        public static class RoutePoint {
            public double latitude;
            public double longitude;
            public float elevation;
        }

        public static class Maneuver {
            public int type;
            public int subType;
            public double latitude;
            public double longitude;
            public float elevation;
            public String name;
            public String description;
        }
    }

    public RouteFinder() {
    }

    /**
     * points are map items with latitude and longitude; profile is the service's profile
     * (driving, cycling, foot...); locale is sent for the step texts.
     */
    public void requestRoute(List points, String profile, String locale, ResultListener listener) {
        // Coordinates go longitude first, as the path expects, with six decimals each. Locale.US
        // keeps the separator a dot, so latitude 40.5, longitude -3.7 gives -3.700000,40.500000.
        // Points are joined by semicolons, and an item that is not a GeoPoint throws here, on the
        // caller's thread.
        final StringBuilder coords = new StringBuilder();
        for (Object o : points) {
            GeoPoint p = (GeoPoint) o;
            if (coords.length() > 0) coords.append(';');
            coords.append(String.format(Locale.US, "%.6f,%.6f", p.longitude, p.latitude));
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        final String base = prefs.getString("online_routing_url", DEFAULT_URL);
        // A null profile falls back to driving; the locale is appended as given, without encoding.
        final String url = base + "/route/v1/" + (profile == null ? "driving" : profile) + "/" + coords
                + "?overview=full&geometries=geojson&steps=true" + (locale == null ? "" : "&language=" + locale);
        new Thread(() -> {
            try {
                listener.onResult(parse(download(url)), 0, null);
            } catch (Exception e) {
                listener.onResult(null, 1, e.getMessage());
            }
        }).start();
    }

    public static String download(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // An HTTP code of 400 or more reads the error stream, so the server's JSON error body
        // still reaches parse, which throws with its message. A null stream yields an empty
        // string.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public static RouteResult parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        // The exception text is the answer's message, or its code when there is no message.
        if (!"Ok".equals(root.optString("code"))) {
            throw new Exception(root.optString("message", root.optString("code")));
        }
        // Only the first route is used; an empty routes array throws.
        JSONObject route = root.getJSONArray("routes").getJSONObject(0);
        RouteResult result = new RouteResult();
        result.totalTime = (long) route.optDouble("duration", 0);
        result.distance = route.optDouble("distance", 0);
        JSONArray coords = route.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < coords.length(); i++) {
            JSONArray c = coords.getJSONArray(i);
            RouteResult.RoutePoint rp = new RouteResult.RoutePoint();
            rp.longitude = c.getDouble(0);
            rp.latitude = c.getDouble(1);
            rp.elevation = c.length() > 2 ? (float) c.getDouble(2) : 0f;
            result.points.add(rp);
        }
        JSONArray legs = route.optJSONArray("legs");
        for (int l = 0; legs != null && l < legs.length(); l++) {
            JSONArray steps = legs.getJSONObject(l).optJSONArray("steps");
            for (int s = 0; steps != null && s < steps.length(); s++) {
                JSONObject step = steps.getJSONObject(s);
                JSONObject man = step.getJSONObject("maneuver");
                JSONArray loc = man.getJSONArray("location");
                RouteResult.Maneuver m = new RouteResult.Maneuver();
                m.longitude = loc.getDouble(0);
                m.latitude = loc.getDouble(1);
                m.name = step.optString("name", "");
                String kind = man.optString("type");
                String modifier = man.optString("modifier", "straight");
                m.type = turnType(kind, modifier);
                // Exit numbers are clamped to 1-5: exit 7 gives sub type 5 and exit 0 gives 1.
                // Without an exit the sub type stays 0.
                if (m.type == 6 && man.has("exit")) m.subType = Math.min(5, Math.max(1, man.optInt("exit")));
                // A missing modifier is read as straight, so a bare depart reads "depart
                // straight". A turn with modifier left on a named road reads "turn left (name)".
                m.description = kind + (modifier.isEmpty() ? "" : " " + modifier) + (m.name.isEmpty() ? "" : " (" + m.name + ")");
                result.maneuvers.add(m);
            }
        }
        return result;
    }

    /**
     * The step kind wins over the modifier: depart, arrive, roundabout and rotary are decided
     * first, so a roundabout turning right is still 6. Left and sharp left share 5; straight and
     * unknown modifiers give 0.
     */
    public static int turnType(String kind, String modifier) {
        if ("depart".equals(kind)) return -2;
        if ("arrive".equals(kind)) return 8;
        if ("roundabout".equals(kind) || "rotary".equals(kind)) return 6;
        switch (modifier) {
            case "slight right": return 1;
            case "right": return 2;
            case "sharp right": return 3;
            case "uturn": return 4;
            case "sharp left": return 5;
            case "left": return 5;
            case "slight left": return 7;
            default: return 0;
        }
    }
}
