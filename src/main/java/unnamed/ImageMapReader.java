package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.obdera.oruxmaps.Aplicacion;

import com.obdera.oruxmaps.img.MapImgDownloader;
import com.obdera.oruxmaps.mapas.CMapDownloader;
import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoMapa;
import com.obdera.oruxmaps.utilidades.MapaReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Image maps of the map list, read through the older map code's readers: calibrated image maps (a
 * folder with name.otrk2.xml and its tiles in OruxMapsImages.db, or chunk files name_x_y.ext),
 * CompeGPS .rmap and Garmin .img files (MapaReader), OziExplorer .ozf2 files (OzfReader, placed
 * by the OziExplorer .map of the same name) and geospatial PDF files (PdfMapReader; drawn by the
 * system's PDF renderer). Each map is read into the older map model (MapaRaiz:
 * one layer of image chunks a level), which gives the map its levels and its chunks.
 */
public class ImageMapReader {

    public static final String TILES_DB = "OruxMapsImages.db";

    /** The map of the file (folder for a calibrated image map), or null when it holds none. */
    public static MapSource load(File file, MapSource.LayerKind kind) throws Exception {
        MapaRaiz mr;
        String path = file.getAbsolutePath();
        if (kind == MapSource.LayerKind.OTRK) {
            File[] cal = file.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".otrk2.xml"));
            if (cal == null || cal.length == 0) return null;
            mr = MapaReader.extrae(cal[0], MapaReader.TIPO_MAPAS.OTRK);
            // folder maps are kept with a trailing separator
            path += File.separator;
        } else if (kind == MapSource.LayerKind.RMAP) {
            mr = MapaReader.extrae(file, MapaReader.TIPO_MAPAS.RMAP);
        } else if (kind == MapSource.LayerKind.IMG) {
            mr = MapaReader.extrae(file, MapaReader.TIPO_MAPAS.IMG);
        } else if (kind == MapSource.LayerKind.OZF) {
            mr = readOzf(file);
        } else {
            return null;
        }
        return mr == null || mr.capasMapa == null || mr.capasMapa.length == 0 ? null : toMapSource(mr, kind, path);
    }

    /** The map of an older map model: one level a layer, calibrated on the layer's corners. */
    public static MapSource toMapSource(MapaRaiz mr, MapSource.LayerKind kind, String path) {
        MapSource m = new MapSource();
        m.setName(mr.mapName);
        m.setFilePath(path);
        m.setType(kind);
        String p = mr.projection == null ? "" : mr.projection.toUpperCase(Locale.ROOT);
        m.setProjection(p.startsWith("MERCATOR") && !p.contains("ELIPSOIDAL") && !p.contains("ELLIPSOIDAL") ? "MERCATORESFERICA" : mr.projection);
        m.setTileSize(Math.max(256, mr.capasMapa[0].anchoImagen));
        ItemVertex[] levels = new ItemVertex[mr.capasMapa.length];
        for (int i = 0; i < levels.length; i++) {
            Mapa c = mr.capasMapa[i];
            ItemVertex v = new ItemVertex(m, c.altoPuntosCalibracion, c.anchoPuntosCalibracion, c.nivelCapa, c.numeroImagenesX, c.numeroImagenesY);
            v.setCalibrationPoints(point(c.puntos[0]), point(c.puntos[1]), point(c.puntos[2]), point(c.puntos[3]));
            levels[i] = v;
        }
        m.levels = levels;
        m.syncLevels();
        m.oldMap = mr;
        return m;
    }

    private static GeoPoint point(PuntoMapa p) {
        return new GeoPoint(p.x, p.y, p.lon, p.lat, 0f);
    }

    /** Opens the map's file for its chunks. */
    static Object open(MapSource map) throws Exception {
        switch (map.getKind()) {
            case OTRK:
                File db = new File(map.getPath(), TILES_DB);
                return db.exists() ? SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY) : new File(map.getPath());
            case RMAP:
                return new Object[]{new CMapDownloader.RmapFile(new File(map.getPath())), new RandomAccessFile(map.getPath(), "r")};
            case IMG:
                MapImgDownloader img = new MapImgDownloader(map.oldMap);
                img.open();
                return img;
            case OZF:
                OzfReader ozf = new OzfReader(new File(map.getPath()));
                ozf.open();
                return ozf;
            case PDF:
                ParcelFileDescriptor fd = map.getPath().startsWith("content:")
                        ? Aplicacion.instance.getContentResolver().openFileDescriptor(android.net.Uri.parse(map.getPath()), "r")
                        : ParcelFileDescriptor.open(new File(map.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
                try {
                    return new PdfRenderer(fd);
                } catch (Exception e) {
                    fd.close();
                    throw e;
                }
            default:
                throw new IllegalStateException("no image map");
        }
    }

    /** Chunk (x, y) of the map's level index, or null. */
    static Bitmap readChunk(MapSource map, Object reader, int index, int x, int y) throws Exception {
        MapaRaiz mr = map.oldMap;
        Mapa layer = mr.capasMapa[index];
        switch (map.getKind()) {
            case OTRK:
                if (reader instanceof SQLiteDatabase) {
                    try (Cursor c = ((SQLiteDatabase) reader).rawQuery("SELECT image FROM tiles WHERE x=? AND y=? AND z=?",
                            new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(layer.nivelCapa)})) {
                        return c.moveToFirst() ? decode(c.getBlob(0)) : null;
                    }
                }
                File chunk = new File((File) reader, mr.mapName + "_" + x + "_" + y + mr.extensionFicheroImagen);
                if (!chunk.exists()) chunk = new File((File) reader, "set" + File.separator + chunk.getName());
                return chunk.exists() ? BitmapFactory.decodeFile(chunk.getPath()) : null;
            case RMAP:
                Object[] rmap = (Object[]) reader;
                CMapDownloader.RmapFile f = (CMapDownloader.RmapFile) rmap[0];
                synchronized (rmap[1]) {
                    // the file's levels go from the most detailed, the map's from the widest
                    return decode(f.readTile((RandomAccessFile) rmap[1], f.zoomLevels.length - 1 - index, x, y));
                }
            case IMG:
                return ((MapImgDownloader) reader).getImagen(x, y, layer.nivelCapa);
            case OZF:
                OzfReader ozf = (OzfReader) reader;
                return ozf.tiles[ozf.tiles.length - 1 - index].decodeBitmap(x, y);
            case PDF:
                // the first page, 2^index times its size at 72 dpi, on a white chunk
                PdfRenderer pdf = (PdfRenderer) reader;
                Bitmap b = Bitmap.createBitmap(layer.anchoImagen, layer.altoImagen, Bitmap.Config.ARGB_8888);
                b.eraseColor(0xFFFFFFFF);
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.setScale(1 << index, 1 << index);
                matrix.postTranslate(-x * layer.anchoImagen, -y * layer.altoImagen);
                synchronized (pdf) {
                    try (PdfRenderer.Page page = pdf.openPage(0)) {
                        page.render(b, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                return b;
            default:
                return null;
        }
    }

    private static Bitmap decode(byte[] b) {
        return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * An OziExplorer image: its levels from the .ozf2 file (the most detailed first), placed by the
     * corners (MMPXY pixel, MMPLL longitude/latitude) of the OziExplorer .map of the same name.
     */
    static MapaRaiz readOzf(File file) throws Exception {
        String base = file.getName().substring(0, file.getName().length() - 5);
        File cal = null;
        File[] siblings = file.getParentFile().listFiles();
        for (File s : siblings == null ? new File[0] : siblings) {
            if (s.getName().equalsIgnoreCase(base + ".map")) cal = s;
        }
        if (cal == null) throw new Exception("no calibration: " + base + ".map");
        int[][] xy = new int[4][];
        double[][] ll = new double[4][];
        String projection = "Latitude/Longitude";
        try (BufferedReader r = new BufferedReader(new FileReader(cal))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.split(",");
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                if (f[0].equals("MMPXY") && f.length >= 4) {
                    xy[Integer.parseInt(f[1]) - 1] = new int[]{Integer.parseInt(f[2]), Integer.parseInt(f[3])};
                } else if (f[0].equals("MMPLL") && f.length >= 4) {
                    ll[Integer.parseInt(f[1]) - 1] = new double[]{Double.parseDouble(f[2]), Double.parseDouble(f[3])};
                } else if (f[0].equals("Map Projection") && f.length > 1) {
                    projection = f[1];
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            if (xy[i] == null || ll[i] == null) throw new Exception("no calibration: " + cal.getName());
        }
        // corners top-left, bottom-right, top-right, bottom-left: told by their pixels
        int[] corner = new int[4];
        for (int i = 1; i < 4; i++) {
            int s = xy[i][0] + xy[i][1], d = xy[i][0] - xy[i][1];
            if (s < xy[corner[0]][0] + xy[corner[0]][1]) corner[0] = i;
            if (s > xy[corner[1]][0] + xy[corner[1]][1]) corner[1] = i;
            if (d > xy[corner[2]][0] - xy[corner[2]][1]) corner[2] = i;
            if (d < xy[corner[3]][0] - xy[corner[3]][1]) corner[3] = i;
        }
        OzfReader ozf = new OzfReader(file);
        try {
            ozf.open();
            MapaRaiz mr = new MapaRaiz();
            mr.mapName = base;
            mr.dirMap = file.getAbsolutePath();
            mr.projection = projection;
            mr.online = false;
            int n = ozf.tiles.length;
            mr.capasMapa = new Mapa[n];
            for (int k = 0; k < n; k++) {
                OzfReader.Tile level = ozf.tiles[n - 1 - k];
                double scale = level.tileX / (double) ozf.tiles[0].tileX;
                Mapa m = new Mapa();
                m.nivelCapa = k;
                m.anchoPuntosCalibracion = level.tileX;
                m.altoPuntosCalibracion = level.tileY;
                m.anchoImagen = ozf.tileSize;
                m.altoImagen = ozf.tileSize;
                m.numeroImagenesX = level.width;
                m.numeroImagenesY = level.height;
                for (int i = 0; i < 4; i++) {
                    int c = corner[i];
                    m.puntos[i] = new PuntoMapa((int) Math.round(xy[c][0] * scale), (int) Math.round(xy[c][1] * scale), ll[c][0], ll[c][1], 0);
                }
                mr.capasMapa[k] = m;
            }
            return mr;
        } finally {
            ozf.close();
        }
    }
}
