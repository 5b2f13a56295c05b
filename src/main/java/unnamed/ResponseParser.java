package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the multitracking server's answer, a JSON object: "code" (0 when all went well, otherwise
 * the index of the error text) and, on a position or status reply, "trackers", the list of the
 * group's trackers (name, base, type, active, lat, lon, alt, time, speed, dist, ascent, net, bat,
 * msg). data is then that list of TrackSummary.
 */
public class ResponseParser {

    public static class Result {
        public int code;
        public Object data;
    }

    public ResponseParser() {
    }

    /** Null for an empty answer; malformed JSON throws. */
    public Result parse(String response) throws Exception {
        if (response == null || response.trim().isEmpty()) return null;
        JSONObject o = new JSONObject(response);
        Result r = new Result();
        r.code = o.optInt("code", 0);
        JSONArray a = o.optJSONArray("trackers");
        if (a != null) {
            ArrayList<TrackSummary> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject t = a.getJSONObject(i);
                TrackSummary s = new TrackSummary(t.getString("name"));
                s.baseName = t.optString("base", s.name);
                s.typeId = t.optInt("type", 0);
                s.active = t.optBoolean("active", true);
                s.latitude = t.optDouble("lat", 0);
                s.longitude = t.optDouble("lon", 0);
                s.altitude = t.optDouble("alt", 0);
                s.time = t.optLong("time", 0);
                s.speed = (float) t.optDouble("speed", 0);
                s.distance = t.optDouble("dist", 0);
                s.ascent = t.optDouble("ascent", 0);
                s.networkState = t.optInt("net", -1);
                s.batteryLevel = t.optInt("bat", -1);
                s.message = t.optString("msg", null);
                list.add(s);
            }
            r.data = list;
        }
        return r;
    }
}
