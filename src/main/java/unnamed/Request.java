package unnamed;

import org.mapsforge.map.model.DisplayModel;

/**
 * Display settings of map rendering: the device and user scale factors, the tile size they give
 * (256 px scaled, rounded to a multiple of tileSizeMultiple, unless a fixed size is set) and the
 * background colour of rendered tiles. The renderer takes them as a Mapsforge display model.
 */
public class Request {
    /** Screen density factor, shared by every renderer. */
    public static float deviceScaleFactor = 1f;

    public static final int DEFAULT_TILE_SIZE = 256;

    public float userScaleFactor = 1f;
    public int fixedTileSize;
    public int tileSizeMultiple = 64;
    public int background = 0xffeeeeee;

    public Request() {
    }

    public int getTileSize() {
        if (fixedTileSize > 0) return fixedTileSize;
        float size = DEFAULT_TILE_SIZE * deviceScaleFactor * userScaleFactor;
        int multiple = Math.max(1, tileSizeMultiple);
        return Math.max(multiple, Math.round(size / multiple) * multiple);
    }

    public void setFixedTileSize(int tileSize) {
        this.fixedTileSize = tileSize;
    }

    public void setTileSizeMultiple(int multiple) {
        this.tileSizeMultiple = multiple;
    }

    public void setUserScaleFactor(float factor) {
        this.userScaleFactor = factor;
    }

    public void setBackground(int color) {
        this.background = color;
    }

    private DisplayModel displayModel;

    /** The display model of these settings, made on first use (the settings are complete then). */
    public synchronized DisplayModel getDisplayModel() {
        if (displayModel == null) {
            DisplayModel.setDeviceScaleFactor(deviceScaleFactor);
            DisplayModel m = new DisplayModel();
            m.setTileSizeMultiple(tileSizeMultiple);
            m.setUserScaleFactor(userScaleFactor);
            if (fixedTileSize > 0) {
                m.setFixedTileSize(fixedTileSize);
            }
            m.setBackgroundColor(background);
            displayModel = m;
        }
        return displayModel;
    }
}
