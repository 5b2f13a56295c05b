package unnamed;

import java.io.FileInputStream;

/**
 * A Mapsforge map file as the vector map's base (read from an open stream), with the preferred
 * language of names.
 */
public class MapsforgeSource extends AbstractLayerConfig {

    private FileInputStream mapStream;
    private String preferredLanguage;
    private MapDataReader reader;

    public MapsforgeSource() {
    }

    public void setMapFileInputStream(FileInputStream stream) {
        this.mapStream = stream;
    }

    public void setPreferredLanguage(String language) {
        this.preferredLanguage = language;
    }

    @Override
    public FileOpenResult open() {
        try {
            reader = new MapDataReader(mapStream, preferredLanguage);
            return FileOpenResult.SUCCESS;
        } catch (Exception e) {
            return new FileOpenResult(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void initialize() {
        if (reader == null) open();
    }

    @Override
    public void close() {
        try {
            if (mapStream != null) mapStream.close();
        } catch (java.io.IOException ignored) {
        }
    }

    /** Map files are drawn by the (inert) renderer; there is no tile stream to read. */
    @Override
    public TileSink createLayer() {
        return null;
    }
}
