package org.mapsforge.core;

/**
 * Stand-in for mapsforge 0.3's Tile: tile (x, y) at a zoom level, 256 pixels.
 */
public class Tile {

    public static final short TILE_SIZE = 256;

    public final long tileX;
    public final long tileY;
    public final byte zoomLevel;

    public Tile(long tileX, long tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }
}
