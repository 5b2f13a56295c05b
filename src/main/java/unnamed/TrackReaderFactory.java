package unnamed;

/**
 * Opens POI files (Mapsforge POI SQLite databases) as TrackReader.
 */
public final class TrackReaderFactory {

    private TrackReaderFactory() {
    }

    /** Throws when the file is missing or is not a POI database. */
    public static TrackReader open(String path, boolean readOnly) {
        return new TrackReader(path, readOnly);
    }
}
