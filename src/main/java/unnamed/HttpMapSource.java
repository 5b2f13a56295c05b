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

    /** The size of the server's tiles; a copy served in larger tiles (withSize) joins them. */
    private int serverTileSize = 256;

    @Override
    public void setTileSize(int tileSize) {
        super.setTileSize(tileSize);
        serverTileSize = tileSize;
    }

    /**
     * The tile of the map's tile size: the server's tile, or the server's tiles of the same zoom
     * that it covers, side by side (null when locked or none came).
     */
    @Override
    public android.graphics.Bitmap readTile(int column, int row, int zoom, boolean alt) {
        // maps with no server (blank map, terrain layers) are drawn by the map itself
        if (getUrl() == null) {
            return super.readTile(column, row, zoom, alt);
        }
        if (locked) {
            return null;
        }
        int n = Math.max(1, size() / serverTileSize);
        if (n == 1) {
            return readServerTile(column, row, zoom);
        }
        android.graphics.Bitmap joined = null;
        for (int i = 0; i < n * n; i++) {
            android.graphics.Bitmap b = readServerTile(column * n + i % n, row * n + i / n, zoom);
            if (b == null) continue;
            if (joined == null) joined = android.graphics.Bitmap.createBitmap(size(), size(), android.graphics.Bitmap.Config.ARGB_8888);
            int left = i % n * serverTileSize, top = i / n * serverTileSize;
            new android.graphics.Canvas(joined).drawBitmap(b, null, new android.graphics.Rect(left, top, left + serverTileSize, top + serverTileSize), null);
            b.recycle();
        }
        return joined;
    }

    /** Fetches one tile from the map's server (null when missing). */
    public android.graphics.Bitmap readServerTile(int column, int row, int zoom) {
        try {
            byte[] b = new HttpEngine().get(getTileUrl(column, row, zoom));
            return b == null ? null : android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }
}
