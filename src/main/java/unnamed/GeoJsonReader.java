/*
 * Parses the whole stream as one JSON object and branches on its "type": a FeatureCollection is
 * walked feature by feature, a Feature is read on its own, and anything else is read as a bare
 * geometry. readFeature takes the name and description from the properties and passes the geometry
 * to readGeometry. readGeometry turns each line-like shape into a new segment and each point into
 * a waypoint. The named field is state for one read: it is reset at the start of read, set when
 * the first feature names the track, and checked at the end to decide whether the file name is
 * used.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reads a GeoJSON file (a FeatureCollection, a single Feature or a bare geometry) into a track:
 * each LineString, each line of a MultiLineString and each polygon ring becomes a segment; Points
 * become waypoints when includeWaypoints is set. A "name" property names the track (first
 * feature) and the segments or waypoints. Null when nothing could be read.
 */
public class GeoJsonReader {
    /**
     * True once a feature name has become the track name during the current read.
     */
    private boolean named;

    public GeoJsonReader() {
    }

    public Track read(String path, InputStream is, boolean includeWaypoints) {
        // Reset so the naming from an earlier read does not block naming from the file name.
        named = false;
        Track track = new Track();
        try {
            JSONObject root = new JSONObject(readText(is));
            String type = root.optString("type");
            if ("FeatureCollection".equals(type)) {
                JSONArray features = root.optJSONArray("features");
                if (features != null) {
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject f = features.optJSONObject(i);
                        // Only index 0 may name the track; if that feature is a Point or has no
                        // name, no later feature names it.
                        if (f != null) readFeature(track, f, includeWaypoints, i == 0);
                    }
                }
            } else if ("Feature".equals(type)) {
                readFeature(track, root, includeWaypoints, true);
            } else {
                // A bare geometry has no properties, so its segments and waypoints stay unnamed.
                readGeometry(track, root, null, null, includeWaypoints);
            }
        } catch (JSONException | IOException e) {
            // Malformed JSON, a failed read or a bad coordinate array (getJSONArray or getDouble
            // throwing) all give null.
            return null;
        }
        // Drops segments that got no points, such as a LineString with an empty coordinates array.
        track.removeEmptySegments();
        boolean hasPoints = false;
        for (PolylineShape s : track.getSegments()) {
            if (s.size() > 0) hasPoints = true;
        }
        // Example: a file holding only Points, read with includeWaypoints false, leaves no points
        // and no markers, so the result is null.
        if (!hasPoints && track.getMarkers().isEmpty()) return null;
        if (path != null && !named) {
            String name = new java.io.File(path).getName();
            // dot > 0 keeps a name like ".tracks" whole; "walk.geojson" becomes "walk".
            int dot = name.lastIndexOf('.');
            track.setBaseName(dot > 0 ? name.substring(0, dot) : name);
        }
        return track;
    }

    private void readFeature(Track track, JSONObject feature, boolean includeWaypoints, boolean first) throws JSONException {
        JSONObject props = feature.optJSONObject("properties");
        String name = props != null ? props.optString("name", null) : null;
        // "description" wins; "desc" is used only when "description" is absent.
        String desc = props != null ? props.optString("description", props.optString("desc", null)) : null;
        JSONObject geometry = feature.optJSONObject("geometry");
        if (geometry == null) return;
        // A Point is not allowed to name the track, since it becomes a waypoint instead.
        if (first && name != null && !"Point".equals(geometry.optString("type"))) {
            track.setBaseName(name);
            named = true;
        }
        readGeometry(track, geometry, name, desc, includeWaypoints);
    }

    private void readGeometry(Track track, JSONObject g, String name, String desc, boolean includeWaypoints) throws JSONException {
        String type = g.optString("type");
        JSONArray c = g.optJSONArray("coordinates");
        // optString gives "" for a missing type, so that case and any unknown type fall to default
        // and add nothing.
        switch (type) {
            case "Point":
                if (includeWaypoints && c != null) addWaypoint(track, c, name, desc);
                break;
            case "MultiPoint":
                if (includeWaypoints && c != null) {
                    for (int i = 0; i < c.length(); i++) addWaypoint(track, c.getJSONArray(i), name, desc);
                }
                break;
            case "LineString":
                if (c != null) addLine(track, c, name);
                break;
            case "MultiLineString":
            // Each ring of a polygon, outer or hole, becomes its own segment, just like each line
            // of a MultiLineString.
            case "Polygon":
                if (c != null) {
                    for (int i = 0; i < c.length(); i++) addLine(track, c.getJSONArray(i), name);
                }
                break;
            case "MultiPolygon":
                if (c != null) {
                    for (int i = 0; i < c.length(); i++) {
                        JSONArray poly = c.getJSONArray(i);
                        for (int j = 0; j < poly.length(); j++) addLine(track, poly.getJSONArray(j), name);
                    }
                }
                break;
            case "GeometryCollection":
                JSONArray geoms = g.optJSONArray("geometries");
                if (geoms != null) {
                    for (int i = 0; i < geoms.length(); i++) {
                        JSONObject sub = geoms.optJSONObject(i);
                        // Nested geometries reuse the enclosing feature's name and description.
                        if (sub != null) readGeometry(track, sub, name, desc, includeWaypoints);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Positions are [lon, lat] or [lon, lat, elevation]. */
    private void addLine(Track track, JSONArray coords, String name) throws JSONException {
        PolylineShape segment = track.addNewSegment();
        if (name != null) segment.setName(name);
        for (int i = 0; i < coords.length(); i++) {
            JSONArray p = coords.getJSONArray(i);
            // A missing elevation becomes 0. GeoJSON positions carry no time, so the timestamp is
            // 0.
            float ele = p.length() > 2 ? (float) p.getDouble(2) : 0f;
            // Per GeoJSON, index 0 is longitude and index 1 is latitude.
            segment.addPoint(new TrackPoint(p.getDouble(0), p.getDouble(1), ele, 0L), true);
        }
    }

    private void addWaypoint(Track track, JSONArray p, String name, String desc) throws JSONException {
        double lon = p.getDouble(0);
        double lat = p.getDouble(1);
        float ele = p.length() > 2 ? (float) p.getDouble(2) : 0f;
        // Each waypoint gets the current time, because the position has none.
        MapOverlayItem item = new MapOverlayItem(track, 0, 0, lon, lat, ele, new Date(), 1, name, desc);
        track.addMarker(item, true, true);
    }

    private static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
