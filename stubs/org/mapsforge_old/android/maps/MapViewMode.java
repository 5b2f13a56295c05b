package org.mapsforge_old.android.maps;

/**
 * Stand-in for mapsforge 0.2's MapViewMode: how the map tiles are made.
 */
public enum MapViewMode {
    CANVAS_RENDERER, MAPNIK_TILE_DOWNLOAD, OPENCYCLEMAP_TILE_DOWNLOAD, OSMARENDER_TILE_DOWNLOAD
}
