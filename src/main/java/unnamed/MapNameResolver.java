package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The last map shown on a screen and where: one set for ordinary maps, one for maps made from a
 * track, and which of the two was shown last. Each screen keeps its own set under a key suffix
 * ("" for the main map).
 */
public class MapNameResolver {
    // Ordinary map: name, level index, image zoom and center in degrees * 1E7
    public String mapName;
    public int mapLevel;
    public float mapZoom = 1f;
    public int mapLatE7;
    public int mapLonE7;
    // Map made from a track
    public String trackMapName;
    public int trackLevel;
    public float trackZoom = 1f;
    public int trackLatE7;
    public int trackLonE7;
    /** True when the track map was the last one shown. */
    public boolean trackMapFirst;

    // The same, as the screens read it: the primary map is the ordinary one, the secondary the
    // track map, and the primary is used when it was shown last.
    public String primaryName;
    public String secondaryName;
    public String primaryMap;
    public String secondaryMap;
    public String fallbackName;
    public String lastMapName;
    public boolean usePrimary;
    public boolean useMapName;
    public boolean primaryFound;

    public static SharedPreferences prefs() {
        return PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
    }

    public void load(String suffix) {
        SharedPreferences p = prefs();
        mapName = p.getString("map_name" + suffix, null);
        mapLevel = p.getInt("map_level" + suffix, 0);
        mapZoom = p.getFloat("map_zoom" + suffix, 1f);
        mapLatE7 = p.getInt("map_lat" + suffix, 0);
        mapLonE7 = p.getInt("map_lon" + suffix, 0);
        trackMapName = p.getString("track_map_name" + suffix, null);
        trackLevel = p.getInt("track_map_level" + suffix, 0);
        trackZoom = p.getFloat("track_map_zoom" + suffix, 1f);
        trackLatE7 = p.getInt("track_map_lat" + suffix, 0);
        trackLonE7 = p.getInt("track_map_lon" + suffix, 0);
        trackMapFirst = p.getBoolean("track_map_first" + suffix, false);

        primaryName = primaryMap = mapName;
        secondaryName = secondaryMap = fallbackName = lastMapName = trackMapName;
        usePrimary = useMapName = primaryFound = !trackMapFirst && mapName != null;
    }

    public void setName(String suffix) {
        load(suffix);
    }

    /** The map shown last under suffix, or the other saved one, or null. */
    public MapSource resolve(String suffix) {
        load(suffix);
        MapObjectIndex maps = Aplicacion.instance.dataStore;
        if (maps == null) return null;
        String first = trackMapFirst ? trackMapName : mapName;
        String second = trackMapFirst ? mapName : trackMapName;
        MapSource m = first != null ? maps.findByName(first) : null;
        if (m == null && second != null) m = maps.findByName(second);
        // nothing chosen yet (or the map is gone): the built-in world map
        if (m == null) m = maps.getDefaultEntry();
        return m;
    }

    /**
     * Saves current (at center, level levelIndex, image zoom) under suffix. When current is a
     * track map, home is saved as the ordinary map, at its own default center.
     */
    public void save(MapSource current, MapSource home, Location center, int levelIndex, float imageZoom, String suffix) {
        if (current == null) return;
        SharedPreferences.Editor e = prefs().edit();
        int lat = (int) Math.round(center.getLatitude() * 1E7);
        int lon = (int) Math.round(center.getLongitude() * 1E7);
        boolean track = current instanceof TrackLayer;
        if (track) {
            e.putString("track_map_name" + suffix, current.getName());
            e.putInt("track_map_level" + suffix, levelIndex);
            e.putFloat("track_map_zoom" + suffix, imageZoom);
            e.putInt("track_map_lat" + suffix, lat);
            e.putInt("track_map_lon" + suffix, lon);
            if (home != null && home != current && !(home instanceof TrackLayer)) {
                if (!TextUtils.equals(home.getName(), prefs().getString("map_name" + suffix, null))) {
                    e.remove("map_level" + suffix);
                    e.remove("map_zoom" + suffix);
                    e.remove("map_lat" + suffix);
                    e.remove("map_lon" + suffix);
                }
                e.putString("map_name" + suffix, home.getName());
            }
        } else {
            e.putString("map_name" + suffix, current.getName());
            e.putInt("map_level" + suffix, levelIndex);
            e.putFloat("map_zoom" + suffix, imageZoom);
            e.putInt("map_lat" + suffix, lat);
            e.putInt("map_lon" + suffix, lon);
        }
        e.putBoolean("track_map_first" + suffix, track);
        e.apply();
    }
}
