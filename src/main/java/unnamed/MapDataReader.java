package unnamed;

import org.mapsforge.map.reader.MapFile;

import java.io.FileInputStream;

/**
 * An open Mapsforge map file (the served reader), with the preferred languages for names.
 */
public class MapDataReader extends MapFile {

    public final String preferredLanguages;

    public MapDataReader(FileInputStream stream, String preferredLanguages) {
        super(stream, preferredLanguages);
        this.preferredLanguages = preferredLanguages;
    }

    /** The languages the map has names in (e.g. {"en", "de"}), or null. */
    public String[] getLanguages() {
        return getMapLanguages();
    }
}
