/*
 * A map marker: a geographic point with a pixel position, text, attached media items and a picture
 * used for drawing and hit tests. refresh fetches an icon from the shared type table, and
 * setBitmap turns the picture size and anchor settings into anchor and offset pixels, which isNear
 * and collidesWith then use. The ownsBitmap flag marks a picture that finalize may recycle. Table
 * icons and clones never own theirs; pictures loaded from media do. addItem and addItems keep
 * media without duplicates of what is already held.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class MapOverlayItem extends GeoPoint implements Feature2, MapElement, Cloneable {
    /**
     * Created lazily in getTypeTable, under that method's lock.
     */
    public static MarkerTypes typeTable;
    /**
     * Read once when the class loads, so the three sizes below do not follow later changes of
     * sizeScale.
     */
    public static final float baseScale = Aplicacion.instance.config.sizeScale;
    /**
     * For example, with sizeScale 2 the touch radius is 50 pixels.
     */
    public static final float touchRadius = 25.0f * baseScale;
    public static final float largeSize = 80.0f * baseScale;
    public static final float lineWidth = 6.0f * baseScale;
    public String title = "";
    public String description = "";
    /**
     * -1 means not stored; isPersisted tests trackId > -1.
     */
    public long trackId = -1L;
    public long sourceId = -1L;
    public long[] pointIds = new long[0];
    public long parentId = -1L;
    public int limit = 25;
    public ItemType type = ItemType.NORMAL;
    /** For a CLUSTER item: the WaypointCluster it stands for. */
    public Object clusterData;
    public String name;
    public Date date;
    /**
     * getTypeName and refresh use this value as the key into the type table. In refresh, 3 is the
     * level that may show a photo.
     */
    public int zoomLevel;
    /**
     * Holds four values from setBounds: min latitude, min longitude, max latitude and max
     * longitude. updateBounds rewrites the second.
     */
    public double[] bounds;
    public boolean selected;
    public boolean ownsBitmap;
    public Bitmap bitmap;
    public int bitmapWidth;
    public int bitmapHeight;
    public int anchorX;
    public int anchorY;
    public int offsetX;
    public int offsetY;
    public Object payload;
    /**
     * When set, horizontalAnchor is a pixel position instead of a fraction of the width.
     */
    public boolean fixedAnchor;
    public float horizontalAnchor = 0.5f;
    public float verticalAnchor;
    /**
     * When set, verticalAnchor counts pixels up from the bottom instead of a fraction of the
     * height.
     */
    public boolean bottomAligned;
    public Bounds style;
    public String alias;
    public String tag;
    public boolean visible = true;
    public Track group;
    public ArrayList items;
    public String extra;
    public double heading;
    public String label;
    public String source;
    public int level;
    /** Opacity of the marker picture, 0 to 1. */
    public float alpha = 1f;
    /** The shape this marker stands for, when it marks a polyline or polygon. */
    public PolylineShape polyline;
    /** Ground elevation at the marker, in metres. */
    public float elevation;
    /** Marker size set by the route planner: 30 while planning, 0 for the final track. */
    public int iconSize;

    public MapOverlayItem(Track track, int x, int y, double latitude, double longitude, float precision, Date date, int zoomLevel, String title, String description) {
        super(x, y, latitude, longitude, precision);
        // A null date becomes the time of construction.
        this.date = date != null ? date : new Date();
        this.zoomLevel = zoomLevel;
        if (title != null) {
            this.title = title;
        }
        if (description != null) {
            this.description = description;
        }
        // A null track leaves sourceId at -1 and name null.
        if (track != null) {
            this.sourceId = track.trackId;
            this.name = track.group;
        }
        this.group = track;
    }

    public MapOverlayItem(Track track, int x, int y, double latitude, double longitude, float precision, Date date, int zoomLevel, String title, String description, String alias) {
        this(track, x, y, latitude, longitude, precision, date, zoomLevel, title, description);
        this.alias = alias;
    }

    public static synchronized MarkerTypes getTypeTable() {
        if (typeTable == null) {
            typeTable = new MarkerTypes();
        }
        return typeTable;
    }

    public static boolean isTypeAllowed(int type) {
        // Rejects 1000 through 1100 inclusive, and also 15 and 38. For example, 999 and 1101 pass
        // and 1050 fails.
        return (type < 1000 || type > 1100) && type != 38 && type != 15;
    }

    public MapOverlayItem copy() {
        // Rebuilt through the constructor, so sourceId and name come again from the group. Only
        // items and heading are carried over; items becomes a new list holding the same media. The
        // bitmap, bounds, type and the other fields stay at their defaults.
        MapOverlayItem clone = new MapOverlayItem(this.group, this.x, this.y, this.latitude, this.longitude, this.altitude, this.date, this.zoomLevel, this.title, this.description, this.alias);
        if (this.items != null)
            clone.items = new ArrayList(items);
        clone.heading = this.heading;

        return clone;
    }

    public double[] getBounds() {
        return bounds;
    }

    /** The values set with setBounds; for a no-go point the first is its radius in metres. */
    public double[] getExtraData() {
        return bounds;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTypeName() {
        // zoomLevel goes to getEntry as it is; refresh may first map 0 and 1 to 0.
        return getTypeTable().getEntry(this.zoomLevel).name;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public final boolean isNew(MediaItem mediaItem) {
        // items must be non-null here; addItems creates the list before it uses this filter.
        return !items.contains(mediaItem);
    }

    public final void loadItemBitmap(MediaItem mediaItem) {
        Bitmap result = BitmapUtils.loadPicture(mediaItem.getPath());
        // Reset so the picture is anchored at its bottom edge in either vertical mode.
        this.verticalAnchor = 0.0f;
        // setBitmap ignores a null result, so a failed load leaves the table icon in place.
        setBitmap(result, true);
        if (result != null) this.ownsBitmap = true;
        // The event is published whether or not the picture loaded.
        Aplicacion.instance.progressNotifier.publish(new AppEvent(0));
    }

    public void setBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.bounds = new double[]{minLatitude, minLongitude, maxLatitude, maxLongitude};
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBitmap(Bitmap bitmap, boolean ownsBitmap) {
        if (bitmap == null) return;
        this.ownsBitmap = ownsBitmap;
        this.bitmap = bitmap;
        this.bitmapHeight = bitmap.getHeight();
        this.bitmapWidth = bitmap.getWidth();
        // For a 40 by 60 picture with fractions 0.5 and 0.2 and no flags, anchorY is 60 × 0.8 =
        // 48, anchorX is 20, offsetX is 0 and offsetY is (0.5 − 0.2) × 60 = 18. With
        // bottomAligned, a verticalAnchor of 10 gives anchorY 50.
        this.anchorY = (int) (bottomAligned ? (float) this.bitmapHeight - verticalAnchor : (float) this.bitmapHeight * (1.0f - verticalAnchor));
        this.anchorX = (int) (fixedAnchor ? this.horizontalAnchor : this.bitmapWidth * horizontalAnchor);
        // In fixed mode, bitmapWidth / 2 is integer division.
        this.offsetX = (int) (fixedAnchor ? this.horizontalAnchor - this.bitmapWidth / 2 : (this.horizontalAnchor - 0.5f) * this.bitmapWidth);
        this.offsetY = bottomAligned ? (int) (bitmapHeight / 2 - verticalAnchor) : (int) ((0.5f - verticalAnchor) * bitmapHeight);
    }

    public void refresh(boolean checkLowZoom) {
        final MediaItem item;
        // Cleared first, so finalize stops recycling the current picture, even when the table icon
        // is null and setBitmap keeps the old one.
        this.ownsBitmap = false;
        int effectiveZoom = this.zoomLevel;
        if (checkLowZoom && effectiveZoom <= 1) {
            effectiveZoom = 0;
        }
        IconEntry iconEntry = getTypeTable().getEntry(effectiveZoom);
        // Table anchors replace the current ones only when they differ from the defaults 0 and
        // 0.5, so a custom anchor survives an entry with default values.
        if (iconEntry.verticalAnchor != 0.0f)
            this.verticalAnchor = iconEntry.verticalAnchor;
        if (iconEntry.horizontalAnchor != 0.5f) {
            this.horizontalAnchor = iconEntry.horizontalAnchor;
        }
        setBitmap(iconEntry.getBitmap(), false);
        // Only with config photoIcons, level 3 and an image as the first item is the picture loaded in
        // place of the icon.
        if (Aplicacion.instance.config.photoIcons && effectiveZoom == 3 && !this.getItems().isEmpty()) {
            // The picture loads on the worker executor; until then the table icon stays shown.
            item = (MediaItem) this.items.get(0);
            if (item.type.equals(MediaItem.MediaType.IMAGEN)) {
                Aplicacion.instance.getWorkerExecutor().submit(() -> loadItemBitmap(item));
            }
        }
    }

    public void setTitle(String value) {
        this.title = value == null ? "" : value;
    }

    // Hit test of the rotated and scaled icon offset against the touch radius
    public boolean isNear(MapContext.OverlayListener listener) {
        // Both the tolerance and the offset scale with listener.scale. The test is a square, not a
        // circle: at scale 1, with no rotation and offsetY 18, the touch y must lie strictly
        // between this.y − 43 and this.y + 7.
        float radius = touchRadius * listener.scale;
        return Math.abs(this.x - listener.x - listener.scale * ((float) this.offsetX * listener.cos - (float) this.offsetY * listener.sin)) < radius && Math.abs(this.y - listener.y - listener.scale * ((float) this.offsetX * listener.sin + (float) this.offsetY * listener.cos)) < radius;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Only owned pictures are recycled.
        if (this.ownsBitmap && this.bitmap != null) {
            BitmapUtils.recycle(this.bitmap);
        }
    }

    @Override
    public double[] getCenter() {
        // Longitude comes first in the returned pair.
        return new double[]{this.longitude, this.latitude};
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean isPersisted() {
        // Only trackId counts; sourceId does not.
        return this.trackId > -1;
    }

    @Override
    public void addItem(MediaItem mediaItem) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        // Duplicates by equals are dropped, so adding the same media again does nothing.
        if (items.contains(mediaItem)) {
            return;
        }
        this.items.add(mediaItem);
    }

    @Override
    /** The item's media (the list getItems gives). */
    public List<MediaItem> getMediaItems() {
        return getItems();
    }

    public List<MediaItem> getItems() {
        // With no list yet, an immutable empty list is returned, so additions must go through
        // addItem or addItems. Otherwise the live list itself is returned.
        return this.items == null ? Collections.emptyList() : this.items;
    }

    @Override
    public void updateBounds(CoefficientProvider coefficientProvider, int[] coefficientArray) {
        super.updateBounds(coefficientProvider, coefficientArray);
        double[] savedBounds = this.bounds;
        if (savedBounds != null) {
            coefficientProvider.getTransformedInts(savedBounds[2], savedBounds[3], coefficientArray);
            // After getTransformedInts fills coefficientArray, the second bound becomes the pixel
            // distance from x to the projected max corner, not a longitude. The other three values
            // stay as they were.
            setBounds(savedBounds[0], Math.abs(this.x - coefficientArray[0]), savedBounds[2], savedBounds[3]);
        }
    }

    /**
     * Icon boxes in map pixels, each spanning the bitmap around its anchor. Items of other kinds
     * never collide with a marker.
     */
    @Override
    public boolean collidesWith(MapElement other, RotationTransform rotation) {
        if (!(other instanceof MapOverlayItem)) return false;
        MapOverlayItem o = (MapOverlayItem) other;
        int left = this.x - this.anchorX, top = this.y - this.anchorY;
        int oLeft = o.x - o.anchorX, oTop = o.y - o.anchorY;
        // The comparisons are strict, so boxes that only touch do not collide. For example, widths
        // of 20 at left 0 and at left 20 give 20 < 20, which is false.
        return left < oLeft + o.bitmapWidth && oLeft < left + this.bitmapWidth
                && top < oTop + o.bitmapHeight && oTop < top + this.bitmapHeight;
    }

    /** Markers stay until they are removed. */
    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public void setDescription(String value) {
        this.description = value == null ? "" : value;
    }

    @Override
    public void setVisible(boolean value) {
        this.visible = value;
    }

    public void addItems(List list) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        // isNew checks the list as it was before addAll, so an element repeated in the argument is
        // added each time it appears.
        items.addAll((Collection) ((List<MediaItem>) list).stream().filter(this::isNew).collect(Collectors.toList()));
    }

    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    @Override
    public MapOverlayItem clone() {
        // The bitmap is dropped and ownership cleared, so finalize on the clone recycles nothing.
        // bounds, items and pointIds get their own array or list, and items still holds the same
        // media objects.
        MapOverlayItem clone = (MapOverlayItem) super.clone();
        clone.ownsBitmap = false;
        clone.bitmap = null;
        if (bounds != null)
            clone.bounds = Arrays.copyOf(bounds, bounds.length);
        if (items != null)
            clone.items = new ArrayList(items);
        if (pointIds != null)
            clone.pointIds = Arrays.copyOf(pointIds, pointIds.length);
        return clone;
    }

    public enum ItemType {
        NORMAL,
        TRACK,
        EDITABLE,
        MAPA,
        POLYGON,
        CLUSTER,
        OVERLAY,
        NONE,
        OSM_NODE,
        RULER,
        TRACK2,
        OSM_NODE_SEARCH,
        SARTEAM;

        /**
         * Builds a new array on every call, with the constants in declaration order.
         */
        public static ItemType[] allValues() {
            return new ItemType[] {NORMAL,
                    TRACK,
                    EDITABLE,
                    MAPA,
                    POLYGON,
                    CLUSTER,
                    OVERLAY,
                    NONE,
                    OSM_NODE,
                    RULER,
                    TRACK2,
                    OSM_NODE_SEARCH,
                    SARTEAM
            };
        }

    }
}
