/*
 * A geocache waypoint: the Waypoint base holds position, date, type and texts, and this class adds
 * the cache code, found date, notes, link, link text and image. Several accessor pairs (getCache,
 * getCacheCode and getCacheId, with their setters) read and write the same cache field, so a
 * change through any one of them shows in all.
 */
package unnamed;

import java.util.Date;

/**
 * A waypoint of type 2, a geocache: its cache code (database column poicache), the date it was
 * found, notes, the link and its text, and an image.
 */
public class GeocachePoi extends Waypoint {
    public String cache;
    public Date foundDate;
    public String notes;
    public String url;
    public String urlName;
    public String imageUri;

    public GeocachePoi(Track track, int x, int y, double longitude, double latitude, float altitude, Date date, int type, String title, String description,
                       String cache, String urlName, String url, String notes, String imageUri) {
        // foundDate is not a constructor argument, so it stays null until setFoundDate is called.
        super(track, x, y, longitude, latitude, altitude, date, type, title, description);
        this.cache = cache;
        this.urlName = urlName;
        this.url = url;
        this.notes = notes;
        this.imageUri = imageUri;
    }

    /** A geocache with the position, type, texts, folder and owners of item. */
    public static GeocachePoi fromItem(MapOverlayItem item) {
        // The item's group becomes the track and its zoomLevel is passed as the waypoint type; the
        // cache code, link text, link, notes and image start as null.
        GeocachePoi poi = new GeocachePoi(item.group, item.x, item.y, item.longitude, item.latitude, item.altitude, item.date, item.zoomLevel,
                item.title, item.description, null, null, null, null, null);
        poi.name = item.name;
        poi.alias = item.alias;
        poi.trackId = item.trackId;
        poi.sourceId = item.sourceId;
        // Assigns the reference, so the new point and the item share the same items object.
        poi.items = item.items;
        return poi;
    }

    public static GeocachePoi fromWaypoint(MapOverlayItem item) {
        return fromItem(item);
    }

    public static GeocachePoi fromOverlayItem(MapOverlayItem item) {
        return fromItem(item);
    }

    public String getCache() {
        return cache;
    }

    /**
     * Same field as getCache and getCacheId.
     */
    public String getCacheCode() {
        return cache;
    }

    public void setCacheCode(String code) {
        this.cache = code;
    }

    public String getCacheId() {
        return cache;
    }

    public void setCacheId(String id) {
        this.cache = id;
    }

    public Date getDate() {
        return date;
    }

    public Date getFoundDate() {
        return foundDate;
    }

    public void setFoundDate(Date foundDate) {
        this.foundDate = foundDate;
    }

    /** The link text shown above the description, or null. */
    public String getHeader() {
        return urlName;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getNotes() {
        return notes;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }
}
