/*
 * Hands out a batch of Tile2 objects one at a time, with every method synchronized on the queue.
 * setTiles installs a batch, poll sorts it before the first take, and the batch is dropped once
 * its last tile is taken, which is what isEmpty reports.
 */
package unnamed;

import java.util.Arrays;
import java.util.logging.Logger;

public class TileQueue {
    public static final Logger LOGGER = Logger.getLogger(TileQueue.class.getName());

    public Tile2[] tiles;

    public int index = 0;

    public synchronized void clear() {
        if (tiles == null) {
            index = 0;
            return;
        }
        final int len = tiles.length;
        // Visits only tiles not yet taken; those passing hasState(18) are set back to state 1.
        for (int i = index; i < len; i++) {
            final Tile2 t = tiles[i];
            if (t.hasState(18)) {
                t.setState((byte) 1);
            } else {
                LOGGER.fine("Wrong tile in queue " + t + " " + t.getState());
            }
            tiles[i] = null;
        }
        index = 0;
        tiles = null;
    }

    /** Takes the queued tiles again from the first. */
    public synchronized void restart() {
        // For example, 5 tiles with index 2 keep the last 3, which poll then sorts again.
        if (tiles != null && index > 0) {
            tiles = Arrays.copyOfRange(tiles, index, tiles.length);
        }
        index = 0;
    }

    public synchronized boolean isEmpty() {
        return tiles == null;
    }

    public synchronized Tile2 poll() {
        if (tiles == null) {
            return null;
        }
        if (index == 0 && tiles.length > 1) {
            // order the whole batch before the first tile is taken
            ArraySorter.sort(tiles, 0, tiles.length);
        }
        final Tile2 ret = tiles[index];
        tiles[index++] = null;
        if (index == tiles.length) {
            tiles = null;
        }
        return ret;
    }

    public synchronized void setTiles(Tile2[] tiles) {
        this.tiles = tiles;
        this.index = 0;
    }
}
