package org.mapsforge.android.maps.mapgenerator.tiledownloader;

import org.mapsforge.core.Tile;

/**
 * Stand-in for mapsforge 0.3's MapnikTileDownloader: OpenStreetMap standard tiles.
 */
public class MapnikTileDownloader extends TileDownloader {

    @Override
    protected String getTileUrl(Tile tile) {
        return "https://tile.openstreetmap.org/" + tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY + ".png";
    }
}
