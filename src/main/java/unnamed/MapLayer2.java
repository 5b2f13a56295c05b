package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.actividades.MapViewController;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tiles of one map for the map view. Tiles are read from the map on a worker thread; a tile
 * not yet in memory is queued and the listener is told when it arrives. At most setZoom(n) tiles
 * are kept, the least recently used going first.
 */
public class MapLayer2 {
    public final MapSource source;
    public final boolean altSource;
    public final boolean opened;
    public boolean showLabels = true;
    public MapViewController.MapEventListener listener;

    // Kept tiles by key, in access order
    public final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(64, 0.75f, true);
    // Tiles waiting to be read, newest first
    public final ArrayDeque<Tile> pending = new ArrayDeque<>();
    public int capacity = 9;
    public Thread worker;
    public boolean stopped;

    public MapLayer2(MapSource source, boolean altSource) {
        this.source = source;
        this.altSource = altSource;
        this.opened = source != null;
        open();
    }

    public static long key(int x, int y, int zoom) {
        return ((long) zoom << 56) | ((long) (x & 0xFFFFFFF) << 28) | (y & 0xFFFFFFF);
    }

    /** True when the map could be opened and its tiles can be read. */
    public boolean isLoading() {
        return opened;
    }

    /** How many tiles are kept in memory. */
    public void setZoom(int totalTiles) {
        synchronized (tiles) {
            capacity = Math.max(1, totalTiles);
            trim();
        }
    }

    public void setListener(MapViewController.MapEventListener listener) {
        this.listener = listener;
    }

    public void setTrackListener(MapViewController.MapEventListener listener) {
        setListener(listener);
    }

    public void setShowLabels(boolean showLabels) {
        if (this.showLabels != showLabels) {
            this.showLabels = showLabels;
            reload();
        }
    }

    /**
     * The tile's bitmap when it is in memory; otherwise the tile is queued for reading and null
     * is returned.
     */
    public Bitmap getTile(int x, int y, int zoom, int tileSize) {
        long k = key(x, y, zoom);
        synchronized (tiles) {
            Tile t = tiles.get(k);
            if (t == null) {
                t = new Tile(x, y, zoom, tileSize);
                tiles.put(k, t);
                trim();
            }
            if (t.bitmap != null) return t.bitmap;
            if (t.state == Tile.TileState.CREATED) {
                t.state = Tile.TileState.REQUESTED;
                pending.addFirst(t);
                tiles.notifyAll();
            }
            return null;
        }
    }

    // Called with the tiles lock held
    private void trim() {
        Iterator<Map.Entry<Long, Tile>> it = tiles.entrySet().iterator();
        while (tiles.size() > capacity && it.hasNext()) {
            Tile t = it.next().getValue();
            it.remove();
            pending.remove(t);
            t.setBitmap(null);
        }
    }

    /** Starts (again) the reading of queued tiles. */
    public void open() {
        synchronized (tiles) {
            stopped = false;
            if (worker != null && worker.isAlive()) return;
            worker = new Thread(this::readLoop, "tiles");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void readLoop() {
        while (true) {
            Tile t;
            synchronized (tiles) {
                while (!stopped && pending.isEmpty()) {
                    try {
                        tiles.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (stopped) return;
                t = pending.pollFirst();
                t.state = Tile.TileState.DOWNLOADING;
            }
            Bitmap b = null;
            try {
                b = readTile(t);
            } catch (Exception e) {
                // a tile that can't be read stays empty
            }
            synchronized (tiles) {
                t.state = b != null ? Tile.TileState.DOWNLOADED : Tile.TileState.ERROR;
                if (tiles.get(key(t.column, t.row, t.zoom)) == t) t.setBitmap(b);
                else if (b != null) Tile.recycleBitmap(b);
            }
            MapViewController.MapEventListener l = listener;
            if (b != null && l != null) l.onMapEvent(t);
        }
    }

    /** Reads one tile of the map. */
    public Bitmap readTile(Tile tile) {
        return source.readTile(tile.column, tile.row, tile.zoom, altSource);
    }

    /** Drops the queued reads. */
    public void reset() {
        synchronized (tiles) {
            for (Tile t : pending) t.state = Tile.TileState.CREATED;
            pending.clear();
        }
    }

    /** Frees the tiles in memory; they are read again when asked for. */
    public void release() {
        synchronized (tiles) {
            pending.clear();
            for (Tile t : tiles.values()) t.setBitmap(null);
            tiles.clear();
        }
    }

    public void reload() {
        release();
        invalidate();
    }

    public void invalidate() {
        MapViewController.MapEventListener l = listener;
        if (l != null) l.onMapEvent(null);
    }

    /** Stops the reading thread; open starts it again. */
    public void stop() {
        synchronized (tiles) {
            stopped = true;
            for (Tile t : pending) t.state = Tile.TileState.CREATED;
            pending.clear();
            tiles.notifyAll();
        }
    }
}
