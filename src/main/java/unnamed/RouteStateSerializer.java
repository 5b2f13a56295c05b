package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves which routes the route tracker has loaded (their database ids, the current one last) and
 * loads them back. Routes not stored in the database are not kept.
 */
public abstract class RouteStateSerializer {

    public static void write(Bundle bundle, Track current, List routes) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Object o : routes) {
            Track t = (Track) o;
            if (t != current && t.trackId >= 0) ids.add(t.trackId);
        }
        if (current != null && current.trackId >= 0) ids.add(current.trackId);
        long[] array = new long[ids.size()];
        for (int i = 0; i < array.length; i++) array[i] = ids.get(i);
        bundle.putLongArray("routeIds", array);
    }

    /**
     * The saved routes that could be read, in saved order (the current one last).
     */
    public static List read(Bundle bundle) {
        ArrayList<Track> tracks = new ArrayList<>();
        long[] ids = bundle.getLongArray("routeIds");
        if (ids == null) return tracks;
        for (long id : ids) {
            Track t = TrackDbHelper.loadTrack(id, true, true, false);
            if (t != null) tracks.add(t);
        }
        return tracks;
    }
}
