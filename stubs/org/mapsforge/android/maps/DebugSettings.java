package org.mapsforge.android.maps;

/**
 * Stand-in for mapsforge 0.3's DebugSettings: what debug marks to draw on rendered tiles.
 */
public class DebugSettings {

    public final boolean drawTileCoordinates;
    public final boolean drawTileFrames;
    public final boolean highlightWaterTiles;

    public DebugSettings(boolean drawTileCoordinates, boolean drawTileFrames, boolean highlightWaterTiles) {
        this.drawTileCoordinates = drawTileCoordinates;
        this.drawTileFrames = drawTileFrames;
        this.highlightWaterTiles = highlightWaterTiles;
    }
}
