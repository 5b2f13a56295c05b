package unnamed;

/**
 * Builds the 3D mesh of the height map around a centre pixel (tiles x tiles of the map, heights
 * from the DEM) and tells the screen when it is ready. Inert here: no mesh is built, loading is
 * reported finished at once.
 */
public class HeightMapProcessor {

    /** The screen showing the height map. */
    public interface Callback {
        void onLoadFinished();

        void requestRedraw();
    }

    public final Callback callback;
    public final HeightMapData data;
    public final int tilesX, tilesY, tileSize, tessellation, textureSize, textureFilter;
    public final boolean withDem;
    public final float metersPerPixel;
    public final int centerX, centerY;
    private int locationX, locationY;

    public HeightMapProcessor(Callback callback, HeightMapData data, int tilesX, int tilesY, int tileSize, boolean withDem,
                              int tessellation, int textureSize, int textureFilter, float metersPerPixel, int centerX, int centerY) {
        this.callback = callback;
        this.data = data;
        this.tilesX = tilesX;
        this.tilesY = tilesY;
        this.tileSize = tileSize;
        this.withDem = withDem;
        this.tessellation = tessellation;
        this.textureSize = textureSize;
        this.textureFilter = textureFilter;
        this.metersPerPixel = metersPerPixel;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /** The user's position, in pixels from the centre. */
    public void setLocation(int x, int y) {
        locationX = x;
        locationY = y;
        callback.requestRedraw();
    }
}
