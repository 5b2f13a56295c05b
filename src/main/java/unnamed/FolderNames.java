package unnamed;

/**
 * The data folders under a storage root, as the storage migrator lays them out
 * (root + MAPS, or new File(root, BASE_DATA)).
 */
public final class FolderNames {

    public static final String BASE_DATA = "/oruxmaps/";
    public static final String MAPS = "/oruxmaps/mapfiles/";
    public static final String ROUTES = "/oruxmaps/tracklogs/";
    public static final String STYLES = "/oruxmaps/mapstyles/";
    public static final String DEMS = "/oruxmaps/dem/";
    public static final String OVERLAYS = "/oruxmaps/overlay/";
    public static final String PHOTOS = "/oruxmaps/photos/";
    public static final String CURSORS = "/oruxmaps/cursors/";
    public static final String WAYPOINT_TYPES = "/oruxmaps/customwpts/";
    public static final String GEOCACHES = "/oruxmaps/geocaches/";
    public static final String GRAPHHOPPER = "/oruxmaps/graphhopper/";

    private FolderNames() {
    }
}
