package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a track as a GeoJSON FeatureCollection: a MultiLineString of its segments named after
 * the track (positions [lon, lat, elevation]), then a Point for each waypoint with its name and
 * description. GeoJsonReader reads it back. The file goes into the folder under the track's file
 * name; its path is left in the track's comment.
 */
public final class GeoJsonExporter {

    private GeoJsonExporter() {
    }

    public static boolean exportGeoJson(String dir, Track track) {
        File d = new File(dir);
        if (!d.exists()) d.mkdirs();
        File f = new File(d, track.buildFileName(".geojson"));
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write(toJson(track).toString());
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        }
        track.setComment(f.getAbsolutePath());
        return true;
    }

    static JSONObject toJson(Track track) throws JSONException {
        JSONArray features = new JSONArray();
        JSONArray lines = new JSONArray();
        for (PolylineShape seg : track.getSegments()) {
            List points = seg.getPoints();
            if (points.isEmpty()) continue;
            JSONArray line = new JSONArray();
            for (Object o : points) {
                TrackPoint p = (TrackPoint) o;
                line.put(new JSONArray().put(p.lon).put(p.lat).put((double) p.altitude));
            }
            lines.put(line);
        }
        if (lines.length() > 0) {
            JSONObject props = new JSONObject();
            props.put("name", track.getBaseName());
            if (track.getDescription() != null) props.put("description", track.getDescription());
            features.put(feature(new JSONObject().put("type", "MultiLineString").put("coordinates", lines), props));
        }
        for (MapOverlayItem m : track.getMarkers()) {
            JSONObject props = new JSONObject();
            if (m.getTitle() != null) props.put("name", m.getTitle());
            if (m.getDescription() != null) props.put("description", m.getDescription());
            JSONArray pos = new JSONArray().put(m.lon).put(m.lat).put((double) m.altitude);
            features.put(feature(new JSONObject().put("type", "Point").put("coordinates", pos), props));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    private static JSONObject feature(JSONObject geometry, JSONObject props) throws JSONException {
        return new JSONObject().put("type", "Feature").put("properties", props).put("geometry", geometry);
    }
}
