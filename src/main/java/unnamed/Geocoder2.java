/*
 * Place-name search over four services. forProvider picks a subclass, and any provider not named
 * falls back to Nominatim. Each geocode call builds a request URL from a base address
 * (ServiceUrls.get with a built-in default), fetches it with get, and turns each JSON hit into an
 * Address through newAddress. Any JSON parse error becomes an IOException, so one malformed hit
 * fails the whole search rather than being skipped. The point (latitude, longitude) is used only
 * for the distance extra, and by IGN to bias results; NaN in either skips both.
 */
package unnamed;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds places by name with one of several services. Each result is an Address whose extras hold
 * "orux_dist" (metres from the given point), "orux_desc" (description) and "orux_tags" (a HashMap
 * of the place's tags). bbox is {south, north, west, east}; with limitBbox only places inside it are
 * asked for. The service addresses can be changed with the settings service_url_nominatim,
 * service_url_ign and service_url_daum.
 */
public abstract class Geocoder2 {

    public enum GeocoderProvider {
        GOOGLE, IGN, DAUM, NOMINATIM
    }

    public static final String NOMINATIM_URL = "https://nominatim.openstreetmap.org/search";
    public static final String IGN_URL = "https://data.geopf.fr/geocodage/search";
    public static final String DAUM_URL = "https://dapi.kakao.com/v2/local/search/keyword.json";
    public static final int MAX_RESULTS = 50;

    public static Geocoder2 forProvider(GeocoderProvider provider) {
        switch (provider) {
            case GOOGLE:
                return new PlatformGeocoder();
            case IGN:
                return new IgnGeocoder();
            case DAUM:
                return new DaumGeocoder();
            case NOMINATIM:
            default:
                return new NominatimGeocoder();
        }
    }

    public abstract List<Address> geocode(String query, double latitude, double longitude, double[] bbox, boolean limitBbox) throws IOException;

    /**
     * UTF-8 form encoding, so a space becomes "+". If encoding throws, the raw text is sent
     * unchanged.
     */
    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String get(String url, List<Map.Entry<String, String>> headers) throws IOException {
        // The fixed User-Agent goes first and the caller's headers are appended after it; a null
        // list adds nothing.
        List<Map.Entry<String, String>> h = new ArrayList<>();
        h.add(new java.util.AbstractMap.SimpleEntry<>("User-Agent", "OruxMaps"));
        if (headers != null) h.addAll(headers);
        try (HttpResponse response = HttpUtil.createClientForUrl(url, 15000L, 30000L, null, null)
                .newCall(HttpUtil.buildUrlRequest(url, h, null)).execute()) {
            // Any non-success status, or a missing body, throws with the status code. The
            // try-with-resources block closes the response on every path.
            if (!response.isSuccessful() || response.body() == null) throw new HttpRequestException(response.code());
            return response.body().string();
        }
    }

    /**
     * Builds the result Address. A null description leaves the address line unset but stores ""
     * under orux_desc. The tags are copied into a new HashMap so they can be stored as a
     * Serializable extra.
     */
    static Address newAddress(String name, double lat, double lon, String description, Map<String, String> tags, double fromLat, double fromLon) {
        Address a = new Address(Locale.getDefault());
        a.setFeatureName(name);
        a.setLatitude(lat);
        a.setLongitude(lon);
        if (description != null) a.setAddressLine(0, description);
        Bundle extras = new Bundle();
        extras.putString("orux_desc", description == null ? "" : description);
        extras.putSerializable("orux_tags", new HashMap<>(tags));
        if (!Double.isNaN(fromLat) && !Double.isNaN(fromLon)) {
            float[] d = new float[1];
            // Location.distanceBetween writes metres into d[0] as a float, which is widened to a
            // double here.
            Location.distanceBetween(fromLat, fromLon, lat, lon, d);
            extras.putDouble("orux_dist", d[0]);
        }
        a.setExtras(extras);
        return a;
    }

    /** OpenStreetMap's Nominatim search. */
    public static class NominatimGeocoder extends Geocoder2 {
        @Override
        public List<Address> geocode(String query, double latitude, double longitude, double[] bbox, boolean limitBbox) throws IOException {
            StringBuilder url = new StringBuilder(ServiceUrls.get("nominatim", NOMINATIM_URL))
                    .append("?format=jsonv2&extratags=1&limit=").append(MAX_RESULTS)
                    .append("&accept-language=").append(Locale.getDefault().getLanguage())
                    .append("&q=").append(encode(query));
            if (bbox != null && limitBbox) {
                // bbox is {south, north, west, east}, so the viewbox is west,north,east,south. For
                // example, {40, 41, -4, -3} gives
                // "&viewbox=-4.000000,41.000000,-3.000000,40.000000&bounded=1". Locale.US keeps
                // '.' as the decimal separator.
                url.append(String.format(Locale.US, "&viewbox=%f,%f,%f,%f&bounded=1", bbox[2], bbox[1], bbox[3], bbox[0]));
            }
            List<Address> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(get(url.toString(), null));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    Map<String, String> tags = new HashMap<>();
                    JSONObject extra = o.optJSONObject("extratags");
                    if (extra != null) {
                        for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                            String k = it.next();
                            tags.put(k, extra.optString(k));
                        }
                    }
                    // The category and type pair becomes one tag, such as "amenity" to
                    // "restaurant". It overwrites any extratag with the same key.
                    if (o.has("category")) tags.put(o.optString("category"), o.optString("type"));
                    String display = o.optString("display_name", "");
                    String name = o.optString("name", "");
                    // When the hit has no name, the full display_name serves as both the name and
                    // the description.
                    list.add(newAddress(name.isEmpty() ? display : name, o.getDouble("lat"), o.getDouble("lon"),
                            display, tags, latitude, longitude));
                }
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            return list;
        }
    }

    /** The French IGN (Géoplateforme) search; answers GeoJSON. */
    public static class IgnGeocoder extends Geocoder2 {
        @Override
        public List<Address> geocode(String query, double latitude, double longitude, double[] bbox, boolean limitBbox) throws IOException {
            StringBuilder url = new StringBuilder(ServiceUrls.get("ign", IGN_URL))
                    .append("?limit=").append(MAX_RESULTS).append("&q=").append(encode(query));
            // Only sent when both values are numbers; otherwise the search has no position bias.
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude))
                url.append(String.format(Locale.US, "&lat=%f&lon=%f", latitude, longitude));
            List<Address> list = new ArrayList<>();
            try {
                JSONArray features = new JSONObject(get(url.toString(), null)).getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    JSONObject f = features.getJSONObject(i);
                    // A hit without geometry throws here, and the whole search fails as an
                    // IOException.
                    JSONArray c = f.getJSONObject("geometry").getJSONArray("coordinates");
                    JSONObject p = f.optJSONObject("properties");
                    String label = p == null ? "" : p.optString("label", "");
                    Map<String, String> tags = new HashMap<>();
                    if (p != null && p.has("type")) tags.put("type", p.optString("type"));
                    // GeoJSON coordinates are [lon, lat], so index 1 is the latitude.
                    double lat = c.getDouble(1), lon = c.getDouble(0);
                    // The box is applied on the device after the service has answered with at most
                    // MAX_RESULTS hits, so fewer results may remain.
                    if (limitBbox && bbox != null && (lat < bbox[0] || lat > bbox[1] || lon < bbox[2] || lon > bbox[3])) continue;
                    list.add(newAddress(label, lat, lon, label, tags, latitude, longitude));
                }
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            return list;
        }
    }

    /** Kakao (Daum) keyword search; needs the API key of the setting daum_key. */
    public static class DaumGeocoder extends Geocoder2 {
        @Override
        public List<Address> geocode(String query, double latitude, double longitude, double[] bbox, boolean limitBbox) throws IOException {
            String key = PreferenceStore.defaultPrefs().getString("daum_key", "");
            // A missing or empty key fails before any request is made.
            if (key == null || key.isEmpty()) throw new IOException("no Daum API key");
            StringBuilder url = new StringBuilder(ServiceUrls.get("daum", DAUM_URL))
                    .append("?size=15&query=").append(encode(query));
            if (limitBbox && bbox != null)
                url.append(String.format(Locale.US, "&rect=%f,%f,%f,%f", bbox[2], bbox[0], bbox[3], bbox[1]));
            List<Map.Entry<String, String>> headers = Collections.singletonList(
                    new java.util.AbstractMap.SimpleEntry<>("Authorization", "KakaoAK " + key));
            List<Address> list = new ArrayList<>();
            try {
                JSONArray docs = new JSONObject(get(url.toString(), headers)).getJSONArray("documents");
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject d = docs.getJSONObject(i);
                    Map<String, String> tags = new HashMap<>();
                    tags.put("category", d.optString("category_name"));
                    // In Kakao's answer y is the latitude and x the longitude.
                    list.add(newAddress(d.optString("place_name"), d.getDouble("y"), d.getDouble("x"),
                            d.optString("address_name"), tags, latitude, longitude));
                }
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            return list;
        }
    }

    /** The device's geocoder (Google's on most devices). */
    public static class PlatformGeocoder extends Geocoder2 {
        @Override
        public List<Address> geocode(String query, double latitude, double longitude, double[] bbox, boolean limitBbox) throws IOException {
            Geocoder geocoder = new Geocoder(Aplicacion.instance, Locale.getDefault());
            List<Address> found = limitBbox && bbox != null
                    ? geocoder.getFromLocationName(query, MAX_RESULTS, bbox[0], bbox[2], bbox[1], bbox[3])
                    : geocoder.getFromLocationName(query, MAX_RESULTS);
            List<Address> list = new ArrayList<>();
            // The platform geocoder may return null, which is treated as no hits.
            if (found == null) return list;
            for (Address a : found) {
                // The line is the first address line when there is one, and otherwise the feature
                // name. The name prefers the feature name and falls back to that line.
                String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getFeatureName();
                // A new Address is built, so the platform's own extras are not carried over, and
                // the tags stay empty.
                Address r = newAddress(a.getFeatureName() != null ? a.getFeatureName() : line, a.getLatitude(), a.getLongitude(),
                        line, new HashMap<>(), latitude, longitude);
                list.add(r);
            }
            return list;
        }
    }
}
