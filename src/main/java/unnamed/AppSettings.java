/*
 * Holds mutable static settings shared across the program: a set of tag attributes to skip, a
 * pixel limit, a worker thread count, performance and POI filter modes, and rendering, caching and
 * display flags. Every field is public and static, so any code can read or change them at run
 * time, and the class itself is never instantiated.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings generales
 */
public abstract class AppSettings {

    /**
     * Raw set of Attribute pairs; whether a lookup matches depends on how Attribute defines
     * equality and hashing.
     */
    public final static Set skipTags = new HashSet();
    static {
        skipTags.add(new Attribute("natural","sea"));
        skipTags.add(new Attribute("natural","nosea"));
        skipTags.add(new Attribute("freizeitkarte","meer"));
        skipTags.add(new Attribute("freizeitkarte","land"));
    }

    public static int maxPixels = 10000000;

    /**
     * One more than the available processors, so a four-core device gets 5.
     */
    public static int threadCount = Runtime.getRuntime().availableProcessors()+1;

    public enum PerformanceMode {
        QUALITY,
        SPEED,
        OFF
    }
    public static PerformanceMode performanceMode = PerformanceMode.SPEED;

    /**
     * Starts at -1 rather than a real zoom level.
     */
    public static int zoomLimit = -1;
    public static boolean smoothRendering = true;
    public static boolean showLabels = true;
    /**
     * Without an initializer this flag and the next two start out false.
     */
    public static boolean smoothEdges;

    public static boolean drawOverlays = true;

    public static boolean keepCache =false;
    public static boolean useOfflineTiles;
    public static boolean showTrack;
    public static boolean dualScreen = true;

    public enum PoiFilter {
        ALL,
        POI
    }
    public static PoiFilter poiFilter = PoiFilter.ALL;


}
