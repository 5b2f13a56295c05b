package unnamed;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the header of a Mapsforge map file ("mapsforge binary OSM") from a stream and makes its
 * map entry: a vector map (kind MAPSFORGE) over the Mercator zoom levels, bounded by the file's
 * bounding box.
 */
public class MapFileReader {

    private static final String MAGIC = "mapsforge binary OSM";

    /** The map of the file, or null when it is not a Mapsforge map. */
    @SuppressWarnings("unchecked")
    public static <T> T read(String fileName, String path, FileInputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] magic = new byte[MAGIC.length()];
        data.readFully(magic);
        if (!MAGIC.equals(new String(magic, "US-ASCII"))) {
            return null;
        }
        data.readInt();
        data.readInt();
        data.readLong();
        data.readLong();
        double minLat = data.readInt() / 1e6, minLon = data.readInt() / 1e6;
        double maxLat = data.readInt() / 1e6, maxLon = data.readInt() / 1e6;
        MapSource m = new MapSource();
        String name = fileName.endsWith(".map") ? fileName.substring(0, fileName.length() - 4) : fileName;
        m.setName(name);
        m.setFilePath(path);
        m.setType(MapSource.LayerKind.MAPSFORGE);
        m.setProjection("MERCATORESFERICA");
        m.setTileSize(512);
        MapFactory.setMercatorLevels(m, 6, 21, 512);
        MapFactory.calibrate(m, minLat, minLon, maxLat, maxLon, 512);
        m.setGroup(minLat + "," + minLon + "," + maxLat + "," + maxLon);
        return (T) m;
    }
}
