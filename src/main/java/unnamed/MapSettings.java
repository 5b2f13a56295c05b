/*
 * Holds display and state flags as mutable static fields shared by the whole process. Defaults
 * include tracks shown, the other layers hidden and a zoom of 16. A raw set of visible ids, a
 * visible count and a display filter also live here, starting with ALL.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public abstract class MapSettings {
    public static boolean showTracks = true;

    public static boolean showWaypoints = false;

    public static boolean showRoutes = false;

    public static boolean showLabels = false;

    public static boolean showGrid = false;

    public static int maxPoints = 10000000;

    public static boolean antialiasing = true;

    public static double defaultZoom = 16d;

    public static boolean debugMode = false;

    public static boolean smoothing = true;

    public static boolean locked = false;

    public static final Set visibleIds = new HashSet();

    public static int visibleCount = 0;

    public static DisplayFilter filter = DisplayFilter.ALL;

    public static boolean loading = false;

    public static boolean paused = false;

    public enum DisplayFilter {
        ALL,
        POI

        ;

        /**
         * Returns a new array on each call, so callers can change it without affecting other
         * callers.
         */
        public static DisplayFilter[] allValues() {
            return new DisplayFilter[] {ALL, POI};
        }
    };
}
