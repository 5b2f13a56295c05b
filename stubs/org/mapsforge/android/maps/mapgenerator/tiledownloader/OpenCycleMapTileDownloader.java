/*
 * Builds each tile's cycle-map address.
 */
package org.mapsforge.android.maps.mapgenerator.tiledownloader;

import org.mapsforge.core.Tile;

/**
 * Stand-in for mapsforge 0.3's OpenCycleMapTileDownloader: OpenCycleMap tiles.
 */
public class OpenCycleMapTileDownloader extends TileDownloader {

    @Override
    protected String getTileUrl(Tile tile) {
        return "https://tile.thunderforest.com/cycle/" + tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY + ".png";
    }
}
