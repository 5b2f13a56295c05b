package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * An online tile map (tiles fetched over HTTP from its URL template).
 */
public class HttpMapSource extends MapSource implements TrackLayer {

    private static volatile boolean locked;

    private final String key;
    private final boolean downloadable;
    private List headers = new ArrayList();
    private Object tileUrl;

    public HttpMapSource(String key, boolean downloadable) {
        this.key = key;
        this.downloadable = downloadable;
    }

    /** Whether online maps are locked (not to be fetched), e.g. while offline mode is on. */
    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        locked = value;
    }

    /** Key of the source (name and id), used to save it. */
    public String getKey() {
        return key;
    }

    /** Whether areas of it may be downloaded for offline use. */
    public boolean supportsDownload() {
        return downloadable;
    }

    @Override
    public void setHeaders(List headers) {
        this.headers = headers;
    }

    public List getHeaders() {
        return headers;
    }

    @Override
    public void setTileUrl(Object tileUrl) {
        this.tileUrl = tileUrl;
    }

    @Override
    public void setUrlProvider(Object urlProvider) {
        this.tileUrl = urlProvider;
    }

    /** Address of a tile (through the "tile_server_url" setting). */
    public String getTileUrl(int x, int y, int z) {
        if (tileUrl instanceof TileUrlFactory) {
            return ((TileUrlFactory) tileUrl).getTileUrl(x, y, z);
        }
        return TileUrlFactory.create(getUrl(), null, null, 30).getTileUrl(x, y, z);
    }

    /** Fetches the tile from the map's server (null when locked or missing). */
    @Override
    public android.graphics.Bitmap readTile(int column, int row, int zoom, boolean alt) {
        // maps with no server (blank map, terrain layers) are drawn by the map itself
        if (getUrl() == null) {
            return super.readTile(column, row, zoom, alt);
        }
        if (locked) {
            return null;
        }
        try {
            byte[] b = new HttpEngine().get(getTileUrl(column, row, zoom));
            return b == null ? null : android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }
}
