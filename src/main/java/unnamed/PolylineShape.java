/*
 * Holds one polyline or polygon of TrackPoint values with its style, bounding box and elevation
 * and distance statistics, and answers map hit tests for it. Access to the points goes through a
 * ReentrantReadWriteLock. Mutators take the write lock, while getPoints and iterateLocked return
 * with the read lock still held and rely on the caller to call unlockRead, as computeBounds,
 * rayCrossing and distanceTo do in finally blocks. addPoint and insertPoint keep the neighbours'
 * distance fields and the bounds array current and push the bounds into the owning Track. For
 * taps, addPolygonIfHit combines the box test, the ray-casting isInside test and distanceTo, which
 * records nearestPoint, to build and cache a marker item.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class PolylineShape extends MapItem implements Cloneable, Feature2, RouteSection<TrackPoint> {
    /**
     * Guards the points reference and the list contents. The field is final, so copies made
     * through clone share this same lock object.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public long endTime;
    public int colorIndex;
    public long startTime;
    public long duration;
    public long maxTime;
    public long elapsed;
    public long descentTime;
    public boolean hidden;
    public int rank;
    public int strokeColor;
    public boolean closed;
    public float strokeWidth;
    public boolean filled;
    public boolean clickable;
    public Track overlay;
    public boolean showLabel;
    public String label;
    /**
     * Raw list of TrackPoint. addPoint, insertPoint and removePoint edit it in place, while
     * setPoints, reversePoints and densify replace it with a new list.
     */
    public List points = new ArrayList<>();
    public double length;
    /**
     * insertPoint stores the highest point's latitude in maxX and its longitude in maxY; minX and
     * minWeightY hold the same for the lowest point.
     */
    public double maxX;
    public double maxY;
    /**
     * Starts at the lowest double so the first elevation passed to insertPoint always replaces it.
     * minAltitude starts at the highest double for the same reason.
     */
    public double maxAltitude = -Double.MAX_VALUE;
    public double minX;
    public double minWeightY;
    public double minAltitude = Double.MAX_VALUE;
    public String name;
    public String description;
    public double totalLength;
    /**
     * Box laid out as {minLat, maxLat, minLon, maxLon}, null until computeBounds runs. An empty
     * list leaves it at the inverted start {90, -90, 180, -180}, for which containsPoint is false
     * for every coordinate.
     */
    public double[] bounds;
    public boolean selected;
    public double maxLat;
    public double ascent;
    public double averageSpeed;
    public double descent;
    public double areaMaxY;
    public double reservedValue;
    public double areaMinY;
    public double areaMaxX;
    public double areaMinX;
    public int fillAlpha;
    /**
     * Map item built on the first hit in addPolygonIfHit and reused afterwards; later hits change
     * only its description and elevation.
     */
    public MapOverlayItem marker;
    /**
     * Null until something is added, and set back to null when setExcludedItems gets an empty
     * list; getExcludedItems turns that null into an empty list.
     */
    public List excludedItems;
    /**
     * -1 means there is no stored record: save does nothing and returns false until id is 0 or
     * more.
     */
    public long id = -1L;
    public SegmentState styleHolder;
    // Points already written to the database; later saves append only the points after these.
    public int savedPointCount;
    public int fillColor;
    // Highest speed between two points (m/s), set by computeStats.
    public double maxSpeed;
    // Average moving speed (m/s, paused time left out), set by MovementTracker.
    public double averageMovingSpeed;

    /**
     * Recomputes length, times, speeds and climbs from the points (see TrackStorage).
     */
    public void computeStats(boolean useElevation) {
        TrackStorage.computeSegment(this);
    }
    /**
     * Vertex closest to the last location passed to distanceTo, or null if the list was empty
     * then. addPolygonIfHit reads it right after isNearby.
     */
    public TrackPoint nearestPoint;

    /**
     * Stroke width and colour come from Aplicacion.instance.config, so the application instance
     * must exist before any shape is built.
     */
    public PolylineShape(Track overlay) {
        AppConfig config = Aplicacion.instance.config;
        this.strokeWidth = config.defaultStrokeWidth;
        this.strokeColor = config.defaultStrokeColor;
        this.overlay = overlay;
    }

    /**
     * Used by addExcluded, which creates excludedItems first so this contains call never sees
     * null.
     */
    private boolean notContained(MediaItem item) {
        return !this.excludedItems.contains(item);
    }

    /**
     * The new list holds the same TrackPoint objects, so changes to the points themselves still
     * show in this shape.
     */
    public List copyPoints() {
        return new ArrayList<>(this.points);
    }

    // Leaves the read lock held; the caller releases it with unlockRead().
    public Iterator iterateLocked() {
        this.lock.readLock().lock();
        return this.points.iterator();
    }

    /**
     * Tests the bounding box only, not the ring: a location inside the box but outside the polygon
     * still returns true. Bounds are computed on first use.
     */
    public boolean containsPoint(double lat, double lon) {
        if (this.bounds == null) {
            this.computeBounds(false);
        }

        double[] box = this.bounds;
        return lat >= box[0] && lat <= box[1] && lon >= box[2] && lon <= box[3];
    }

    /**
     * Builds a reversed copy and swaps it in under the write lock. Distance fields are not
     * recomputed, so each point keeps the value measured to its old successor.
     */
    public void reversePoints() {
        try {
            this.lock.writeLock().lock();
            ArrayList list = new ArrayList<>(this.points);
            Collections.reverse(list);
            this.points = list;
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    /**
     * Scans all points only when force is set or no box exists yet; otherwise it returns the
     * cached array itself, not a copy. Starting from the inverted box lets the first point set all
     * four sides: for points (10, 5) and (12, 3) the result is {10, 12, 3, 5}.
     */
    public double[] computeBounds(boolean force) {
        if (force || this.bounds == null) {
            this.bounds = new double[]{90.0D, -90.0D, 180.0D, -180.0D};

            try {
                // getPoints takes the read lock that the finally block releases.
                Iterator iterator = this.getPoints().iterator();

                while (iterator.hasNext()) {
                    GeoPoint point = (TrackPoint) iterator.next();
                    double lat = point.lat;
                    double[] box = this.bounds;
                    if (lat < box[0]) {
                        box[0] = lat;
                    }

                    if (lat > box[1]) {
                        box[1] = lat;
                    }

                    double lon = point.lon;
                    if (lon < box[2]) {
                        box[2] = lon;
                    }

                    if (lon > box[3]) {
                        box[3] = lon;
                    }
                }
            } finally {
                this.unlockRead();
            }
        }

        return this.bounds;
    }

    /**
     * Stores a copy, so later changes to items do not reach this shape; an empty list sets the
     * field back to null.
     */
    public void setExcludedItems(List items) {
        if (!items.isEmpty()) {
            this.excludedItems = new ArrayList<>(items);
        } else {
            this.excludedItems = null;
        }

    }

    public void setMaxPoint(double x, double y, double altitude) {
        this.maxAltitude = altitude;
        this.maxX = x;
        this.maxY = y;
    }

    public void setAreaBounds(double minX, double maxX, double minY) {
        this.areaMinY = minY;
        this.areaMinX = minX;
        this.areaMaxX = maxX;
    }

    public void setMinPoint(double x, double y, double altitude) {
        this.minAltitude = altitude;
        this.minX = x;
        this.minWeightY = y;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The forced recompute takes the read lock itself after the write lock is released.
     * totalLength and the per-point distances are left unchanged.
     */
    public void setPoints(List points) {
        try {
            this.lock.writeLock().lock();
            this.points = points;
        } finally {
            this.lock.writeLock().unlock();
        }

        this.computeBounds(true);
    }

    /**
     * Before installing the list, sets each point's distance to the gap to its successor and sets
     * totalLength to their sum. On the first pass, point and previous are the same element, which
     * gives 0. For A, B, C with gaps 100 and 50 the result is A=100, B=50, C=0 and totalLength
     * 150. An empty list leaves totalLength unchanged.
     */
    public void setPointsWithLength(List list) {
        if (!list.isEmpty()) {
            TrackPoint previous = (TrackPoint) list.get(0);
            previous.distance = 0.0D;
            double total = 0.0D;

            for (Object item : list) {
                TrackPoint point = (TrackPoint) item;
                total += previous.distance = GeoUtils.distance(point.lat, point.lon, previous.lat, previous.lon);
                previous = point;
            }

            // The loop never assigns the last point as previous to a later point, so its distance
            // is set to 0 here.
            previous.distance = 0.0D;
            this.totalLength = total;
        }

        this.setPoints(list);
    }

    // Leaves the read lock held; the caller releases it with unlockRead().
    public List getPoints() {
        this.lock.readLock().lock();
        return this.points;
    }

    /**
     * Adds this shape's marker to items when the location is in the box or near the line, and then
     * either inside the closed ring or within tolerance of the line. Inside takes priority: when
     * isInside is true, the nearest-vertex details are skipped even if the line is close.
     */
    public void addPolygonIfHit(List items, double lat, double lon, double tolerance) {
        if (this.containsPoint(lat, lon) || this.isNearby(lat, lon, tolerance)) {
            boolean nearby;
            // isNearby may run a second time here, and that call also refreshes nearestPoint for
            // the description below.
            if (!this.isInside(lat, lon)) {
                nearby = this.isNearby(lat, lon, tolerance);
                if (!nearby) {
                    return;
                }
            } else {
                nearby = false;
            }

            String text = "";
            if (this.marker == null) {
                StringBuilder builder = new StringBuilder();
                String name = this.name;
                builder.append(name == null ? "" : name);
                Track overlay = this.overlay;
                // Appends the Track's base name on a new line in parentheses, only when it is not
                // empty.
                builder.append(overlay != null && !overlay.getBaseName().isEmpty() ? "\n(" + this.overlay.getBaseName() + ")" : "");
                MapOverlayItem item = new MapOverlayItem(this.overlay, 0, 0, lon, lat, 0.0F, new Date(), 48, builder.toString(), "");
                this.marker = item;
                item.type = MapOverlayItem.ItemType.POLYGON;
                item.addItems(this.getExcludedItems());
                this.marker.polyline = this;
            }

            // Near the line, the description shows the closest vertex's formatted coordinates,
            // altitude and time; the time stays as the empty text when it is 0 or less.
            if (nearby && this.nearestPoint != null) {
                MapOverlayItem item = this.marker;
                StringBuilder builder = new StringBuilder().append(this.description != null ? this.description + "<br/>" : "");
                Aplicacion app = Aplicacion.instance;
                item.setDescription(builder.append(app.getString(com.obdera.oruxmapsbeta.R.string.closed_pt,
                        CoordinateFormatter.formatLatitude(this.nearestPoint.lat, app.config.marginTop, true, false),
                        CoordinateFormatter.formatLongitude(this.nearestPoint.lon, Aplicacion.instance.config.marginTop, true, false),
                        DistanceFormatter.format(this.nearestPoint.altitude),
                        this.nearestPoint.time > 0L ? new Date(this.nearestPoint.time).toString() : text)).toString());
            } else {
                // Inside the ring, or near it with no recorded vertex: closed shapes get their
                // area text, open ones only their description.
                if (this.closed) {
                    text = Aplicacion.instance.getString(com.obdera.oruxmapsbeta.R.string.area_inside, AreaFormat.formatArea(this));
                }

                this.marker.setDescription(this.description != null ? this.description + "<br/>" + text : text);
            }

            // Elevation is looked up for the tapped location, not taken from any track point.
            this.marker.elevation = Geodesy.getInstance().getElevation(lat, lon);
            items.add(this.marker);
        }

    }

    /**
     * Appends each given item that is not already excluded. The check runs against the list as it
     * stood before addAll, so repeats within items itself are all added.
     */
    public void addExcluded(List items) {
        if (this.excludedItems == null) {
            this.excludedItems = new ArrayList<>();
        }

        this.excludedItems.addAll((Collection) items.stream().filter(item -> this.notContained((MediaItem) item)).collect(Collectors.toList()));
    }

    // Inserts intermediate points wherever two neighbours are more than 20 apart.
    public void densify(boolean useElevationData) {
        // This size check without the lock is only a quick exit; the count is read again under the
        // write lock.
        int size = this.size();
        if (size < 2) {
            return;
        }

        ArrayList result = new ArrayList<>();

        try {
            this.lock.writeLock().lock();
            List source = this.points;
            size = source.size();
            if (size < 2) {
                return;
            }

            TrackPoint previous = (TrackPoint) source.get(0);
            result.add(previous);

            int i = 1;
            while (i < size) {
                TrackPoint current = (TrackPoint) source.get(i);
                double distance = GeoUtils.distance(previous.lat, previous.lon, current.lat, current.lon);
                // A gap of 50 gives count 2 and steps 3. Two points are added at one and two
                // thirds of the way, with latitude, longitude, altitude and time each moving one
                // third per step. Gaps of 20 or less are left as they are.
                if (distance > 20.0D) {
                    int count = (int) (distance / 20.0D);
                    int steps = count + 1;
                    double stepCount = steps;
                    double latStep = (current.lat - previous.lat) / stepCount;
                    double lonStep = (current.lon - previous.lon) / stepCount;
                    float elevationStep = (current.altitude - previous.altitude) / steps;
                    // Integer division, so any remainder of the time difference is dropped from
                    // each step.
                    long timeStep = (current.time - previous.time) / steps;
                    TrackPoint inserted = previous;

                    for (int step = 1; step <= count; step++) {
                        double factor = step;
                        double pointLon = previous.lon + lonStep * factor;
                        double pointLat = factor * latStep + previous.lat;
                        float elevation;
                        if (useElevationData) {
                            elevation = Geodesy.getInstance().getElevation(pointLat, pointLon);
                        } else {
                            elevation = previous.altitude + step * elevationStep;
                        }

                        // An elevation at or below -9999 from the elevation source falls back to
                        // straight-line interpolation between the two original altitudes.
                        if (elevation <= -9999.0F) {
                            elevation = previous.altitude + step * elevationStep;
                        }

                        inserted = new TrackPoint(pointLon, pointLat, elevation, previous.time + step * timeStep, inserted);
                        result.add(inserted);
                    }

                    // Continuing from the last inserted point makes the distance set below cover
                    // only the final sub-gap to current.
                    previous = inserted;
                }

                result.add(current);
                previous.distance = GeoUtils.distance(previous.lat, previous.lon, current.lat, current.lon);
                i++;
                previous = current;
            }

            // The new list is applied while the write lock is still held; the write lock is
            // reentrant, so setPoints can take it again.
            this.setPoints(result);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * An index past the end is clamped so the point is appended; a negative index throws from
     * List.add, and the finally still releases the lock. totalLength is adjusted locally: if
     * neighbours P and N are 100 apart and X is inserted with P-X 60 and X-N 70, the method
     * removes 100 and adds 60 and 70, a net +30.
     */
    public void insertPoint(TrackPoint point, int index) {
        try {
            this.lock.writeLock().lock();
            int size = this.points.size();
            if (index > size) {
                index = size;
            }

            this.points.add(index, point);
            if (index > 0) {
                TrackPoint previous = (TrackPoint) this.points.get(index - 1);
                this.totalLength -= previous.distance;
                double distance = previous.distance = GeoUtils.distance(previous.lat, previous.lon, point.lat, point.lon);
                this.totalLength += distance;
            }

            // size is the count before the insert, so index < size means a successor now sits at
            // index + 1.
            if (index < size) {
                TrackPoint next = (TrackPoint) this.points.get(index + 1);
                point.distance = GeoUtils.distance(next.lat, next.lon, point.lat, point.lon);
                this.totalLength += point.distance;
            }
        } finally {
            this.lock.writeLock().unlock();
        }

        // Altitude extremes are updated after the lock is released. The point's latitude goes into
        // maxX or minX and its longitude into maxY or minWeightY.
        float elevation = point.altitude;
        if (elevation > this.maxAltitude) {
            this.maxAltitude = elevation;
            this.maxX = point.lat;
            this.maxY = point.lon;
        }

        if (elevation < this.minAltitude) {
            this.minAltitude = elevation;
            this.minX = point.lat;
            this.minWeightY = point.lon;
        }

        this.updateBounds(point);
    }

    /**
     * A point older than the current last point is dropped, or, with adjustTime, given the last
     * point's time: for last 1000 and new 900, adjustTime yields 1000. Only the former last
     * point's distance is set; totalLength and the altitude extremes stay as they were.
     */
    public void addPoint(TrackPoint point, boolean adjustTime) {
        try {
            this.lock.writeLock().lock();
            int size = this.points.size();
            if (size > 0) {
                TrackPoint last = (TrackPoint) this.points.get(size - 1);
                long lastTime = last.time;
                if (lastTime > point.time) {
                    if (!adjustTime) {
                        // Returns without adding. The finally still releases the lock, and
                        // updateBounds is skipped.
                        return;
                    }

                    point.time = lastTime;
                }

                last.distance = GeoUtils.distance(last.lat, last.lon, point.lat, point.lon);
            }

            this.points.add(point);
        } finally {
            this.lock.writeLock().unlock();
        }

        this.updateBounds(point);
    }

    /**
     * Grows the cached box by one point, or, when no box exists yet, builds it from the whole
     * list, which already contains point. Either way the owning Track receives the current box
     * through expandBoundsTo.
     */
    public final void updateBounds(TrackPoint point) {
        double[] box = this.bounds;
        if (box == null) {
            this.computeBounds(false);
        } else {
            double lat = point.lat;
            if (lat < box[0]) {
                box[0] = lat;
            }

            if (lat > box[1]) {
                box[1] = lat;
            }

            double lon = point.lon;
            if (lon < box[2]) {
                box[2] = lon;
            }

            if (lon > box[3]) {
                box[3] = lon;
            }
        }

        Track overlay = this.overlay;
        if (overlay != null) {
            overlay.expandBoundsTo(this.bounds);
        }

    }

    /**
     * Midpoint of the box as {lat, lon}; with no points, the inverted box gives {0, 0}.
     */
    @Override
    public double[] getCenter() {
        double[] box = this.computeBounds(false);
        return new double[]{(box[0] + box[1]) / 2.0D, (box[2] + box[3]) / 2.0D};
    }

    @Override
    public String getDescription() {
        String description = this.description;
        return description == null ? "" : description;
    }

    /**
     * Sets every point's time to 0. The read lock keeps the list from being swapped or resized
     * during the loop.
     */
    public void resetTimes() {
        try {
            this.lock.readLock().lock();
            Iterator iterator = this.points.iterator();

            while (iterator.hasNext()) {
                ((TrackPoint) iterator.next()).time = 0L;
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    @Override
    public boolean save() {
        if (this.id > -1L) {
            TrackDbHelper.saveWaypointAsync(this);
        }

        return this.id > -1L;
    }

    @Override
    public void addExcludedItem(MediaItem item) {
        if (this.excludedItems == null) {
            this.excludedItems = new ArrayList<>();
        }

        if (this.excludedItems.contains(item)) {
            return;
        }

        this.excludedItems.add(item);
    }

    @Override
    public List getExcludedItems() {
        List items = this.excludedItems;
        return items == null ? Collections.emptyList() : items;
    }

    /**
     * Closed requires more than three points and a last point at exactly the same lat and lon as
     * the first. Three or fewer points always count as open.
     */
    public void updateClosed() {
        try {
            this.lock.readLock().lock();
            int size = this.points.size();
            if (size > 3) {
                GeoPoint first = (TrackPoint) this.points.get(0);
                GeoPoint last = (TrackPoint) this.points.get(size - 1);
                this.closed = first.lat == last.lat && first.lon == last.lon;
            } else {
                this.closed = false;
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    /**
     * False when hidden, or when tolerance is 0 or negative. Otherwise the line distance divided
     * by tolerance must be below Track.clickTolerance. distanceTo also sets nearestPoint as a side
     * effect.
     */
    public boolean isNearby(double lat, double lon, double tolerance) {
        return !this.hidden && tolerance > 0.0D && this.distanceTo(lat, lon) / tolerance < Track.clickTolerance;
    }

    /**
     * Only closed, non-hidden shapes can contain a point. When this shape is clickable and belongs
     * to an overlay, the segments after it in the overlay's list are scanned. The scan returns
     * true at the first non-hidden one or at the end of the list, and returns false as soon as a
     * hidden later segment also contains the point.
     */
    public boolean isInside(double lat, double lon) {
        if (this.hidden) {
            return false;
        }

        if (this.closed) {
            boolean inside = this.rayCrossing(lat, lon);
            if (inside) {
                Track overlay = this.overlay;
                if (overlay != null && this.clickable) {
                    List segments = overlay.getSegments();
                    int index = segments.indexOf(this);
                    if (index >= 0) {
                        PolylineShape other;
                        do {
                            index++;
                            if (index >= segments.size()) {
                                return inside;
                            }

                            other = (PolylineShape) segments.get(index);
                            if (!other.hidden) {
                                return inside;
                            }
                        } while (!other.rayCrossing(lat, lon));

                        return false;
                    }
                }
            }

            return inside;
        }

        return false;
    }

    // Ray casting point-in-polygon test.
    public final boolean rayCrossing(double lat, double lon) {
        boolean inside = false;

        try {
            // Called only to take the read lock; the loop then reads this.points directly, and the
            // finally releases that lock.
            this.getPoints();
            int size = this.points.size();
            // Starting previousIndex at the last point makes the first edge the closing edge from
            // the last point to the first.
            int previousIndex = size - 1;
            inside = false;

            for (int i = 0; i < size; i++) {
                GeoPoint point = (TrackPoint) this.points.get(i);
                GeoPoint previous = (TrackPoint) this.points.get(previousIndex);
                double pointLat = point.lat;
                boolean pointAbove = pointLat > lat;
                double previousLat = previous.lat;
                boolean previousAbove = previousLat > lat;
                // Only edges that straddle lat are tested, so previousLat always differs from
                // pointLat and the division never divides by zero. Each crossing east of lon flips
                // the result; an odd count means inside.
                if (pointAbove != previousAbove) {
                    double previousLon = previous.lon;
                    double pointLon = point.lon;
                    if (lon < (previousLon - pointLon) * (lat - pointLat) / (previousLat - pointLat) + pointLon) {
                        inside ^= true;
                    }
                }

                previousIndex = i;
            }
        } finally {
            this.unlockRead();
        }

        return inside;
    }

    /**
     * Copies rank, the stroke settings, the display flags and closed. Points, fill settings, label
     * text and ids are not copied.
     */
    public void copyStyleFrom(PolylineShape other) {
        this.closed = other.closed;
        this.strokeWidth = other.strokeWidth;
        this.rank = other.rank;
        this.strokeColor = other.strokeColor;
        this.showLabel = other.showLabel;
        this.clickable = other.clickable;
        this.hidden = other.hidden;
        this.filled = other.filled;
    }

    /**
     * Leaves totalLength, the neighbours' distance fields and bounds as they were. An out-of-range
     * index throws, and the finally still releases the lock.
     */
    public void removePoint(int index) {
        try {
            this.lock.writeLock().lock();
            this.points.remove(index);
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    /**
     * clone gives a shallow copy, so bounds and excludedItems are copied explicitly to keep the
     * copy from sharing them with the original. With deep, each TrackPoint is cloned; otherwise
     * the new list holds the same point objects. The copy keeps the same lock object. If cloning
     * fails, the result is a fresh empty shape for the same overlay.
     */
    public PolylineShape copy(boolean deep) {
        try {
            PolylineShape copy = (PolylineShape) this.clone();
            copy.bounds = this.bounds != null ? this.bounds.clone() : null;
            copy.excludedItems = this.excludedItems != null ? new ArrayList<>(this.excludedItems) : null;
            if (deep) {
                ArrayList list = new ArrayList<>();

                for (Object point : copy.points) {
                    list.add(((TrackPoint) point).clone());
                }

                copy.points = list;
            } else {
                copy.points = new ArrayList<>(this.points);
            }

            return copy;
        } catch (CloneNotSupportedException e) {
            return new PolylineShape(this.overlay);
        }
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int size() {
        return this.points.size();
    }

    /**
     * Pairs with getPoints and iterateLocked. Calling it when the thread holds no read lock throws
     * IllegalMonitorStateException.
     */
    public void unlockRead() {
        this.lock.readLock().unlock();
    }

    /**
     * Returns null for an empty list; otherwise the live point object, not a copy.
     */
    public TrackPoint firstPoint() {
        try {
            this.lock.readLock().lock();
            return !this.points.isEmpty() ? (TrackPoint) this.points.get(0) : null;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public TrackPoint lastPoint() {
        TrackPoint last;
        try {
            this.lock.readLock().lock();
            int size = this.points.size();
            if (size > 0) {
                last = (TrackPoint) this.points.get(size - 1);
            } else {
                last = null;
            }
        } finally {
            this.lock.readLock().unlock();
        }

        return last;
    }

    public String getNameOrEmpty() {
        String name = this.name;
        return name == null ? "" : name;
    }

    /**
     * Finds the nearest vertex using the cheaper approximate distance scaled by distanceFactor. It
     * then measures that vertex exactly, also checks the segments to its two neighbours, and
     * returns the smallest of these. For an empty list it returns Double.MAX_VALUE and sets
     * nearestPoint to null.
     */
    public double distanceTo(double lat, double lon) {
        double factor = GeoUtils.distanceFactor(lat, lon);
        TrackPoint nearest = null;
        double minDistance = Double.MAX_VALUE;

        try {
            List list = this.getPoints();
            int size = list.size();
            int nearestIndex = 0;

            for (int i = 0; i < size; i++) {
                TrackPoint point = (TrackPoint) list.get(i);
                double distance = GeoUtils.approximateDistance(lat, lon, point.lat, point.lon, factor);
                if (distance < minDistance) {
                    minDistance = distance;
                    nearestIndex = i;
                    nearest = point;
                }
            }

            if (nearest != null) {
                double pointDistance = GeoUtils.distance(nearest.lat, nearest.lon, lat, lon);
                minDistance = pointDistance;
                if (nearestIndex > 0) {
                    double previousDistance = SegmentMath.distanceToSegment(nearest, (TrackPoint) list.get(nearestIndex - 1), lat, lon);
                    if (previousDistance < pointDistance) {
                        minDistance = previousDistance;
                    }
                }

                if (nearestIndex < size - 1) {
                    double nextDistance = SegmentMath.distanceToSegment(nearest, (TrackPoint) list.get(nearestIndex + 1), lat, lon);
                    if (nextDistance < minDistance) {
                        minDistance = nextDistance;
                    }
                }
            }
        } finally {
            this.unlockRead();
        }

        this.nearestPoint = nearest;
        return minDistance;
    }

    /**
     * Returns the live list itself and, unlike getPoints, takes no lock.
     */
    public List getPointList() {
        return this.points;
    }

    // The names the route editor uses for the calls above and below.

    public TrackPoint getFirst() {
        return firstPoint();
    }

    public TrackPoint getLast() {
        return lastPoint();
    }

    public TrackPoint getPoint(int index) {
        return pointAt(index);
    }

    /** Leaves the read lock held; the caller releases it with unlock(). */
    public Iterator lockedIterator() {
        return iterateLocked();
    }

    /** Leaves the read lock held; the caller releases it with unlock(). */
    public List lockedPoints() {
        return getPoints();
    }

    public void unlock() {
        unlockRead();
    }

    /**
     * A bad index throws IndexOutOfBoundsException, and the finally still releases the read lock.
     */
    public TrackPoint pointAt(int index) {
        try {
            this.lock.readLock().lock();
            return (TrackPoint) this.points.get(index);
        } finally {
            this.lock.readLock().unlock();
        }
    }
}
