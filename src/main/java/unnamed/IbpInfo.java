package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * IBP index analysis of a track: the service's JSON answer (data) and the fields read from it. It is
 * stored with the track as mod (the JSON), modExtra and the reference.
 */
public class IbpInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Activity keys of the analysis by track type id; other types use the first. */
    private static final String[] TYPES = {"hiking", "hiking", "running", "cycling", "mtb", "cycling"};

    public String data;
    public String mod;
    public String modExtra;
    public int modType;
    public String ref;
    public String reference;
    public String result;
    public Details details;
    /** IBP index by activity key. */
    public final Map<String, String> indexes = new LinkedHashMap<>();

    /** Per-analysis statistics shown under the index. */
    public static class Details implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Map<String, String> values = new LinkedHashMap<>();

        public String summary() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(e.getKey()).append(": ").append(e.getValue());
            }
            return sb.toString();
        }
    }

    public IbpInfo(String json) {
        this.data = json;
        this.mod = json;
    }

    /** From the stored columns; mod may hold "json#-#extra". */
    public IbpInfo(String mod, String modExtra, int modType) {
        if (mod != null && modExtra == null) {
            int sep = mod.indexOf("#-#");
            if (sep >= 0) {
                modExtra = mod.substring(sep + 3);
                mod = mod.substring(0, sep);
            }
        }
        this.mod = mod;
        this.modExtra = modExtra;
        this.modType = modType;
        this.data = mod;
        try {
            parseFields();
        } catch (JSONException ignored) {
            // a stored value that is not JSON keeps only data
        }
    }

    /**
     * Reads reference, result, the index of each activity (objects holding "ibp") and the other
     * plain values, which go to details.
     */
    public void parseFields() throws JSONException {
        JSONObject o = new JSONObject(data);
        ref = o.optString("reference", o.optString("ref", null));
        reference = ref;
        result = o.has("result") ? o.optString("result") : null;
        details = new Details();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = o.get(k);
            if (v instanceof JSONObject) {
                JSONObject act = (JSONObject) v;
                if (act.has("ibp")) indexes.put(k, act.optString("ibp"));
            } else if (!"reference".equals(k) && !"ref".equals(k) && !"result".equals(k)) {
                details.values.put(k, String.valueOf(v));
            }
        }
        if (result == null && !indexes.isEmpty()) result = indexes.values().iterator().next();
    }

    /** The activity key for a track type id. */
    public String typeFor(int trackType) {
        String t = trackType >= 0 && trackType < TYPES.length ? TYPES[trackType] : TYPES[0];
        if (!indexes.isEmpty() && !indexes.containsKey(t)) t = indexes.keySet().iterator().next();
        return t;
    }

    /** The index for an activity key, or "-" when the analysis has none. */
    public String indexFor(String type) {
        String v = indexes.get(type);
        return v != null ? v : "-";
    }

    /** URL suffix asking the service for the activity of a track type. */
    public static String modeSuffix(int trackType) {
        String t = trackType >= 0 && trackType < TYPES.length ? TYPES[trackType] : TYPES[0];
        return "&MODE=" + t;
    }
}
