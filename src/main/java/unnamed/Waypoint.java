package unnamed;

import java.util.Date;

/**
 * A user waypoint: a map item of a track with its folder, type, icon and links. The constructors
 * take longitude before latitude, as MapOverlayItem does. A Waypoint made from just a position is
 * what the map posts under LOCATION_CHANGED when its centre moves.
 */
public class Waypoint extends Overlay {
    public static final BaseEvent.Type LOCATION_CHANGED = new BaseEvent.Type();

    public Track track;
    /** Link stored with the waypoint (database column poiuri). */
    public String uri;
    /** Colour stored with the waypoint (database column poicolor). */
    public int color;
    /** Built-in marker type, and its name in the type table. */
    public int typeId;
    public String typeName;
    /** An icon of the user's own, cleared when the type changes. */
    public String customIcon;
    /** Icons read from KML/GPX (path or URL), from a search result, or from a point of interest. */
    public String icon;
    public String iconPath;
    public String iconHref;
    public String iconUrl;
    public int iconColor;
    public float iconScale = 1f;
    public float scale = 1f;
    public float alpha = 1f;
    public int labelColor;
    /** KML hotspot of the icon: fractions of its size, or pixels when the Pixels flag is set. */
    public float hotspotX;
    public float hotspotY;
    public boolean hotspotXPixels;
    public boolean hotspotYPixels;
    /** Icon URI chosen from an OSM tag of the point (TagFactory). */
    public String poiTag;
    public String tagStyle;

    public Waypoint(Track track, int x, int y, double longitude, double latitude, float altitude, Date date, int type, String title, String description) {
        super(track, x, y, longitude, latitude, altitude, date, type, title, description);
    }

    public Waypoint(Track track, int x, int y, double longitude, double latitude, float altitude, Date date, int type, String title, String description, String alias) {
        super(track, x, y, longitude, latitude, altitude, date, type, title, description, alias);
    }

    public Waypoint(double latitude, double longitude) {
        this(null, 0, 0, longitude, latitude, 0f, null, 0, null, null);
    }
}
