package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * One map of the map list (offline file, online/WMS/WMTS source, Mapsforge, relief layers...):
 * its levels (one ItemVertex a zoom level), kind, file/URL, legend and last position. The static
 * part holds the coordinate settings shared by every map: the chosen datum, the custom grid
 * (datum + projection) and the UTM projection used to show coordinates.
 */
public class MapSource implements Cloneable {

    public enum LayerKind {
        ASPECT, BLANCO, GEOTIFF, MAPBOX_MBTILES, MAPSFORGE, MAPSFORGE_ONLINE, MULTI, ONLINE, RELIEF, SHADOW, SLOPE, WMS, WMTS,
        /** A file or folder that is no map. */
        NO_MAP
    }

    private static final String LEGENDS_PREFS = "map_legends";
    private static final String POSITIONS_PREFS = "map_positions";

    private static CoordinateSystem currentDatum = DatumRegistry.defaultDatum;
    private static CoordinateSystem customDatum;
    private static Projection customProjection;
    private static UtmProjection utmProjection;
    private static Projection defaultCrs;
    private static MapSource instance;

    /** One entry a zoom level, from the widest to the most detailed. */
    public ItemVertex[] levels = new ItemVertex[0];
    public ItemVertex[] layers = levels;
    public ItemVertex[] tileSources = levels;
    public ItemVertex[] vertices = levels;
    public ItemVertex[] zoomLevels = levels;
    public ItemVertex[] maps = levels;
    public ItemVertex[] items = levels;

    public boolean complete = true;
    public boolean enabled;
    public boolean gridVisible;
    public boolean supportsTileSet = true;
    public boolean useTiles = true;
    public int preferredZoom;
    public int sourceIndex;

    private long id;
    private String name;
    private String path;
    private String directory = "";
    private String fileName = "";
    private String url;
    private String attribution = "";
    private String styleUrl;
    private String legend;
    private String group = "";
    private String projection;
    private LayerKind kind = LayerKind.ONLINE;
    private int tileSize = 256;
    private double[] offset = new double[]{0d, 0d};
    private boolean dirty;
    private boolean altSupported;
    private boolean refreshable;
    private CoordinateSystem datum;

    public MapSource() {
    }

    private ExtendedMapItem parentGroup;

    /** The composite map this map is a layer of, or null. */
    public ExtendedMapItem getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(ExtendedMapItem group) {
        this.parentGroup = group;
    }

    /** The file (or content URI) of the map. */
    public String getFilePath() {
        return path;
    }

    /** Makes the other names of the level list (layers, tileSources...) show levels again. */
    public void syncLevels() {
        layers = levels;
        tileSources = levels;
        vertices = levels;
        zoomLevels = levels;
        maps = levels;
        items = levels;
    }

    // ---------------------------------------------------------------- coordinate settings

    public static void setDatum(CoordinateSystem datum) {
        currentDatum = datum != null ? datum : DatumRegistry.defaultDatum;
    }

    public static void setCustomDatum(CoordinateSystem datum) {
        customDatum = datum;
    }

    public static void setCustomProjection(Projection projection) {
        customProjection = projection;
    }

    /**
     * Drops what was built from the old settings; the next call builds it again.
     */
    public static void refresh() {
        utmProjection = null;
        defaultCrs = null;
    }

    public static CoordinateSystem getCurrentDatum() {
        return currentDatum;
    }

    public static CoordinateSystem getCoordinateSystem() {
        return currentDatum;
    }

    public static CoordinateSystem getCurrent() {
        return currentDatum;
    }

    public static CoordinateSystem current() {
        return currentDatum;
    }

    /**
     * The datum of the custom grid, or the chosen datum when no custom grid is set.
     */
    public static CoordinateSystem getDatumTransform() {
        return customDatum != null ? customDatum : currentDatum;
    }

    /**
     * The projection of the custom grid, or UTM when no custom grid is set.
     */
    public static Projection getProjection() {
        return customProjection != null ? customProjection : getUtmProjection();
    }

    public static synchronized UtmProjection getUtmProjection() {
        if (utmProjection == null) {
            utmProjection = new UtmProjection(31, true);
        }
        return utmProjection;
    }

    public static Projection getDefaultProjection() {
        return getUtmProjection();
    }

    /**
     * Plain WGS84 in spherical Mercator, the grid of the online maps.
     */
    public static synchronized Projection getDefaultCrs() {
        if (defaultCrs == null) {
            defaultCrs = new TileSystem(0, 0, new double[2]);
        }
        return defaultCrs;
    }

    /**
     * A map bound to the current datum (for its ellipsoid).
     */
    public static synchronized MapSource getInstance() {
        if (instance == null) {
            instance = new MapSource();
        }
        instance.datum = currentDatum;
        return instance;
    }

    public Ellipsoid getEllipsoid() {
        CoordinateSystem cs = datum != null ? datum : currentDatum;
        return cs.ellipsoid != null ? cs.ellipsoid : Ellipsoid.WGS84;
    }

    // ---------------------------------------------------------------- legends

    private static SharedPreferences legendPrefs() {
        return Aplicacion.instance.getSharedPreferences(LEGENDS_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the legend of every map of the list that has one.
     */
    public static void saveLegends() {
        SharedPreferences.Editor ed = legendPrefs().edit();
        ed.clear();
        for (Object o : Aplicacion.instance.dataStore.getAllItems()) {
            if (!(o instanceof MapSource)) continue;
            MapSource m = (MapSource) o;
            if (m.legend != null && !m.legend.isEmpty()) {
                ed.putString(m.getName() + m.getTypeKey(), m.legend);
            }
        }
        ed.apply();
    }

    /**
     * The map list was read again: give each map its stored legend.
     */
    public static void onIndexRebuilt() {
        Map<String, ?> all = legendPrefs().getAll();
        for (Object o : Aplicacion.instance.dataStore.getAllItems()) {
            if (!(o instanceof MapSource)) continue;
            MapSource m = (MapSource) o;
            Object l = all.get(m.getName() + m.getTypeKey());
            if (l instanceof String) {
                m.legend = (String) l;
            }
        }
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    // ---------------------------------------------------------------- compatibility

    /**
     * Maps that can be stacked in one composite: same tile size and same grid (projection).
     */
    public boolean isCompatibleWith(MapSource other) {
        if (other == null) {
            return false;
        }
        if (getSize() != other.getSize()) {
            return false;
        }
        return projection == null ? other.projection == null : projection.equals(other.projection);
    }

    public static int countCompatible(ArrayList<MapSource> list, MapSource map) {
        int n = 0;
        for (MapSource m : list) {
            if (m.isCompatibleWith(map)) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- levels and positions

    /**
     * Index of the most detailed level that covers the location, -1 when none does.
     */
    private int coveringIndex(double lat, double lon) {
        for (int i = levels.length - 1; i >= 0; i--) {
            if (levels[i] != null && levels[i].contains(lat, lon, 0, 0)) {
                return i;
            }
        }
        return -1;
    }

    public int indexForZoom(int zoom) {
        int best = 0;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].zoom <= zoom) {
                best = i;
            }
        }
        return best;
    }

    public int indexForLevel(int zoom) {
        return indexForZoom(zoom);
    }

    private SharedPreferences positionPrefs() {
        return Aplicacion.instance.getSharedPreferences(POSITIONS_PREFS, Context.MODE_PRIVATE);
    }

    private String positionKey() {
        return getName() + getTypeKey();
    }

    public void saveLocation(Location location, int index) {
        positionPrefs().edit().putString(positionKey(),
                location.getLatitude() + ":" + location.getLongitude() + ":" + index).apply();
    }

    /**
     * Puts the map's centre (of its widest level) into the location and returns it.
     */
    public Location fillCenter(Location location) {
        if (levels.length > 0 && levels[0] != null) {
            double[] c = levels[0].getCenter();
            location.setLatitude(c[0]);
            location.setLongitude(c[1]);
        }
        return location;
    }

    /**
     * Puts the last saved position of this map into the location, else its centre.
     */
    public void fillLocation(Location location) {
        getDefaultPosition(location);
    }

    /**
     * Fills the location with the last saved position (else the centre) and returns the level
     * index to show it at.
     */
    public int getDefaultPosition(Location location) {
        String saved = positionPrefs().getString(positionKey(), null);
        if (saved != null) {
            String[] p = saved.split(":");
            try {
                location.setLatitude(Double.parseDouble(p[0]));
                location.setLongitude(Double.parseDouble(p[1]));
                int index = Integer.parseInt(p[2]);
                if (index >= 0 && index < levels.length) {
                    return index;
                }
            } catch (Exception ignored) {
            }
        } else {
            fillCenter(location);
        }
        int i = coveringIndex(location.getLatitude(), location.getLongitude());
        return i >= 0 ? i : levels.length / 2;
    }

    public int getIndexFor(Location location) {
        return getDefaultPosition(location);
    }

    public int getDefaultZoom(Location location) {
        return getDefaultPosition(location);
    }

    /**
     * Latitude, longitude and the combined text of the location, in the given format.
     */
    public String[] getLabels(int format, Location location, int index) {
        CoefficientProvider cp = index >= 0 && index < levels.length ? levels[index].getCoefficients() : null;
        return CoordinateFormatter.formatLocation(location, format, currentDatum, cp);
    }

    public void setOffset(double[] offset) {
        this.offset = offset;
    }

    /**
     * Puts back the calibration offset last set with setOffset.
     */
    public void restoreOffset() {
        if (offset[0] != 0d || offset[1] != 0d) {
            for (ItemVertex level : levels) {
                level.shiftBy(-offset[0], -offset[1]);
            }
            offset = new double[]{0d, 0d};
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    // ---------------------------------------------------------------- copies

    /**
     * A copy of the same class (an online, WMS or composite map stays one), with readers of its
     * own.
     */
    private MapSource copy() {
        try {
            MapSource m = (MapSource) super.clone();
            m.mbtiles = null;
            m.mapsforge = null;
            return m;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same map served in tiles of the given size. */
    public MapSource withSize(int size) {
        MapSource m = copy();
        m.tileSize = size;
        return m;
    }

    public MapSource reduced(int size) {
        return withSize(size);
    }

    /** The same map drawn through the tile set. */
    public MapSource toTiled() {
        MapSource m = copy();
        m.supportsTileSet = true;
        m.useTiles = true;
        return m;
    }

    /**
     * An incomplete map falls back to drawing the levels it has, one tile at a time.
     */
    public MapSource withFallback() {
        MapSource m = copy();
        m.useTiles = false;
        m.complete = true;
        return m;
    }

    // ---------------------------------------------------------------- plain properties

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name == null ? fileName : name;
    }

    public String getPath() {
        return path;
    }

    public void setFilePath(String path) {
        this.path = path;
        File f = new File(path);
        String parent = f.getParent();
        this.directory = parent == null ? "" : parent + File.separator;
        this.fileName = f.getName();
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public String getProjectionName() {
        return projection;
    }

    public LayerKind getKind() {
        return kind;
    }

    public LayerKind getType() {
        return kind;
    }

    public LayerKind getLayerKind() {
        return kind;
    }

    public void setType(LayerKind kind) {
        this.kind = kind;
    }

    public void setLayerKind(LayerKind kind) {
        this.kind = kind;
    }

    public boolean isKind(LayerKind kind) {
        return this.kind == kind;
    }

    public void setKind(LayerKind kind) {
        this.kind = kind;
    }

    /**
     * The kind of map a file holds, told by its name: Mapsforge (.map), MBTiles (.mbtiles),
     * GeoTIFF (.tif, .tiff). Anything else, and every file when only online maps are wanted,
     * is NO_MAP.
     */
    public static LayerKind detectLayerKind(File file, boolean onlineOnly) {
        if (onlineOnly || file.isDirectory()) return LayerKind.NO_MAP;
        String n = file.getName().toLowerCase(java.util.Locale.ROOT);
        if (n.endsWith(".map")) return LayerKind.MAPSFORGE;
        if (n.endsWith(".mbtiles")) return LayerKind.MAPBOX_MBTILES;
        if (n.endsWith(".tif") || n.endsWith(".tiff")) return LayerKind.GEOTIFF;
        return LayerKind.NO_MAP;
    }

    /** The text shown under the map's name in the map tree: its kind. */
    public String getDescription() {
        return kind.name();
    }

    public String getDetails() {
        return getDescription();
    }

    /** The name shown in the map tree. */
    public String getLabel() {
        return getDisplayName();
    }

    /** The map tree keeps the map's path in the slot the icon names. */
    public String getIcon() {
        return path;
    }

    /** Sets the key path as it is, without splitting it into folder and file name. */
    public void setPath(String path) {
        this.path = path;
    }

    /** The folder the map was found in. */
    public void setFolder(String folder) {
        this.directory = folder.endsWith(File.separator) ? folder : folder + File.separator;
    }

    public void setLegendUrl(String url) {
        this.legend = url;
    }

    /** Datums defined by the maps themselves, listed after the datums file's. */
    public static final ArrayList<Datum> customDatums = new ArrayList<>();

    public static Datum[] getCustomDatums() {
        return customDatums.toArray(new Datum[0]);
    }

    /** Key of the kind of map, so maps of the same name and kind are one entry. */
    public String getTypeKey() {
        return kind.name();
    }

    public int getTileSize() {
        return tileSize;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    public int getSize() {
        return tileSize;
    }

    public int size() {
        return tileSize;
    }

    /** What the tile layer loads the tiles from: this map. */
    public Object getTileSource() {
        return this;
    }

    /** Online maps can be reloaded from their server. */
    public boolean isRefreshable() {
        return refreshable || kind == LayerKind.ONLINE || kind == LayerKind.WMS || kind == LayerKind.WMTS
                || kind == LayerKind.MAPSFORGE_ONLINE;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    /** Whether the map can be drawn on this device (has levels and a file or URL). */
    public boolean isSupported() {
        return levels.length > 0 && (path != null || url != null || kind == LayerKind.BLANCO);
    }

    public boolean isAltSupported() {
        return altSupported;
    }

    public void setAltSupported(boolean altSupported) {
        this.altSupported = altSupported;
    }

    public boolean usesAltSource() {
        return altSupported && isSupported();
    }

    public boolean usesDefaultSource() {
        return isSupported();
    }

    private MbtilesReader mbtiles;
    private MapsforgeTileProvider mapsforge;

    /**
     * The image of tile (column, row) at zoom of this map, or null when it has none (here: MBTiles
     * files; online maps override this). alt asks for the alternative source.
     */
    public synchronized android.graphics.Bitmap readTile(int column, int row, int zoom, boolean alt) {
        if (kind == LayerKind.MAPSFORGE && path != null) {
            // Map files are rendered with their theme by the map's own tile provider.
            if (mapsforge == null) {
                mapsforge = new MapsforgeTileProvider(this);
                mapsforge.onStart();
            }
            int[] first = MapFactory.firstTile(levels[indexForZoom(zoom)], tileSize);
            return mapsforge.loadBitmap(new Tile(column + first[0], row + first[1], zoom, tileSize), 0);
        }
        if (kind == LayerKind.GEOTIFF) return GeoTiffTileReader.readTile(this, column, row, zoom);
        if (path == null || !path.toLowerCase(java.util.Locale.US).endsWith(".mbtiles")) {
            return null;
        }
        if (mbtiles == null) {
            mbtiles = new MbtilesReader(path);
            mbtiles.open();
        }
        int[] first = MapFactory.firstTile(levels[indexForZoom(zoom)], tileSize);
        byte[] b = mbtiles.readTile(column + first[0], row + first[1], zoom);
        return b == null ? null : android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
