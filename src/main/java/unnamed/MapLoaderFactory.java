/*
 * Chooses a reader by the kind already decided for the file and returns the map entry it builds. A
 * null or unhandled kind gives null. Mapsforge and PDF files are read from a stream that
 * try-with-resources closes even when reading fails. MBTiles files are opened as an SQLite
 * database and closed in a finally block.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map entry of a map file found in a map folder, by its kind: Mapsforge map files,
 * GeoTIFF images, MBTiles files, image maps (ImageMapReader) and PDF maps. Other kinds give null.
 */
public class MapLoaderFactory {

    public static MapSource load(File file, MapSource.LayerKind kind) throws IOException {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case MAPSFORGE:
                try (FileInputStream in = new FileInputStream(file)) {
                    return MapFileReader.read(file.getName(), file.getAbsolutePath(), in);
                }
            case GEOTIFF:
                return GeoTiffMapLoader.loadGeoTiff(file);
            case MAPBOX_MBTILES:
                return loadMbtiles(file);
            case OTRK:
            case RMAP:
            case IMG:
            case OZF:
                // IOException passes through unchanged and any other exception is wrapped in one
                // with its cause kept, so callers only need to catch IOException.
                try {
                    return ImageMapReader.load(file, kind);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
            case PDF:
                try (FileInputStream in = new FileInputStream(file)) {
                    return PdfMapReader.read(in, file.getName(), file.getAbsolutePath());
                }
            default:
                return null;
        }
    }

    /**
     * An MBTiles file: name, zoom range and bounds from its metadata table (zooms from the
     * tiles themselves when the metadata lacks them).
     */
    static MapSource loadMbtiles(File file) {
        // Opened read-only; the finally block closes it on every exit, including the early null
        // return.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            String name = null, bounds = null, format = null;
            int minZoom = -1, maxZoom = -1;
            // Any failure while reading metadata, such as a missing table, is swallowed, so the
            // values read so far stand and the rest keep their defaults of null and -1.
            try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
                while (c.moveToNext()) {
                    String k = c.getString(0), v = c.getString(1);
                    if ("name".equals(k)) name = v;
                    else if ("bounds".equals(k)) bounds = v;
                    else if ("format".equals(k)) format = v;
                    else if ("minzoom".equals(k)) minZoom = parse(v, -1);
                    else if ("maxzoom".equals(k)) maxZoom = parse(v, -1);
                }
            } catch (Exception ignored) {
            }
            // When either zoom is missing, both are taken from the tiles table. With no tiles, MIN
            // is NULL, so both stay -1.
            if (minZoom < 0 || maxZoom < 0) {
                try (Cursor c = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
                    if (c.moveToFirst() && !c.isNull(0)) {
                        minZoom = c.getInt(0);
                        maxZoom = c.getInt(1);
                    }
                }
            }
            // An unusable range gives no map. For example, minzoom 5 with maxzoom 3 returns null.
            if (minZoom < 0 || maxZoom < minZoom) {
                return null;
            }
            // Without usable bounds the whole Mercator world is used. Bounds text is read as
            // "west,south,east,north", and any other field count keeps the defaults.
            double minLon = -180, minLat = -AngleUtils.MAX_LAT, maxLon = 180, maxLat = AngleUtils.MAX_LAT;
            if (bounds != null) {
                String[] b = bounds.split(",");
                if (b.length == 4) {
                    minLon = Double.parseDouble(b[0].trim());
                    minLat = Double.parseDouble(b[1].trim());
                    maxLon = Double.parseDouble(b[2].trim());
                    maxLat = Double.parseDouble(b[3].trim());
                }
            }
            MapSource m = new MapSource();
            String fileName = file.getName();
            // When there is no name, the file name minus its last eight characters is used, so
            // "alps.mbtiles" gives "alps".
            m.setName(name != null && !name.isEmpty() ? name : fileName.substring(0, fileName.length() - ".mbtiles".length()));
            m.setFilePath(file.getAbsolutePath());
            m.setType(MapSource.LayerKind.MAPBOX_MBTILES);
            m.setProjection("MERCATORESFERICA");
            m.setTileSize(256);
            // The tile format, such as png or pbf, is kept in the group field, or "" when absent.
            m.setGroup(format == null ? "" : format);
            MapFactory.setMercatorLevels(m, minZoom, maxZoom, 256);
            MapFactory.calibrate(m, minLat, minLon, maxLat, maxLon, 256);
            return m;
        } finally {
            db.close();
        }
    }

    /**
     * Returns def for null or non-numeric text; " 12 " gives 12, "abc" gives def.
     */
    private static int parse(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
