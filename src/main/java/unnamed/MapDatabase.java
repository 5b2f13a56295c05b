package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app's map database (mapsdb.sqlite in the app folder): the maps found in the map folders
 * (kept between scans), their calibration offsets, the excluded folders, the user's composite,
 * WMS and WMTS sources. Opened reference counted: every open() needs its close(); a transaction
 * begun after open ends (committed) with the close that matches it.
 */
public class MapDatabase {

    public static final String FILE_NAME = "mapsdb.sqlite";
    private static final String[] USER_TABLES = {"composites", "wms", "wmts"};
    private static final String[] USER_FILES = {"multimaps.txt", "wmsmaps.txt", "wmtsmaps.txt"};

    private static final MapDatabase instance = new MapDatabase();

    /** The map catalogue (maps found in the map folders, and their folder tree). */
    private final MapRootLoader catalogue = new MapRootLoader();

    private SQLiteDatabase db;
    private int openCount;
    private boolean inTransaction;
    private int transactionLevel;

    public static MapDatabase getInstance() {
        return instance;
    }

    private static File dbFile() {
        return new File(Aplicacion.instance.getAppDirectory() + AppConstants.APP_FOLDER, FILE_NAME);
    }

    private static void createTables(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS maps (path TEXT PRIMARY KEY, name TEXT, kind TEXT, data BLOB)");
        d.execSQL("CREATE TABLE IF NOT EXISTS offsets (path TEXT PRIMARY KEY, lat REAL, lon REAL, zoom INTEGER)");
        d.execSQL("CREATE TABLE IF NOT EXISTS excluded (folder TEXT PRIMARY KEY)");
        d.execSQL("CREATE TABLE IF NOT EXISTS cache (name TEXT PRIMARY KEY, folder TEXT)");
        for (String t : USER_TABLES) {
            d.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (name TEXT PRIMARY KEY, data TEXT)");
        }
    }

    public synchronized MapDatabase open() {
        if (openCount == 0 || db == null || !db.isOpen()) {
            File f = dbFile();
            f.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(f, null);
            createTables(db);
        }
        openCount++;
        return this;
    }

    public synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
        if (inTransaction && db != null && openCount < transactionLevel) {
            db.setTransactionSuccessful();
            db.endTransaction();
            inTransaction = false;
        }
        if (openCount == 0 && db != null) {
            db.close();
            db = null;
        }
    }

    public synchronized void begin() {
        if (!inTransaction) {
            db.beginTransaction();
            inTransaction = true;
            transactionLevel = openCount;
        }
    }

    public void beginTransaction() {
        begin();
    }

    private static byte[] serialize(Object o) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(o);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores a map found in a map folder (or imported), so the next scan can reuse it; returns
     * its row id (-1 on failure).
     */
    public int addMap(MapSource map) {
        ContentValues v = new ContentValues();
        v.put("path", map.getPath());
        v.put("name", map.getName());
        v.put("kind", map.getKind().toString());
        v.put("data", serialize(map));
        return (int) db.insertWithOnConflict("maps", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int insert(MapSource map) {
        return addMap(map);
    }

    /** Forgets the stored map with that row id (as addMap returned it). */
    public void deleteMap(long id) {
        db.delete("maps", "rowid=?", new String[]{String.valueOf(id)});
    }

    public void deleteMap(String path) {
        db.delete("maps", "path=?", new String[]{path});
        db.delete("offsets", "path=?", new String[]{path});
    }

    /**
     * Adds the stored maps of the folder (null: all) to the list, except those of the excluded
     * kind (null: none).
     */
    public void loadMaps(List list, String folder, String excludedKind) {
        try (Cursor c = db.query("maps", new String[]{"path", "kind", "data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (folder != null && (path == null || !path.startsWith(folder))) continue;
                if (excludedKind != null && excludedKind.equals(c.getString(1))) continue;
                byte[] data = c.getBlob(2);
                if (data == null) continue;
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    list.add(in.readObject());
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Forgets the stored maps of the folder (null: all), or only those of one kind. */
    public void clearMaps(String folder, String kind) {
        StringBuilder where = new StringBuilder("1=1");
        java.util.ArrayList<String> args = new java.util.ArrayList<>();
        if (folder != null) {
            where.append(" AND substr(path, 1, length(?)) = ?");
            args.add(folder);
            args.add(folder);
        }
        if (kind != null) {
            where.append(" AND kind=?");
            args.add(kind);
        }
        db.delete("maps", where.toString(), args.toArray(new String[0]));
    }

    public HashSet<String> getExcludedFolders() {
        HashSet<String> set = new HashSet<>();
        try (Cursor c = db.query("excluded", new String[]{"folder"}, null, null, null, null, null)) {
            while (c.moveToNext()) set.add(c.getString(0));
        }
        return set;
    }

    public void setFolderExcluded(String folder, boolean excluded) {
        if (excluded) {
            ContentValues v = new ContentValues();
            v.put("folder", folder);
            db.insertWithOnConflict("excluded", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.delete("excluded", "folder=?", new String[]{folder});
        }
    }

    /** Stores the calibration offset (and zoom) of the map file. */
    public void updateOffset(String path, double lat, double lon, int zoom) {
        ContentValues v = new ContentValues();
        v.put("path", path);
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("zoom", zoom);
        db.insertWithOnConflict("offsets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** {lat, lon} offset stored for the map file, or null. */
    public double[] getOffset(String path) {
        try (Cursor c = db.query("offsets", new String[]{"lat", "lon"}, "path=?", new String[]{path}, null, null, null)) {
            return c.moveToFirst() ? new double[]{c.getDouble(0), c.getDouble(1)} : null;
        }
    }

    /** Stores a user composite map (its name and its layers' description). */
    public void insertComposite(ExtendedMapItem composite) {
        ContentValues v = new ContentValues();
        v.put("name", composite.getName());
        v.put("data", composite.describe());
        db.insertWithOnConflict("composites", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The composites of the composites table, named "MxM: " + their name, their layers looked up
     * among the maps given (online ones first); those with no layer found are left out.
     */
    public synchronized java.util.ArrayList<MapSource> getComposites(List<?> maps) {
        java.util.ArrayList<MapSource> online = new java.util.ArrayList<>(), other = new java.util.ArrayList<>();
        for (Object o : maps) {
            if (!(o instanceof MapSource)) continue;
            if (MapLayerFactory.isOnline((MapSource) o)) online.add((MapSource) o);
            else other.add((MapSource) o);
        }
        java.util.ArrayList<MapSource> list = new java.util.ArrayList<>();
        try {
            open();
            try (Cursor c = db.query("composites", new String[]{"name", "data"}, null, null, null, null, "name")) {
                while (c.moveToNext()) {
                    try {
                        ExtendedMapItem m = ExtendedMapItem.fromDescription(online, other, "MxM: " + c.getString(0), c.getString(1));
                        if (m.countItems() > 0) list.add(m);
                    } catch (org.json.JSONException ignored) {
                    }
                }
            } finally {
                close();
            }
        } catch (RuntimeException ignored) {
        }
        return list;
    }

    /**
     * Trims the tile caches (see tileCacheFolder) to the "cache_max" setting, in MB: the tiles
     * written longest ago go first. Opens the database like its other members, so the caller
     * closes it.
     */
    public void clearCache() {
        open();
        long max = (long) (PrefsHelper.getDouble(PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder), "cache_max", 512) * 1048576);
        java.util.ArrayList<File> tiles = new java.util.ArrayList<>();
        listFiles(tileCacheFolder(), tiles);
        tiles.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long size = 0;
        for (File f : tiles) size += f.length();
        for (int i = 0; i < tiles.size() && size > max; i++) {
            size -= tiles.get(i).length();
            tiles.get(i).delete();
        }
    }

    /** The tile caches kept on disk: a folder per map and tile size (as MapsforgeTileProvider makes them). */
    private static File tileCacheFolder() {
        return new File(Aplicacion.instance.getCacheDir(), "mf_cache");
    }

    private static void listFiles(File dir, List<File> into) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) listFiles(f, into);
            else into.add(f);
        }
    }

    /**
     * Empties the scan cache of the map database file (the named map's entries, or all of them
     * with null), without keeping it open.
     */
    public static void clearCache(String mapName) {
        MapDatabase d = getInstance().open();
        try {
            if (mapName == null) {
                d.db.delete("maps", null, null);
            } else {
                d.db.delete("maps", "name=?", new String[]{mapName});
            }
        } finally {
            d.close();
        }
    }

    /** The tile caches on disk (see tileCacheFolder), by name: name to cache folder. */
    public ObservableSingle<LinkedHashMap<String, File>> listOnlineCache() {
        return ObservableSingle.fromCallable(() -> {
            LinkedHashMap<String, File> map = new LinkedHashMap<>();
            File[] folders = tileCacheFolder().listFiles(File::isDirectory);
            if (folders != null) {
                java.util.Arrays.sort(folders);
                for (File f : folders) map.put(f.getName(), f);
            }
            if (map.isEmpty()) throw new IllegalStateException("no online cache");
            return map;
        });
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Copies the database file to dir/prefix + file name (e.g. a backup). Only when
     * overwrite or the target is missing.
     */
    public static void exportDatabase(String dir, String prefix, boolean overwrite, boolean b2, boolean b3) {
        File target = new File(dir, prefix + FILE_NAME);
        if (!overwrite && target.exists()) return;
        try {
            copy(dbFile(), target);
        } catch (IOException ignored) {
        }
    }

    /**
     * Creates the database in dir (if missing) with its tables.
     */
    public static void generate(String dir, String prefix, boolean maps, boolean user, boolean cache) {
        File f = new File(dir, FILE_NAME);
        f.getParentFile().mkdirs();
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(f, null);
        try {
            createTables(d);
        } finally {
            d.close();
        }
    }

    /**
     * Writes the chosen user sources (composites, WMS, WMTS) to text files in dir, one
     * "name|data" line each.
     */
    public static void exportMaps(String dir, String prefix, boolean multi, boolean wms, boolean wmts) {
        boolean[] which = {multi, wms, wmts};
        MapDatabase d = getInstance().open();
        try {
            for (int i = 0; i < USER_TABLES.length; i++) {
                if (!which[i]) continue;
                File out = new File(dir, prefix + USER_FILES[i]);
                out.getParentFile().mkdirs();
                try (PrintWriter w = new PrintWriter(out, "UTF-8");
                     Cursor c = d.db.query(USER_TABLES[i], new String[]{"name", "data"}, null, null, null, null, null)) {
                    while (c.moveToNext()) {
                        w.println(c.getString(0).replace('\n', ' ') + "|" + String.valueOf(c.getString(1)).replace('\n', ' '));
                    }
                } catch (IOException ignored) {
                }
            }
        } finally {
            d.close();
        }
    }

    /** Reads back the files written by exportMaps. */
    public static void importMaps(String dir, String prefix, boolean multi, boolean wms, boolean wmts) {
        boolean[] which = {multi, wms, wmts};
        MapDatabase d = getInstance().open();
        try {
            for (int i = 0; i < USER_TABLES.length; i++) {
                if (!which[i]) continue;
                File in = new File(dir, prefix + USER_FILES[i]);
                if (!in.exists()) continue;
                try (BufferedReader r = new BufferedReader(new FileReader(in))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        int bar = line.indexOf('|');
                        if (bar <= 0) continue;
                        ContentValues v = new ContentValues();
                        v.put("name", line.substring(0, bar));
                        v.put("data", line.substring(bar + 1));
                        d.db.insertWithOnConflict(USER_TABLES[i], null, v, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                } catch (IOException ignored) {
                }
            }
        } finally {
            d.close();
        }
    }

    /**
     * Scans the map folders again (full: forgetting the stored scan first) and rebuilds the
     * catalogue; problems go into result.
     */
    public void rebuild(boolean full, boolean includeFlipped, LoadStatus.LoadResult result) {
        if (full) {
            clearCache(null);
        }
        catalogue.reloadMaps(false, includeFlipped, result);
    }

    /** The maps of the catalogue, then the user's WMS and WMTS sources. */
    public java.util.ArrayList getMaps() {
        java.util.ArrayList list = new java.util.ArrayList(catalogue.getMaps());
        list.addAll(getWmsMaps());
        list.addAll(getWmtsMaps());
        return list;
    }

    /** Builds a source from a row of its table (name, rowid, description). */
    private interface LayerReader<T> {
        T fromDescription(String name, int id, String data) throws org.json.JSONException;
    }

    /** Stores a user source (its name and description) in table; returns its row id (-1 on failure). */
    private long insertLayer(String table, String name, String data) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("data", data);
        return db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The sources of table, in name order (rows that can't be read are left out); cache keeps the
     * ones read, by their row ("name|data"), so an unchanged row keeps its map.
     */
    private <T> java.util.ArrayList<T> readLayers(String table, java.util.HashMap<String, T> cache, LayerReader<T> reader) {
        java.util.ArrayList<T> list = new java.util.ArrayList<>();
        java.util.HashMap<String, T> read = new java.util.HashMap<>();
        try {
            open();
            try (Cursor c = db.query(table, new String[]{"rowid", "name", "data"}, null, null, null, null, "name")) {
                while (c.moveToNext()) {
                    String row = c.getString(1) + "|" + c.getString(2);
                    T m = cache.get(row);
                    try {
                        if (m == null) m = reader.fromDescription(c.getString(1), c.getInt(0), c.getString(2));
                        read.put(row, m);
                        list.add(m);
                    } catch (org.json.JSONException ignored) {
                    }
                }
            } finally {
                close();
            }
        } catch (RuntimeException ignored) {
        }
        cache.clear();
        cache.putAll(read);
        return list;
    }

    /** The WMS sources read so far, by their row ("name|data"), so an unchanged row keeps its map. */
    private final java.util.HashMap<String, WmsLayer> wmsMaps = new java.util.HashMap<>();

    /** Stores a user WMS source (its name and description); returns its row id (-1 on failure). */
    public long insertWms(WmsLayer wms) {
        return insertLayer("wms", wms.getName(), wms.describe());
    }

    /**
     * The WMS sources of the wms table, in name order (rows that can't be read are left out), then
     * those of the map providers taken in.
     */
    public synchronized java.util.ArrayList<WmsLayer> getWmsMaps() {
        java.util.ArrayList<WmsLayer> list = readLayers("wms", wmsMaps, WmsLayer::fromDescription);
        // then those of the map providers taken in (ActivityProveedoresMapas)
        for (File f : com.obdera.oruxmaps.actividades.ActivityProveedoresMapas.incorporated("__wmsincorporados", "wms_services.xml")) {
            try {
                list.addAll(WmsLayer.readServices(f));
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    /** The WMTS sources read so far, by their row ("name|data"), so an unchanged row keeps its map. */
    private final java.util.HashMap<String, WmtsLayer> wmtsMaps = new java.util.HashMap<>();

    /** Stores a user WMTS source (its name and description); returns its row id (-1 on failure). */
    public long insertWmts(WmtsLayer wmts) {
        return insertLayer("wmts", wmts.getName(), wmts.describe());
    }

    /** The WMTS sources of the wmts table, in name order (rows that can't be read are left out). */
    public synchronized java.util.ArrayList<WmtsLayer> getWmtsMaps() {
        return readLayers("wmts", wmtsMaps, WmtsLayer::fromDescription);
    }

    /** The folder tree of the catalogue. */
    public TreeNode getRoot() {
        return catalogue.getRoot();
    }

    /** Takes the folder back into the scan; rescan scans again at once. */
    public void enableFolder(TreeNode folder, boolean rescan, boolean internal) {
        open();
        try {
            setFolderExcluded(folder.getPath(), false);
        } finally {
            close();
        }
        if (rescan) {
            catalogue.reloadMaps(false, true, null);
        }
    }

    /** Leaves the folder out of the scan; rescan scans again at once. */
    public void disableFolder(TreeNode folder, boolean rescan, Object unused1, Object unused2) {
        open();
        try {
            setFolderExcluded(folder.getPath(), true);
        } finally {
            close();
        }
        if (rescan) {
            catalogue.reloadMaps(false, true, null);
        }
    }
}
