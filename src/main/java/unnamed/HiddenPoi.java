package unnamed;

import java.util.Date;

/**
 * A KML GroundOverlay: an image (bitmap) laid over the box given by its north, south, east and west
 * edges, drawn with an alpha of 0..255. It is never stored in the database. The corners are
 * {latitude, longitude} in KML order: lower left, lower right, upper right, upper left.
 */
public class HiddenPoi extends Waypoint {
    public double north;
    public double south;
    public double east;
    public double west;
    public int overlayAlpha = 255;
    public boolean multi;

    public HiddenPoi(Track track, int x, int y, double longitude, double latitude, float altitude, Date date, int type, String title, String description, boolean multi) {
        super(track, x, y, longitude, latitude, altitude, date, type, title, description);
        this.multi = multi;
    }

    /** The item sits at the centre of its box. */
    public final void centre() {
        this.latitude = (north + south) / 2.0;
        this.longitude = (east + west) / 2.0;
        this.lat = this.latitude;
        this.lon = this.longitude;
    }

    public void setNorth(double north) {
        this.north = north;
        centre();
    }

    public void setSouth(double south) {
        this.south = south;
        centre();
    }

    public void setEast(double east) {
        this.east = east;
        centre();
    }

    public void setWest(double west) {
        this.west = west;
        centre();
    }

    public double[] getCorner1() {
        return new double[]{south, west};
    }

    public double[] getCorner2() {
        return new double[]{south, east};
    }

    public double[] getCorner3() {
        return new double[]{north, east};
    }

    public double[] getCorner4() {
        return new double[]{north, west};
    }

    public int getAlpha() {
        return overlayAlpha;
    }

    public void setAlpha(int alpha) {
        this.overlayAlpha = alpha;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
