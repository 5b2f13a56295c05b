/*
 * Models a route as an ordered list of polyline segments plus a list of markers, with cached
 * bounds, statistics and markers for the extreme altitude and speed. Most edits to the segment and
 * marker lists build a new list and swap it in, so a list a reader already holds does not change
 * under it; the methods that rebuild the segment list are synchronized. Bounds are kept as
 * {minLat, maxLat, minLon, maxLon}: computeBounds rebuilds them from segment bounds and marker
 * positions, and marker edits only widen them. The altitude and speed setters move their marker
 * and then notify each registered LimitListener. Point loops call getPoints and release with
 * unlockRead in a finally block, and storage work is handed to TrackStorage, TrackDbHelper and
 * TrackRepository.
 */
package unnamed;

import android.os.Bundle;
import android.text.format.DateFormat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Cloneable serves copy, which starts from clone() and then gives the copy its own marker list and
 * its own segment copies.
 */
public class Track extends MapItem implements Cloneable, Annotated {

    /**
     * A value of -1 means no stored id: isSameTrack compares ids only when both tracks have one
     * that is 0 or more.
     */
    public long trackId = -1;
    // Drawing style of a route: 0 plain, 1 planned route or slopes, 2 and 3 other route styles,
    // 4 coloured by segment, 6 low detail.
    public int flags;
    // The part of the route being followed (from, to segment); -1 when the whole route.
    public int sectionStart = -1;
    public int sectionEnd = -1;
    public long lastSavedId = -1;
    public long parentId = -1;
    public int typeId;
    public double minGap = 999;
    public double maxGap = 999;
    public long revision = -1;
    /**
     * Stays null until the first computeBounds; containsPoint, getCenter and the expand methods
     * compute it on demand before they read it.
     */
    public double[] bounds;
    /**
     * Every edit except setMarkers swaps in a new list, so a caller's list from getMarkers stays
     * as it was.
     */
    public List<MapOverlayItem> markers = new ArrayList<>();
    /**
     * setSegments, removeLastSegment and removeSegments add a fresh empty segment when they would
     * leave this list empty, and each keeps currentSegment on the last entry.
     */
    public List<PolylineShape> segments = new ArrayList<>();
    public String baseName;
    public int color;
    public float scale;
    public String author;
    public String group;
    public ElevationProfile style = new ElevationProfile();
    /**
     * The last segment of segments; addNewSegment replaces it only once it holds at least one
     * point.
     */
    public PolylineShape currentSegment;
    public long stoppedTime;
    /**
     * The point count when simplifiedCache was built; getMergedSegments reuses the cache while
     * size() still equals it.
     */
    public int cachedSize;
    /**
     * Null until setAuxMarkers or addAuxMarker; getFirstMarker falls back to it when markers is
     * empty.
     */
    public List<MapOverlayItem> auxMarkers;
    public int lineWidth;
    public int fillColor;
    public Date createdDate;
    public String category;
    public double averageSpeed;
    public double totalTime;
    public double maxSpeed;
    public double unusedAverageSpeed;
    public double minSpeed;
    public double ascent;
    public long startTime;
    public long endTime;
    public Bundle extras;
    public List<MediaItem> mediaItems;
    public String checksum;
    public IbpInfo trackInfo;
    public String comment;
    public String filePath;
    public String description = "";
    public double length;
    public double descent;
    public long duration;
    public MapOverlayItem maxSpeedMarker;
    public MapOverlayItem minAltMarker;
    /**
     * Seeded at the extremes so the first real value replaces them; clearAltitudeMarkers puts
     * these seeds back.
     */
    public double maxAltitude = -Double.MAX_VALUE;
    public double minAltitude = Double.MAX_VALUE;
    /**
     * Twenty density-scaled pixels, read once when the class initializes, so Aplicacion.instance
     * and its config must exist before Track is first used.
     */
    public static final double clickTolerance = Aplicacion.instance.config.density * 20;
    public MapOverlayItem maxAltMarker;
    /**
     * Tells a LimitListener which extreme value changed.
     */
    public enum Limit {MAXALT, MINALT, MAXSPEED}
    /**
     * Output of getMergedSegments; cleared when setSimplifiedPoints gets null.
     */
    public List<PolylineShape> simplifiedCache;
    public List<SlopeSegment> simplifiedPoints;
    /**
     * Created lazily by addListener, which refuses a listener that is already present.
     */
    public ArrayList<LimitListener> listeners;

    /**
     * Names the track after the current time.
     */
    public Track() {
        this(new Date());
    }

    public Track(Date date) {
        this(DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString(), date);
    }

    /**
     * Colour and scale come from the app config; the addNewSegment call means currentSegment is
     * set as soon as the track exists.
     */
    public Track(String baseName, Date createdDate) {
        this.createdDate = createdDate;
        this.baseName = baseName;
        Aplicacion aplicacion = Aplicacion.instance;
        color = aplicacion.config.defaultTrackColor;
        scale = aplicacion.config.displayScale;
        addNewSegment();
    }

    /**
     * Uses contains, so equality is by equals; mediaItems must be non-null, and addMediaItems
     * creates it before filtering.
     */
    private boolean isNewMedia(MediaItem item) {
        return !mediaItems.contains(item);
    }

    /**
     * Zero- and one-point segments both count as short; removeEmptySegments drops them.
     */
    public static boolean isShortSegment(PolylineShape segment) {
        return segment.size() < 2;
    }

    /**
     * Tries the regular markers first, then the aux markers, and returns null when both are empty
     * or aux is null.
     */
    public MapOverlayItem getFirstMarker() {
        List<MapOverlayItem> markers = getMarkers();
        if (!markers.isEmpty()) return markers.get(0);
        else if (auxMarkers != null && !auxMarkers.isEmpty())
            return auxMarkers.get(0);
        return null;
    }

    /**
     * The title converts the elevation with altitudeFactor and uses one decimal and grouping in
     * the system locale, e.g. 1234.56 with factor 1 and unit m gives "1,234.6 m" under an English
     * locale. An existing marker is moved and retitled rather than rebuilt, so anyone holding it
     * sees the change. Listeners are notified last.
     */
    public void setMaxAltitude(double lon, double lat, double elevation) {
        maxAltitude = elevation;
        String title = String.format(Aplicacion.systemLocale, "%,.1f %s", elevation * Aplicacion.instance.config.altitudeFactor, Aplicacion.instance.config.altitudeUnit);
        if (maxAltMarker == null) {
            maxAltMarker = new MapOverlayItem(null, 0, 0, lat, lon, (float) elevation, null, 0, title, null);
        } else {
            maxAltMarker.lon = lon;
            maxAltMarker.lat = lat;
            maxAltMarker.elevation = (float) elevation;
            maxAltMarker.setTitle(title);
        }
        notifyListeners(Limit.MAXALT);
    }

    /**
     * Recomputes the statistics and the bounds from the points.
     */
    public void recalculate() {
        // forceCompute is passed on to each segment, so the segment bounds are rebuilt as well as
        // the track's.
        TrackStorage.attach(this);
        computeBounds(true);
    }

    public void setSection(int from, int to) {
        sectionStart = from;
        sectionEnd = to;
    }

    /**
     * Forgets the part followed so far: the whole route is followed again.
     */
    public void resetProgress() {
        sectionStart = -1;
        sectionEnd = -1;
    }

    public boolean save() {
        TrackStorage.save(this);
        return true;
    }

    /**
     * Only the title goes through speedConverter; maxSpeed keeps the value passed in. The marker's
     * elevation stays 0, unlike the altitude markers.
     */
    public void setMaxSpeed(double lon, double lat, double speed) {
        maxSpeed = speed;
        String title = String.format(Aplicacion.systemLocale, "%,.1f %s", Aplicacion.instance.config.speedConverter.convert(speed), Aplicacion.instance.config.speedUnit);
        if (maxSpeedMarker == null) {
            maxSpeedMarker = new MapOverlayItem(null, 0, 0, lat, lon, 0, null, 0, title, null);
        } else {
            maxSpeedMarker.lon = lon;
            maxSpeedMarker.lat = lat;
            maxSpeedMarker.setTitle(title);
        }
        notifyListeners(Limit.MAXSPEED);
    }


    public PolylineShape getCurrentSegment() {
        return currentSegment;
    }

    /**
     * Mirrors setMaxAltitude for the lowest point and notifies MINALT.
     */
    public void setMinAltitude(double lon, double lat, double elevation) {
        minAltitude = elevation;
        String title = String.format(Aplicacion.systemLocale, "%,.1f %s", elevation * Aplicacion.instance.config.altitudeFactor, Aplicacion.instance.config.altitudeUnit);
        if (minAltMarker == null) {
            minAltMarker = new MapOverlayItem(null, 0, 0, lat, lon, (float) elevation, null, 0, title, null);
        } else {
            minAltMarker.lon = lon;
            minAltMarker.lat = lat;
            minAltMarker.elevation = (float) elevation;
            minAltMarker.setTitle(title);
        }
        notifyListeners(Limit.MINALT);
    }

    /**
     * A null or blank base name falls back to the creation timestamp. When dateInFileName is set,
     * a "__" date suffix is added; the quotes make its "_" literal. The extension is appended
     * after FileUtils.sanitize, so it does not pass through sanitizing, e.g. "Walk" with ".gpx"
     * and no date gives the sanitized "Walk" followed by ".gpx".
     */
    public String buildFileName(String extension) {
        String res = baseName;
        if (res == null || res.trim().isEmpty())
            res = DateFormat.format("yyyy-MM-dd kk:mm:ss", getCreatedDate()).toString();
        boolean fechaArchivo = Aplicacion.instance.config.dateInFileName;
        if (fechaArchivo) {
            res += DateFormat.format("__yyyyMMdd'_'HHmm", getCreatedDate()).toString();
        }
        res = FileUtils.sanitize(res);
        res += extension;
        return res;
    }

    /**
     * Null is stored as an empty string, which buildFileName then treats as blank.
     */
    public void setBaseName(String baseName) {
        this.baseName = baseName == null ? "" : baseName;
    }

    /**
     * Copies the incoming list and points each segment's overlay back at this track. Afterwards
     * currentSegment is the last segment, the storage layer is refreshed and bounds are fully
     * rebuilt.
     */
    synchronized public void setSegments(List<PolylineShape> segments) {
        this.segments = new ArrayList<>(segments);
        for (PolylineShape segment : segments) {
            segment.overlay = this;
        }
        if (this.segments.isEmpty()) {
            // Clearing first makes addNewSegment create a segment; otherwise it could return an
            // old empty segment that is not in the new list.
            currentSegment = null;
            addNewSegment();
        }
        currentSegment = this.segments.get(this.segments.size() - 1);
        TrackStorage.refresh(this);
        computeBounds(true);
    }

    /**
     * Adds (lon + lat + elevation) × 1e5, truncated to a long, for each marker and each point.
     * Order does not matter, e.g. a point at lon 2.5, lat 41.0, altitude 100 adds 143.5 × 1e5 =
     * 14,350,000.
     */
    public long sumCoordinates() {
        long res = 0;
        for (MapOverlayItem point : markers) {
            res = res + (long) ((point.lon + point.lat + point.elevation) * 1e5);
        }
        for (PolylineShape segment : segments) {
            try {
                // Each getPoints call is paired with unlockRead in the finally block, so the
                // release also happens if the loop throws.
                for (TrackPoint point : (List<TrackPoint>) segment.getPoints()) {
                    res = res + (long) ((point.lon + point.lat + point.altitude) * 1e5);
                }
            } finally {
                segment.unlockRead();
            }
        }
        return res;
    }


    /**
     * Null also drops simplifiedCache; a non-null list leaves the cache alone.
     */
    public void setSimplifiedPoints(List<SlopeSegment> points) {
        this.simplifiedPoints = points;
        if (simplifiedPoints == null) simplifiedCache = null;
    }

    public void setCreatedDate(Date createdDate) {

        this.createdDate = createdDate;
    }

    public IbpInfo getTrackInfo() {
        return trackInfo;
    }

    /**
     * Returns {lon, lat} at a distance along the route, or null when there are no segments or no
     * point reaches it. The first loop finds the segment whose running total of lengths reaches
     * the target and puts d back to the length before it. The second loop adds each point's
     * distance field until d reaches the target. Example: lengths 1000 and 2000 m with 1.5 km
     * gives d = 1000 after the first loop, then points of the second segment are summed until d is
     * at least 1500.
     */
    public double[] pointAtDistance(double kilometers) {
        double meters = kilometers * 1000;
        double d = 0;
        PolylineShape segment = null;
        for (PolylineShape s : getSegments()) {
            segment = s;
            double l = s.length;
            d += l;
            if (d >= meters) {
                d -= l;
                break;
            }
        }
        double[] dest = null;
        if (segment != null) {
            List<TrackPoint> pointList = segment.getPointList();
            for (int i = 0; i < pointList.size(); i++) {
                TrackPoint p = pointList.get(i);
                d += p.distance;
                if (d >= meters) {
                    // For a target of 0, or at the segment's last point, the matching point itself
                    // is returned; otherwise it is the point after it.
                    dest = new double[]{(i < pointList.size() - 1) && meters > 0 ? pointList.get(i + 1).lon : p.lon, (i < pointList.size() - 1) && meters > 0 ? pointList.get(i + 1).lat : p.lat};
                    break;
                }
            }
        }
        return dest;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void showSegments() {
        for (PolylineShape segment : segments) {
            segment.setVisible(true);
        }
    }

    /**
     * getExtras may return null; this method creates the Bundle first.
     */
    public Bundle getOrCreateExtras() {
        if (extras == null) extras = new Bundle();
        return extras;
    }

    /** The file the track was last exported to: the exporters record it with setComment. */
    public String getFilePath() {
        return comment;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setAuxMarkers(ArrayList<MapOverlayItem> auxMarkers) {
        this.auxMarkers = auxMarkers;
    }

    /** True when any segment has a point. */
    public boolean hasPoints() {
        // Empty segments are skipped, so a track with only empty segments reports false.
        for (PolylineShape s : getSegments()) {
            if (s.size() > 0) return true;
        }
        return false;
    }

    /**
     * The read-only view wraps the list that exists at the time of the call; later edits swap in a
     * new list, so iteration over this view is not disturbed.
     */
    public List<PolylineShape> getSegments() {
        return Collections.unmodifiableList(segments);
    }

    /**
     * Each marker gets this track as its group and the group name. The caller's list is adopted as
     * is, and bounds are not widened here.
     */
    public void setMarkers(List<MapOverlayItem> markers) {
        for (MapOverlayItem marker : markers) {
            marker.group = this;
            marker.setName(group);
        }
        this.markers = markers;
    }

    public ElevationProfile getStyle() {
        return style;
    }

    /**
     * When both tracks have stored ids, only the ids decide. Otherwise all must hold: equal point
     * counts, equal non-null checksums, a matching first point and equal marker counts. A null
     * checksum or an empty track gives false.
     */
    public boolean isSameTrack(Track comparisonTrack) {
        if (trackId >= 0 && comparisonTrack.trackId >= 0)
            return trackId == comparisonTrack.trackId;
        TrackPoint start = getFirstPoint();
        return comparisonTrack.size() == size() &&
                checksum != null &&
                checksum.equals(comparisonTrack.checksum) &&
                start != null && start.isSameAs(comparisonTrack.getFirstPoint()) &&
                markers.size() == comparisonTrack.markers.size();
    }

    public List<SlopeSegment> getSimplifiedPoints() {
        return simplifiedPoints;
    }

    /**
     * Bubble sort on the time of each segment's first point: remove(i) followed by add(i - 1)
     * swaps the two neighbours. Here "changed" means a pass made no swap, so passes repeat until
     * one finds none. Example: first times 30, 10, 20 become 10, 30, 20, then 10, 20, 30, and a
     * second pass with no swaps ends the loop. A pair with an empty segment is never swapped.
     */
    synchronized public void sortSegments() {
        int count = segments.size();
        if (count > 1) {
            List<PolylineShape> refList = new ArrayList<>(segments);
            boolean changed = false;
            while (!changed) {
                changed = true;
                for (int i = 1; i < count; i++) {
                    PolylineShape seg1 = refList.get(i - 1);
                    PolylineShape seg2 = refList.get(i);
                    TrackPoint p1 = seg1.firstPoint();
                    TrackPoint p2 = seg2.firstPoint();
                    if (p1 != null && p2 != null && p1.time > p2.time) {
                        refList.add(i - 1, refList.remove(i));
                        changed = false;
                    }
                }
            }
            segments = refList;
            currentSegment = refList.get(refList.size() - 1);
        }
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Splits at pivot = size / 2, counting points across segments, and returns {first half, second
     * half} as segment lists. This track's own segments become both halves joined, and it is then
     * saved. Example: sizes 4 and 6 give pivot 5. Segment 0 brings the count to 4 and goes to the
     * first half. Segment 1 brings it to 10, so n1 = 6 − 5 = 1: the first half gets p0 plus a
     * clone of p1, and the second half gets p1..p5.
     */
    public List[] splitInHalf() {
        int trackSize = size();
        //precondicion
        if (trackSize < 3) return null;
        int pivot = trackSize / 2;
        ArrayList<PolylineShape> segmentsA = new ArrayList<>();
        ArrayList<PolylineShape> segmentsB = new ArrayList<>();
        List<PolylineShape> currentSegments = segments;
        PolylineShape segment;
        int i = 0;
        int sizeAcum = 0;
        while (i < currentSegments.size()) {
            segment = currentSegments.get(i);
            int segSize = segment.size();
            sizeAcum += segSize;
            // A boundary that falls exactly between segments needs no cut: the remaining segments
            // go whole to the second half.
            if (sizeAcum == pivot) {
                segmentsA.add(segment);
                if (i < currentSegments.size() - 1)
                    segmentsB.addAll(currentSegments.subList(i + 1, currentSegments.size()));
                break;
            } else if (sizeAcum > pivot) {
                //partido del segmento i
                int n1 = segSize - (sizeAcum - pivot);
                // With n1 = segSize − 1 the second piece would hold a single point, so the whole
                // segment stays in the first half.
                if (n1 < segSize - 1) {
                    //solo hay sentido dividir si en cada parte hay algo mas que una clave de separacion
                    List<TrackPoint> originalPoints = segment.copyPoints();
                    List<TrackPoint> pointsA = new ArrayList<>(originalPoints.subList(0, n1));
                    // Both halves meet at the same point, but the first half gets a clone so the
                    // two segments do not share one TrackPoint object.
                    pointsA.add(originalPoints.get(n1).clone());
                    ArrayList<TrackPoint> pointsB = new ArrayList<>(originalPoints.subList(n1, segSize));
                    PolylineShape overlayA = new PolylineShape(this);
                    overlayA.styleHolder = segment.styleHolder;
                    overlayA.setPointsWithLength(pointsA);
                    segmentsA.add(overlayA);
                    PolylineShape overlayB = new PolylineShape(this);
                    overlayB.setPointsWithLength(pointsB);
                    overlayB.styleHolder = segment.styleHolder;
                    segmentsB.add(overlayB);
                } else {
                    segmentsA.add(segment);
                }
                if (i < currentSegments.size() - 1)
                    segmentsB.addAll(currentSegments.subList(i + 1, currentSegments.size()));
                break;
            } else {
                segmentsA.add(segment);
            }
            i++;
        }
        ArrayList<PolylineShape>[] res = new ArrayList[]{segmentsA, segmentsB};
        List<PolylineShape> mergedSegments = new ArrayList<>(segmentsA);
        mergedSegments.addAll(segmentsB);
        // setSegments sets the back-pointers, makes the last piece current and rebuilds bounds
        // before the save.
        setSegments(mergedSegments);
        TrackStorage.save(this);
        return res;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Points every segment's overlay back at this track, as setSegments does, without changing the
     * list.
     */
    synchronized public void linkSegments() {
        for (PolylineShape segment : segments) {
            segment.overlay = this;
        }
    }

    public String getColorName() {


        return ColorNames.nameOf(color);
    }

    /**
     * markers is read once into source, so this loop runs over one list even if another thread
     * swaps in a new one. Segment hits are added to dest before marker hits.
     */
    public void collectMarkers(List<MapOverlayItem> dest, MapContext.OverlayListener listener) {
        List<MapOverlayItem> source = markers;
        collectPoints(dest, listener);
        for (MapOverlayItem o : source) {
            if (o.isNear(listener)) dest.add(o);
        }
    }

    public List<MapOverlayItem> getAuxMarkers() {
        return auxMarkers;
    }

    /**
     * Each segment tests the listener's position itself, with its tolerance.
     */
    public void collectPoints(List<MapOverlayItem> dest, MapContext.OverlayListener listener) {
        for (PolylineShape seg : segments) {
            seg.addPolygonIfHit(dest, listener.lat, listener.lon, listener.scale);
        }
    }


    public List<MapOverlayItem> getMarkers() {
        return markers;
    }

    /**
     * Only refreshes the screen bounds of whichever extreme markers exist; nothing here paints.
     */
    public void drawMarkers(CoefficientProvider coef, int [] screenSize) {
        if (maxAltMarker != null)
            maxAltMarker.updateBounds(coef, screenSize);
        if (maxSpeedMarker != null)
            maxSpeedMarker.updateBounds(coef, screenSize);
        if (minAltMarker != null)
            minAltMarker.updateBounds(coef, screenSize);
    }

    /**
     * A bounding-box test with inclusive edges, unlike containsLocation, which asks each segment
     * whether the point is inside it.
     */
    public boolean containsPoint(double lon, double lat) {
        if (bounds == null) computeBounds(false);
        return lon >= bounds[2] && lon <= bounds[3] &&
                lat >= bounds[0] && lat <= bounds[1];
    }

    /**
     * Matches on the markers' trackId field and replaces the first match at the same index, after
     * giving the new marker this track's id, group and name. With no match, markers still becomes
     * an unchanged copy and the bounds are still widened to the marker.
     */
    public boolean replaceMarker(MapOverlayItem marker) {
        boolean result = false;
        List<MapOverlayItem> tmp = new ArrayList<>(markers);
        int numberOfTrack = tmp.size();
        int index = -1;
        MapOverlayItem foundItem = null;
        for (int i = 0; i < numberOfTrack; i++) {
            MapOverlayItem temp = tmp.get(i);
            if (temp.trackId == marker.trackId) {
                foundItem = temp;
                index = i;
                break;
            }
        }
        if (foundItem != null) {
            result = true;
            marker.sourceId = trackId;
            marker.group = this;
            marker.setName(group);
            tmp.remove(index);
            tmp.add(index, marker);
        }
        markers = tmp;
        expandBoundsToMarker(marker);
        return result;
    }

    /**
     * The tolerance is compared with GeoUtils.distance directly. An early return inside the try
     * still runs the finally, so the segment is unlocked.
     */
    public boolean hasPointNear(double lon, double lat, double toleranceKm) {
        for (PolylineShape segment : segments) {
            try {
                for (TrackPoint point : (List<TrackPoint>) segment.getPoints()) {
                    if (GeoUtils.distance(lon, lat, point.lon, point.lat) <= toleranceKm)
                        return true;
                }
            } finally {
                segment.unlockRead();
            }
        }
        return false;
    }

    /**
     * True when there is any point, or any marker or aux marker, through getFirstMarker.
     */
    public boolean hasLocation() {
        TrackPoint firstPoint = getFirstPoint();
        if (firstPoint != null) return true;
        MapOverlayItem firstMarker = getFirstMarker();
        return firstMarker != null;
    }

    /**
     * True as soon as any segment has a non-null styleHolder.
     */
    public boolean hasSegmentListeners() {
        boolean res = false;
        for (PolylineShape polylineShape : getSegments()) {
            if (polylineShape.styleHolder != null) {
                res = true;
                return res;
            }
        }
        return res;
    }

    /**
     * For each non-empty segment the visitor gets onSegmentStart with the first point, then
     * onPoint for every point including that first one, then onSegmentEnd. Empty segments produce
     * no calls. The segment is unlocked in finally even if the visitor throws.
     */
    public synchronized void visitPoints(PointVisitor visitor) {
        for (PolylineShape segment : segments) {
            try {
                List<TrackPoint> points = segment.getPoints();
                int pointsCount = points.size();
                if (pointsCount > 0) {
                    visitor.onSegmentStart(points.get(0), segment);
                    for (int i = 0; i < pointsCount; i++) {
                        TrackPoint point = points.get(i);
                        visitor.onPoint(point, segment);
                    }
                    visitor.onSegmentEnd(segment);
                }
            } finally {
                segment.unlockRead();
            }
        }
    }

    /**
     * The cache is reused when forceUpdate is false and the point count is unchanged; an edit that
     * keeps the count keeps the cached list. Segments are joined when one's last point and the
     * next one's first point have exactly equal coordinates, e.g. A ending at (1, 2), B starting
     * at (1, 2) and C starting elsewhere give two shapes, A+B and C. The shared point appears
     * twice in the joined shape. A single segment is returned as the original object.
     */
    public List<PolylineShape> getMergedSegments(boolean forceUpdate) {
        int size = size();
        if (!forceUpdate && simplifiedCache != null && cachedSize == size)
            return simplifiedCache;
        ArrayList<PolylineShape> simplifiedList = new ArrayList<>();
        // The merged copies belong to this separate Track, so they do not point back at this one.
        Track refdMap = new Track();
        List<PolylineShape> segments = getSegments();
        if (segments.size() == 1) {
            simplifiedList.add(segments.get(0));
        } else {
            GeoPoint p1, p2;
            PolylineShape prevSegment = null;
            for (PolylineShape segment : segments) {
                if (prevSegment == null) {
                    prevSegment = new PolylineShape(refdMap);
                    prevSegment.setPoints(segment.copyPoints());
                    prevSegment.length = segment.length;
                    simplifiedList.add(prevSegment);
                } else {
                    p1 = prevSegment.lastPoint();
                    p2 = segment.firstPoint();
                    if (p1 != null && p2 != null && p1.lon == p2.lon && p1.lat == p2.lat) {
                        List<TrackPoint> points = prevSegment.getPointList();
                        points.addAll(segment.getPointList());
                        prevSegment.setPoints(points);
                        // Lengths are added rather than measured again, since the joining point
                        // adds no distance.
                        prevSegment.length += segment.length;
                    } else {
                        prevSegment = new PolylineShape(refdMap);
                        prevSegment.setPoints(segment.copyPoints());
                        prevSegment.length = segment.length;
                        simplifiedList.add(prevSegment);
                    }
                }
            }
        }
        cachedSize = size;
        simplifiedCache = simplifiedList;
        return simplifiedList;
    }



    /**
     * Creates the list on first use and ignores a listener that is already registered.
     */
    public void addListener(LimitListener l) {
        if (listeners == null) {
            listeners = new ArrayList<LimitListener>();
        }
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Items are only checked against the list as it was before this call, so an item that appears
     * twice in items is added twice.
     */
    public void addMediaItems(List<MediaItem> items) {
        if (mediaItems == null) {
            mediaItems = new ArrayList<>();
        }
        mediaItems.addAll(items.stream().filter(this::isNewMedia).collect(Collectors.toList()));
    }

    public TrackPoint getLastPoint() {
        // Scans from the end, skipping empty segments; returns null when no segment has a point.
        for (int k = segments.size() - 1; k >= 0; k--) {
            PolylineShape segment = segments.get(k);
            TrackPoint p = segment.lastPoint();
            if (p != null) return p;
        }
        return null;
    }

    /**
     * Adds a start marker at the front and an end marker at the back when hasMarkerAt finds no
     * marker there, both described by the track description plus TrackNamer's suffix. hasMarkerAt
     * checks the stored markers, not currentMarkers, so a one-point track gets both a start and an
     * end marker at the same spot. markers is replaced only when something was added.
     */
    public void addTrackEndpoints() {
        TrackPoint first = getFirstPoint();
        if (first == null) return;
        List<MapOverlayItem> currentMarkers = new ArrayList<>(markers);
        boolean added = false;

        if (!hasMarkerAt(first)) {
            // decripcion
            String desc = description == null ? "" : description;
            desc += TrackNamer.suffixFor(this, false);
            MapOverlayItem first1 = new Waypoint(this, 0, 0, first.lon, first.lat,
                    0f, null, 38, baseName, desc);
            first1.type = MapOverlayItem.ItemType.TRACK;
            first1.setName(group);
            currentMarkers.add(0, first1);
            added = true;
        }
        TrackPoint last = getLastPoint();
        if (!hasMarkerAt(last)) {
            // decripcion
            String desc = description == null ? "" : description;
            desc += TrackNamer.suffixFor(this, false);
            MapOverlayItem last1 = new Waypoint(this, 0, 0, last.lon, last.lat, 0f, null, 15, baseName, desc);
            last1.type = MapOverlayItem.ItemType.TRACK;
            last1.setName(group);
            currentMarkers.add(last1);
            added = true;
        }
        if (added) {
            markers = currentMarkers;
        }
    }

    /**
     * Unlike getFirstMarker, this ignores the aux markers.
     */
    public MapOverlayItem getLastMarker() {
        List<MapOverlayItem> markers = getMarkers();
        int marketCount = markers.size();
        if (!markers.isEmpty()) return markers.get(marketCount - 1);
        return null;
    }


    /**
     * An empty current segment is returned again instead of being followed by another, so repeated
     * calls do not stack up empty segments. The new segment's name uses the count plus one, e.g.
     * the third segment is built with 3, and the list is copied before it is added.
     */
    synchronized public PolylineShape addNewSegment() {
        if (currentSegment == null || currentSegment.size() > 0) {
            currentSegment = new PolylineShape(this);
            currentSegment.setName(Aplicacion.instance.getString(R.string.segment, segments.size() + 1));
            List<PolylineShape> tmp = new ArrayList<>(segments);
            tmp.add(currentSegment);
            segments = tmp;
        }
        return currentSegment;
    }

    /**
     * A marker within 1e-6 degrees on both axes counts as a match. As a side effect the matched
     * marker's type is set to TRACK.
     */
    public final boolean hasMarkerAt(TrackPoint point) {
        for (MapOverlayItem marker : markers) {
            if (Math.abs(marker.lon - point.lon) < 1e-6 && Math.abs(marker.lat - point.lat) < 1e-6) {
                marker.type = MapOverlayItem.ItemType.TRACK;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {midLat, midLon} in the bounds order, e.g. bounds {40, 42, −4, −2} give {41, −3}; a
     * track with no points or markers gives {0, 0} from the seed values.
     */
    @Override
    public double[] getCenter() {
        double[] bounds = computeBounds(false);
        return new double[]{(bounds[0] + bounds[1]) / 2, (bounds[2] + bounds[3]) / 2};
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setStyle(ElevationProfile style) {
        this.style = style;
    }

    /**
     * Listeners are called on the caller's thread, in the order they were added.
     */
    public void notifyListeners(Track.Limit limit) {
        if (listeners != null) {
            for (LimitListener limitListener : listeners) {
                limitListener.onLimitChanged(limit);
            }
        }
    }

    /**
     * Locale.US keeps '.' as the decimal mark, e.g. lon 2.1734, lat 41.3851, altitude 12.5, time
     * 1000 gives "2.173400|41.385100|12.50|1000".
     */
    public final String formatPoint(TrackPoint tp) {
        return String.format(
                Locale.US,
                "%.6f|%.6f|%.2f|%d",
                tp.lon,
                tp.lat,
                tp.altitude,
                tp.time
        );
    }

    @Override
    public boolean isPersisted() {
        if (trackId > -1) {
            TrackDbHelper.deleteTrackAsync(this);
        }
        return trackId > -1;
    }

    public void removeListener(LimitListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * Creates the list on first use and skips an item already present by equals.
     */
    @Override
    public void addMediaItem(MediaItem item) {
        if (mediaItems == null) {
            mediaItems = new ArrayList<>();
        }
        if (mediaItems.contains(item)) return;
        mediaItems.add(item);
    }

    /**
     * Drops segments with fewer than two points, working on a copy of the list.
     */
    public void removeEmptySegments() {
        ArrayList<PolylineShape> tmp = new ArrayList<>(segments);
        tmp.removeIf(Track::isShortSegment);
        segments = tmp;
    }

    /**
     * Returns an empty immutable list when none is set, so callers can always iterate.
     */
    @Override
    public List<MediaItem> getMediaItems() {
        return mediaItems != null ? mediaItems : Collections.emptyList();
    }


    public void addAuxMarker(MapOverlayItem mapOverlayItem) {
        if (auxMarkers == null) auxMarkers = new ArrayList<>();
        auxMarkers.add(mapOverlayItem);
    }

    /**
     * Removing the only segment leaves a fresh empty one; otherwise the new last segment becomes
     * current.
     */
    synchronized public void removeLastSegment() {
        int n = segments.size();
        if (n > 0) {
            List<PolylineShape> tmp = new ArrayList<>(segments);
            tmp.remove(n - 1);
            segments = tmp;
            if (n == 1) {
                // Clearing makes addNewSegment build a new segment even when the removed one was
                // empty.
                currentSegment = null;
                addNewSegment();
            } else {
                currentSegment = segments.get(n - 2);
            }
        }
    }

    /**
     * With setParent the marker gets this track's id and group. When addName is false its name is
     * set to the group. A marker already present by equals is not added again and the bounds are
     * not widened, but the fields above have already been set.
     */
    public void addMarker(MapOverlayItem mapOverlayItem, boolean addName, boolean setParent) {
        if (setParent) {
            mapOverlayItem.sourceId = trackId;
            mapOverlayItem.group = this;
        }
        if (!addName) {
            mapOverlayItem.setName(group);
        }
        List<MapOverlayItem> tmp = markers;
        if (!tmp.contains(mapOverlayItem)) {
            // copy on write
            List<MapOverlayItem> tmp2 = new ArrayList<>(tmp);
            tmp2.add(mapOverlayItem);
            markers = tmp2;
            expandBoundsToMarker(mapOverlayItem);
        }
    }

    /**
     * Segments are removed by equals. currentSegment is cleared so that, if nothing is left,
     * addNewSegment creates a segment instead of reusing a removed one.
     */
    synchronized public void removeSegments(List<PolylineShape> selectedSegments) {
        List<PolylineShape> overlays = new ArrayList<>(segments);
        overlays.removeAll(selectedSegments);
        currentSegment = null;
        segments = overlays;
        if (!overlays.isEmpty()) {
            currentSegment = overlays.get(overlays.size() - 1);
        } else {
            addNewSegment();
        }
    }

    /**
     * The type is set after addMarker, and the count passed on includes the new marker unless it
     * was already present.
     */
    public void addEditableMarker(MapOverlayItem mapOverlayItem, boolean addName) {
        addMarker(mapOverlayItem, addName, true);
        mapOverlayItem.type = MapOverlayItem.ItemType.EDITABLE;
        TrackRepository.setTrackStatusInBackground(mapOverlayItem, markers.size());
    }

    /**
     * The bounds only ever grow here, so they keep covering the removed marker until
     * computeBounds(true) runs.
     */
    public void removeMarker(MapOverlayItem mapOverlayItem) {
        List<MapOverlayItem> tmp = new ArrayList<>(markers);
        tmp.remove(mapOverlayItem);
        markers = tmp;
        TrackRepository.removeTrackInBackground(mapOverlayItem);
        expandBoundsToMarker(mapOverlayItem);
    }

    /**
     * Example: bounds {40, 42, −4, −2} with a marker at lon −5, lat 41 become {40, 42, −5, −2}.
     */
    public final void expandBoundsToMarker(MapOverlayItem marker) {
        if (bounds == null) computeBounds(false);
        double lon = marker.lon;
        if (lon < bounds[2]) bounds[2] = lon;
        if (lon > bounds[3]) bounds[3] = lon;
        double lat = marker.lat;
        if (lat < bounds[0]) bounds[0] = lat;
        if (lat > bounds[1]) bounds[1] = lat;
    }

    public void notifyChanged() {
        TrackStorage.notifyChanged(this);
    }

    /**
     * After clone(), the copy gets a new marker list and per-segment copies made with rawPoint,
     * with its current segment on its last one. If cloning fails, a fresh default Track without
     * this track's data is returned.
     */
    synchronized public Track copy(boolean rawPoint) {
        Track m = null;
        try {
            m = (Track) clone();
            m.markers = new ArrayList<>(markers);
            m.segments = new ArrayList<>();
            for (PolylineShape segment : this.segments) {
                m.segments.add(segment.copy(rawPoint));
            }
            if (!m.segments.isEmpty()) {
                m.currentSegment = m.segments.get(m.segments.size() - 1);
            } else {
                m.addNewSegment();
            }
        } catch (CloneNotSupportedException ignored) {
            m = new Track();
        }
        return m;
    }

    public void expandBoundsTo(double [] newBounds){
        // With no bounds yet, they are computed from the content and newBounds is ignored.
        if (bounds == null){
            computeBounds(false);
        } else {
            if (newBounds[0] < bounds[0]) bounds[0] = newBounds[0];
            if (newBounds[1] > bounds[1]) bounds[1] = newBounds[1];
            if (newBounds[2] < bounds[2]) bounds[2] = newBounds[2];
            if (newBounds[3] > bounds[3]) bounds[3] = newBounds[3];
        }
    }

    /**
     * Bounds are {minLat, maxLat, minLon, maxLon}, as in the segments. With no segments or markers
     * the seed values keep min above max, so containsPoint is false for every point.
     */
    public double[] computeBounds(boolean forceCompute) {
        if (forceCompute || bounds == null) {
            bounds = new double[]{90, -90, 180, -180};
            for (PolylineShape segment : segments) {
                // forceCompute is passed on, so a forced rebuild also rebuilds each segment's
                // bounds.
                segment.computeBounds(forceCompute);
                double[] segmentBounds = segment.bounds;
                if (segmentBounds[0] < bounds[0]) bounds[0] = segmentBounds[0];
                if (segmentBounds[1] > bounds[1]) bounds[1] = segmentBounds[1];
                if (segmentBounds[2] < bounds[2]) bounds[2] = segmentBounds[2];
                if (segmentBounds[3] > bounds[3]) bounds[3] = segmentBounds[3];
            }
            GeoPoint point;
            double lon, lat;
            // Markers widen the box too, so a track with markers but no points still gets bounds.
            for (MapOverlayItem marker : markers) {
                point = marker;
                lon = point.lon;
                if (lon < bounds[2]) bounds[2] = lon;
                if (lon > bounds[3]) bounds[3] = lon;
                lat = point.lat;
                if (lat < bounds[0]) bounds[0] = lat;
                if (lat > bounds[1]) bounds[1] = lat;
            }
        }
        return bounds;
    }

    /**
     * Restores the seed extremes so the next setMaxAltitude or setMinAltitude call wins, then
     * notifies both limits.
     */
    public void clearAltitudeMarkers() {
        maxAltMarker = null;
        minAltMarker = null;
        maxAltitude = -Double.MAX_VALUE;
        minAltitude = Double.MAX_VALUE;
        notifyListeners(Limit.MAXALT);
        notifyListeners(Limit.MINALT);
    }

    public void resetSegments() {
        for (PolylineShape seg : segments) {
            seg.updateClosed();
        }
    }

    /**
     * Max speed returns to 0 rather than to an extreme, since speeds are not negative in this
     * comparison.
     */
    public void clearMaxSpeed() {
        maxSpeedMarker = null;
        maxSpeed = 0;
        notifyListeners(Limit.MAXSPEED);
    }

    /** Whether latitude, longitude lies inside one of the segments (a drawn area). */
    public boolean contains(double lat, double lon) {
        // The arguments arrive as lat, lon and are passed on in the lon, lat order
        // containsLocation expects.
        return containsLocation(lon, lat);
    }

    /**
     * True when any segment's isInside accepts the point; this is not limited to the bounding box.
     */
    public boolean containsLocation(double lon, double lat) {
        for (PolylineShape segment : segments) {
            if (segment.isInside(lon, lat)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public interface LimitListener {
        void onLimitChanged(Limit limit);
    }

    public interface PointVisitor {
        void onSegmentStart(TrackPoint p, PolylineShape seg);

        void onPoint(TrackPoint p, PolylineShape seg);

        void onSegmentEnd(PolylineShape seg);
    }

    /**
     * Counted again on each call by adding up the segment sizes.
     */
    public int size() {
        int n = 0;
        for (PolylineShape segment : segments)
            n += segment.size();
        return n;
    }

    /**
     * targetIndex applies after the removal, e.g. [a, b, c] with moveMarker(0, 2) becomes [b, c]
     * and then [b, c, a]. Both indices must be below the marker count or nothing changes.
     */
    public boolean moveMarker(int index, int targetIndex) {
        boolean success = false;
        List<MapOverlayItem> tmp = new ArrayList<>(markers);
        int len = tmp.size();
        if (len > index && len > targetIndex) {
            MapOverlayItem marker = tmp.get(index);
            tmp.remove(index);
            tmp.add(targetIndex, marker);
            markers = tmp;
            success = true;
        }
        return success;
    }

    /**
     * Counts IMAGEN items as well as audio and video, and looks only at the items of the markers.
     */
    public boolean hasAudioOrVideo() {
        for (MapOverlayItem marker : markers) {
            for (MediaItem m : marker.getItems()) {
                if (m.type == MediaItem.MediaType.AUDIO || m.type == MediaItem.MediaType.IMAGEN || m.type == MediaItem.MediaType.VIDEO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a linear ramp to points timed after splitTime: the added amount is (time − splitTime) ×
     * totalElAddition / (now − splitTime). Example: a 100 s span and +10 m give a point 50 s after
     * splitTime +5 m. Segments whose last point is not after splitTime are skipped. Each segment's
     * max and min are only pushed outward. The index of the first segment changed is passed to
     * TrackDbHelper.
     */
    public void adjustElevations(double totalElAddition, long splitTime) {
        TrackPoint first = getFirstPoint();
        if (first == null) return;
        long sRemain = System.currentTimeMillis() - splitTime;
        int currentSegIndex = -1;
        int startIndex = -1;
        for (PolylineShape segment : segments) {
            currentSegIndex++;
            TrackPoint lastPoint = segment.lastPoint();
            if (lastPoint != null && lastPoint.time > splitTime) {
                try {
                    if (startIndex == -1) startIndex = currentSegIndex;
                    List<TrackPoint> points = segment.getPoints();
                    for (TrackPoint point : points) {
                        if (point.time > splitTime) {
                            float newElevation = point.altitude + (float) ((point.time - splitTime) * totalElAddition / sRemain);
                            point.altitude = newElevation;
                            if (newElevation > segment.maxAltitude) {
                                segment.setMaxPoint(point.lon, point.lat, newElevation);
                            }
                            if (newElevation < segment.minAltitude) {
                                segment.setMinPoint(point.lon, point.lat, newElevation);
                            }
                        }
                    }
                } finally {
                    segment.unlockRead();
                }
            }
        }
        if (startIndex >= 0) TrackDbHelper.setTrackStatus(this, startIndex);

    }

    /**
     * Looks at the track's own media, then at each segment's excluded items, then at each marker's
     * items, and stops at the first image.
     */
    public boolean hasImages() {
        // imagenes en el track
        List<MediaItem> trackPictures = getMediaItems();
        for (MediaItem i : trackPictures) {
            if (i.type == MediaItem.MediaType.IMAGEN) return true;
        }
        // imagenes en los segmentos
        for (PolylineShape segment : getSegments()) {
            for (MediaItem i : (List<MediaItem>) segment.getExcludedItems()) {
                if (i.type == MediaItem.MediaType.IMAGEN) return true;
            }
        }
        // imagenes en los puntos
        for (MapOverlayItem marker : getMarkers()) {
            for (MediaItem i : marker.getItems()) {
                if (i.type == MediaItem.MediaType.IMAGEN) return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there are no points. A cutoff of 0 or less, or at least the point count,
     * gives only the last point. Otherwise points from index encodeCutoff onward are kept when
     * more than 20 s past the previous kept point, plus each segment's last point, all joined with
     * ";". Example: sizes 4 and 6 with cutoff 5 skip segment 0 (k becomes 4) and start segment 1
     * at offset 1.
     */
    public String encodePoints(int encodeCutoff) {
        TrackPoint lastPoint = getLastPoint();
        if (lastPoint == null) return null;
        if (encodeCutoff <= 0 || encodeCutoff >= size()) {
            return formatPoint(lastPoint);
        }
        List<String> result = new ArrayList<>();
        // Twenty seconds in milliseconds.
        long minimumInterval = 20 * 1000;
        long stepSize = minimumInterval;
        int k = 0;
        for (PolylineShape segment : segments) {
            int segSize = segment.size();
            int maxOffet = segSize - 1;
            int newK = k + segSize;
            if (newK < encodeCutoff) {
                k = newK;
                continue; // segmento completo antes de cutoff
            }
            try {
                List<TrackPoint> points = segment.getPoints();
                // ms restarts at 0 for each segment, so each segment's first visited point is kept
                // whenever its time is over 20,000.
                long ms = 0;
                for (int offset = Math.max(0, encodeCutoff - k); offset < segSize; offset++) {
                    TrackPoint point = points.get(offset);
                    if (point.time - ms > stepSize || offset == maxOffet) {
                        result.add(formatPoint(point));
                        ms = point.time;
                    }
                }
            } finally {
                segment.unlockRead();
            }
            k = newK;
        }
        if (result.isEmpty()) return null;
        return String.join(";", result);
    }


    /**
     * setGroup is used so the markers are renamed too; points and segments are left alone.
     */
    public void copyPropertiesFrom(Track track) {
        setGroup(track.group);
        this.color = track.color;
        this.scale = track.scale;
        this.typeId = track.typeId;
        this.category = track.category;
        this.author = track.author;
    }

    /**
     * Reverses the points in each segment, the order of the segments and the order of the markers.
     * Paired marker codes are swapped (38 with 15, and 1000/1001, 1004/1005, 1006/1007 and 1014 to
     * 1019 in pairs), and 1009 to 1013 become 1020. Afterwards the change is announced and the
     * simplified data is cleared; bounds stay valid because the points are the same.
     */
    synchronized public void reverseTrack() {
        List<PolylineShape> tmp = new ArrayList<>(segments);
        for (PolylineShape segment : tmp) {
            segment.reversePoints();
        }
        Collections.reverse(tmp);
        segments = tmp;
        ArrayList<MapOverlayItem> posts = new ArrayList<>(getMarkers());
        Collections.reverse(posts);
        MarkerTypes markerTypes = MapOverlayItem.getTypeTable();
        for (MapOverlayItem myLocationListenerItem : posts) {
            int zoomLevel = myLocationListenerItem.zoomLevel;
            if (zoomLevel == 38 || zoomLevel == 15) {
                myLocationListenerItem.zoomLevel = zoomLevel == 38 ? 15 : 38;
                myLocationListenerItem.refresh(true);
            } else if (zoomLevel >= 1000 && zoomLevel <= 1020) {
                switch (zoomLevel) {
                    case 1000:
                        myLocationListenerItem.zoomLevel = 1001;
                        break;
                    case 1001:
                        myLocationListenerItem.zoomLevel = 1000;
                        break;
                    case 1004:
                        myLocationListenerItem.zoomLevel = 1005;
                        break;
                    case 1005:
                        myLocationListenerItem.zoomLevel = 1004;
                        break;
                    case 1006:
                        myLocationListenerItem.zoomLevel = 1007;
                        break;
                    case 1007:
                        myLocationListenerItem.zoomLevel = 1006;
                        break;
                    case 1009:
                    case 1010:
                    case 1011:
                    case 1012:
                    case 1013:
                        myLocationListenerItem.zoomLevel = 1020;
                        break;
                    case 1014:
                        myLocationListenerItem.zoomLevel = 1015;
                        break;
                    case 1015:
                        myLocationListenerItem.zoomLevel = 1014;
                        break;
                    case 1016:
                        myLocationListenerItem.zoomLevel = 1017;
                        break;
                    case 1017:
                        myLocationListenerItem.zoomLevel = 1016;
                        break;
                    case 1018:
                        myLocationListenerItem.zoomLevel = 1019;
                        break;
                    case 1019:
                        myLocationListenerItem.zoomLevel = 1018;
                        break;
                    default:
                        // Other codes from 1000 to 1020 keep their value and skip the refresh and
                        // alias update.
                        continue;
                }
                myLocationListenerItem.refresh(true);
                // The alias is taken from the type table entry for the new code.
                myLocationListenerItem.alias = markerTypes.lookup(myLocationListenerItem.zoomLevel).defaultWidth;
            }
        }
        markers = posts;
        notifyChanged();
        setSimplifiedPoints(null);
    }

    public void setMediaItems(List<MediaItem> items) {
        // An empty list is stored as null, which getMediaItems turns back into an empty list.
        if (!items.isEmpty()) {
            mediaItems = new ArrayList<>(items);
        } else {
            mediaItems = null;
        }
    }

    // Signature built from point counts and the coordinates of each segment's first point
    public String computeSignature() {
        // Example: one segment of 10 points starting at lon 2.0, lat 41.0, and no markers, gives
        // count 11 and sum 43 + 10 = 53, so the signature is "5300011".
        long count = size() + segments.size() + markers.size();
        double sum = 0;
        for (PolylineShape segment : segments) {
            GeoPoint first = segment.firstPoint();
            if (first != null) {
                sum += first.lon + first.lat;
            }
            sum += (double) segment.size();
        }
        return String.valueOf(count + (long) (sum * 100000.0));
    }

    public void setGroup(String group) {
        // Every marker is renamed to the new group.
        this.group = group;
        for (MapOverlayItem marker : markers) {
            marker.setName(group);
        }
    }

    public TrackPoint getFirstPoint() {
        // Skips empty segments and returns null when none has a point.
        for (PolylineShape segment : segments) {
            TrackPoint p = segment.firstPoint();
            if (p != null) return p;
        }
        return null;
    }

    public void setTrackInfo(IbpInfo info) {
        // An info whose data is null is stored as null, so getTrackInfo only returns infos that
        // carry data.
        trackInfo = info != null && info.data == null ? null : info;
    }
}
