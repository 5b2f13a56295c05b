package unnamed;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the placemark points of a KML file as geocache points (through KmlParser); null when the
 * file cannot be read.
 */
public final class KmlReader {

    private KmlReader() {
    }

    public static ArrayList<GeocachePoi> read(String path, InputStream is) {
        Track track = new KmlParser().parseKmlFile(path, is);
        if (track == null) return null;
        ArrayList<GeocachePoi> out = new ArrayList<>();
        for (MapOverlayItem item : track.getMarkers()) {
            out.add(item instanceof GeocachePoi ? (GeocachePoi) item : GeocachePoi.fromOverlayItem(item));
        }
        return out;
    }
}
