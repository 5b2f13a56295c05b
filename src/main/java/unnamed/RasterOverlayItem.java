package unnamed;

import java.util.Date;

/**
 * A ground overlay whose picture is a calibrated raster map (gridSettings): the map's file is the
 * image and its first level's corners place it on the ground.
 */
public class RasterOverlayItem extends HiddenPoi {
    public MapSource gridSettings;

    public RasterOverlayItem(Track track, int x, int y, double longitude, double latitude, float altitude, Date date, int type, String title, String description, MapSource gridSettings) {
        super(track, x, y, longitude, latitude, altitude, date, type, title, description, false);
        this.gridSettings = gridSettings;
    }

    public MapSource getGridSettings() {
        return gridSettings;
    }
}
