package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.obdera.oruxmaps.daos.TrackDBAdapter;

/**
 * Cursor queries over the stored waypoints (table pois) for the waypoint list. The shared
 * TrackDBAdapter stays open from getInstance until release; every cursor has the 29-column
 * projection readWaypoint expects.
 */
public class WaypointDbHelper {
    public static final String[] COLUMNS = {"_id", "poiname", "poidescr",
            "poilat", "poilon", "poialt", "poitime", "poitipo",
            "poiuri", "poitrack", "poicache",
            "poifounddate", "poinotes", "poiurl",
            "poiurlname", "poifolder", "poiciudad",
            "poipais", "poiidserver", "poiuser", "poiuserid",
            "poima_z", "poimi_z", "poicolor",
            "poix_p", "poiy_p", "poix_a", "poiy_a", "segskmlfold"};

    private static WaypointDbHelper instance;
    private final TrackDBAdapter adapter;

    private WaypointDbHelper(TrackDBAdapter adapter) {
        this.adapter = adapter;
    }

    public static synchronized WaypointDbHelper getInstance(Context context) {
        if (instance == null) {
            TrackDBAdapter adapter = TrackDBAdapter.sharedInstance();
            adapter.openDb();
            instance = new WaypointDbHelper(adapter);
        }
        return instance;
    }

    /** Closes the database handle getInstance opened. */
    public static synchronized void release() {
        if (instance != null) {
            instance.adapter.closeDb();
            instance = null;
        }
    }

    public Cursor query(String selection, String[] selectionArgs, String orderBy) {
        return adapter.database.query("pois", COLUMNS, selection, selectionArgs, null, null, orderBy);
    }

    /** The waypoints a track owns. */
    public Cursor queryByTrack(long trackId) {
        return adapter.database.query("pois", COLUMNS, "poitrack=?", new String[]{String.valueOf(trackId)}, null, null, null);
    }

    /** The waypoint at the cursor's current row. */
    public MapOverlayItem readWaypoint(Cursor cursor) {
        return adapter.readPoi(null, cursor, false, false);
    }
}
