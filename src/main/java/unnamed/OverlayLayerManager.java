/*
 * Keeps the set of track overlays shown on the map and arranges each track's segments by label and
 * waypoints by tag into TrackGroup trees, where every node carries its own visibility.
 * rebuildVisibleItems turns those trees into visibleItems, which layerView draws. Closed segments
 * can be marked as exclusion or geofence areas; while any exist, a location listener checks the
 * position at most every five seconds and plays an alert and posts events on entering an exclusion
 * area or leaving a geofence. When needsRefresh is set, scheduleRefresh and saveState write the
 * overlay list, the visibility tree and the area membership into a Bundle, and restoreState reads
 * them back, reloading each track from its file or from the database. Several mutators swap in new
 * groups and visibleItems lists instead of editing the old ones, so a snapshot handed to the
 * background save is not changed under it.
 */
package unnamed;

import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Acts as the overlay track controller, receives NetworkLink update callbacks and exposes its
 * exclusion and geofence sets through the OverlayStore interface.
 */
public class OverlayLayerManager extends AbstractTrackController
        implements NetworkLink.UpdateListener, OverlayStores.OverlayStore {
    /**
     * Holds the shared manager; INSTANCE is created when this holder class is first initialized,
     * which here happens on the first call to getInstance.
     */
    public abstract static class InstanceHolder {
        public static final OverlayLayerManager INSTANCE = new OverlayLayerManager();

        public static OverlayLayerManager get() {
            return INSTANCE;
        }
    }

    /**
     * Tracks currently shown as overlays, compared by reference; addOverlay refuses a track that
     * is already in the list.
     */
    public final List overlays = new ArrayList();
    /**
     * One TrackGroup per overlay, in the order they were added; addOverlay, updateGroup and
     * removeOverlays assign a new list rather than editing this one in place.
     */
    public List groups = new ArrayList<>();
    public final List exclusionAreas = new ArrayList<>();
    public final List geofenceAreas = new ArrayList<>();
    /**
     * Whether overlay state is saved at all; when false, saveState deletes any stored state
     * instead of writing it.
     */
    public boolean persistEnabled;
    /**
     * Waypoints of visible track and waypoint groups, as computed by rebuildVisibleItems and
     * patched by the waypoint and overlay removal methods; getItems hands this list out.
     */
    public List visibleItems = new ArrayList<>();
    /**
     * Dirty flag for persistence: scheduleRefresh does nothing unless it is set, and clears it
     * once a save has been queued.
     */
    public boolean needsRefresh = true;
    public boolean areasActive;
    /**
     * Time in milliseconds of the last location check, used to throttle checkLocation.
     */
    public long lastUpdate;
    /**
     * Set through suppressAlerts to silence sounds and events; cleared when a check finds no alert
     * condition or when all areas are gone.
     */
    public boolean alertsSuppressed;
    /**
     * Set through markAlertsPending to stop repeat events while sounds keep playing; cleared under
     * the same conditions as alertsSuppressed.
     */
    public boolean alertsPending;

    /**
     * Draws the waypoints and paths; it also serves as the map context and holds the path and
     * waypoint hide toggles.
     */
    public final WaypointPathOverlay layerView = new WaypointPathOverlay(this);
    public final TrackOverlay secondaryLayer = new TrackOverlay();

    public static OverlayLayerManager getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Drawable entry for one non-empty segment, holding its own copy of the stroke style so
     * refreshOverlay can pull in later changes from the segment.
     */
    public static class SegmentItem extends MapItem {
        public final PolylineShape segment;
        public final long id;
        public Path path;
        public final boolean hidden;
        public float strokeWidth;
        public int strokeColor;
        public int strokeAlpha;
        public final int[] pixelOffset = new int[]{0, 0};
        /** Screen position of the first point; path is drawn relative to it. */
        public final int[] anchor = new int[]{0, 0};
        /** An inner ring cut out of the previous segment's filled area. */
        public boolean hole;
        public int fillColor;

        /**
         * strokeAlpha is passed in separately; groupSegments derives it from the top byte of the
         * stroke color, while fillColor is copied straight from the segment.
         */
        public SegmentItem(PolylineShape seg, long id, Path path, boolean hidden, float width, int color, int alpha) {
            this.segment = seg;
            this.fillColor = seg.fillColor;
            this.id = id;
            this.path = path;
            this.hidden = hidden;
            this.strokeWidth = width;
            this.strokeColor = color;
            this.strokeAlpha = alpha;
        }

        @Override
        public boolean isPersisted() {
            if (segment.id > -1) TrackDbHelper.saveWaypointAsync(segment);
            return segment.id > -1;
        }

        @Override
        public void setVisible(boolean active) {
            isVisible = active;
        }

        @Override
        public double[] getCenter() {
            return segment.getCenter();
        }
    }

    /**
     * Named bucket of SegmentItems that share a segment label; it exists only in memory and is
     * never persisted.
     */
    public static class SegmentGroup extends MapItem {
        public final ArrayList<SegmentItem> items = new ArrayList<>();
        public String name;

        @Override
        public boolean isPersisted() {
            return false;
        }

        @Override
        public void setVisible(boolean active) {
            isVisible = active;
        }

        /**
         * Averages the centers of the items, skipping any center with a zero latitude or
         * longitude; e.g. centers (10, 20) and (0, 5) give (10, 20), and if every center is
         * skipped the result stays (0, 0).
         */
        @Override
        public double[] getCenter() {
            double[] center = new double[]{0, 0};
            int c = 0;
            for (Object seg : items) {
                double[] coord = ((SegmentItem) seg).getCenter();
                if (coord[0] != 0 && coord[1] != 0) {
                    center[0] += coord[0];
                    center[1] += coord[1];
                    c++;
                }
            }
            if (c > 0) {
                center[0] /= c;
                center[1] /= c;
            }
            return center;
        }
    }

    /**
     * Tree root for one overlay track: a flat list of all its segment items plus the same items
     * bucketed by label, and its waypoints bucketed by tag.
     */
    public static class TrackGroup extends MapItem {
        /**
         * Every SegmentItem of the track in segment order, regardless of which SegmentGroup it
         * also belongs to.
         */
        public final ArrayList segmentItems = new ArrayList<>();
        public final ArrayList<WaypointGroup> waypointGroups = new ArrayList<>();
        public final ArrayList<SegmentGroup> segmentGroups = new ArrayList<>();
        public Track overlay;

        @Override
        public boolean isPersisted() {
            if (overlay.trackId > -1) {
                TrackDbHelper.deleteTrackAsync(overlay);
            }
            return overlay.trackId > -1;
        }

        @Override
        public void setVisible(boolean active) {
            isVisible = active;
        }

        @Override
        public double[] getCenter() {
            // Takes the midpoint of bounds elements 0 and 1 and of elements 2 and 3; e.g. bounds
            // {40, 42, -3, -1} give {41, -2}.
            double[] bs = overlay.computeBounds(false);
            return new double[]{(bs[0] + bs[1]) / 2, (bs[2] + bs[3]) / 2};
        }

        /**
         * Carries visibility over from the group being replaced, matching waypoint and segment
         * groups by name; groups with no namesake in the old tree keep their current visibility,
         * and single items are not copied.
         */
        public void copyVisibilityFrom(TrackGroup old) {
            isVisible = old.isVisible;
            for (Object wGroup : waypointGroups) {
                for (Object wOld : old.waypointGroups) {
                    if (((WaypointGroup) wOld).name.equals(((WaypointGroup) wGroup).name)) {
                        ((WaypointGroup) wGroup).setVisible(((WaypointGroup) wOld).isVisible());
                        break;
                    }
                }
            }
            for (Object sGroup : segmentGroups) {
                for (Object sOld : old.segmentGroups) {
                    if (((SegmentGroup) sOld).name.equals(((SegmentGroup) sGroup).name)) {
                        ((SegmentGroup) sGroup).setVisible(((SegmentGroup) sOld).isVisible());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Named bucket of waypoints that share a tag; it is not persisted by itself.
     */
    public static class WaypointGroup extends MapItem {
        public String name;
        public ArrayList<Waypoint> waypoints = new ArrayList<>();

        @Override
        public boolean isPersisted() {
            return false;
        }

        @Override
        public void setVisible(boolean active) {
            isVisible = active;
        }

        /**
         * Plain arithmetic mean of the waypoint coordinates; e.g. (10, 20) and (12, 22) give (11,
         * 21), and an empty group yields (0, 0).
         */
        @Override
        public double[] getCenter() {
            double[] center = new double[]{0, 0};
            for (Object w : waypoints) {
                center[0] += ((Waypoint) w).latitude;
                center[1] += ((Waypoint) w).longitude;
            }
            int c = waypoints.size();
            if (c > 0) {
                center[0] /= c;
                center[1] /= c;
            }
            return center;
        }
    }

    @Override
    public boolean areWaypointsHidden() {
        return layerView.isWaypointsHidden();
    }

    public void toggleWaypoints() {
        layerView.toggleWaypoints();
    }

    public void togglePaths() {
        layerView.togglePaths();
    }

    @Override
    public boolean arePathsHidden() {
        return layerView.isPathsHidden();
    }

    /**
     * Marks state dirty and forces the layer to drop its cached items and redraw.
     */
    @Override
    public void clearSelection() {
        needsRefresh = true;
        layerView.clearItems();
        layerView.updateForMap(null, -1);
    }

    /**
     * Subscribed to LocationEvent only while exclusion or geofence areas exist; registerListener
     * subscribes it and refreshListenerState, removeOverlays and clearOverlays unsubscribe it.
     */
    public final LocationListener2 locationListener = new LocationListener2() {
        @Override
        public void onLocationEvent(LocationEvent event) {
            // Areas are checked at most once every five seconds
            long now = System.currentTimeMillis();
            if (now - lastUpdate > 5000) {
                checkLocation(event.location);
                lastUpdate = now;
            }
        }
    };

    public OverlayLayerManager() {
    }

    /**
     * Matches by reference on the segment's overlay, so a structurally equal copy of the track
     * does not count.
     */
    @Override
    public boolean hasExclusionArea(Track track) {
        for (Object pl : exclusionAreas) {
            if (((PolylineShape) pl).overlay == track) return true;
        }
        return false;
    }

    @Override
    public boolean hasGeofenceArea(Track o) {
        for (Object s : geofenceAreas) {
            if (((PolylineShape) s).overlay == o) return true;
        }
        return false;
    }

    @Override
    public boolean isExclusionArea(PolylineShape s) {
        return exclusionAreas.contains(s);
    }

    @Override
    public boolean isGeofenceArea(PolylineShape s) {
        return geofenceAreas.contains(s);
    }

    /**
     * These four predicates are identical reference checks on the segment's owning track and feed
     * the removeIf calls below.
     */
    public static boolean isExclusionOf(Track key, PolylineShape s) {
        return s.overlay == key;
    }

    public static boolean isGeofenceOf(Track key, PolylineShape s) {
        return s.overlay == key;
    }

    public static boolean isExclusionAreaOf(Track key, PolylineShape s) {
        return s.overlay == key;
    }

    public static boolean isGeofenceAreaOf(Track key, PolylineShape s) {
        return s.overlay == key;
    }

    public boolean isAreaActive() {
        return areasActive;
    }

    /**
     * Removing the last area through refreshListenerState also unsubscribes the location listener
     * and resets the alert flags.
     */
    @Override
    public void removeGeofenceArea(PolylineShape shape) {
        geofenceAreas.remove(shape);
        refreshListenerState();
    }

    @Override
    public void removeExclusionAreas(Track o) {
        exclusionAreas.removeIf((Predicate<PolylineShape>) s -> isExclusionAreaOf(o, s));
        refreshListenerState();
    }

    /**
     * Writes one meta string per group, in the form flag|key|visStart|visEnd|0|0|signature, where
     * the flag is 0 with the checksum as key for file tracks (trackId < 0) and 1 with the trackId
     * as key for database tracks. It also writes one flat boolean array holding the visibility of
     * every node in tree order.
     */
    public static void saveMeta(List list, Bundle bundle) {
        ArrayList<String> meta = new ArrayList<>();
        ArrayList<Boolean> bools = new ArrayList<>();
        int visStart = 0;

        for (Object o : list) {
            TrackGroup group = (TrackGroup) o;
            // visStart is where this group's slice of the visibility array begins, which is the
            // size the array had after the previous group.
            StringBuilder entry = new StringBuilder(group.overlay.trackId < 0 ? "0" : "1").append("|").append(group.overlay.trackId < 0 ? group.overlay.checksum : group.overlay.trackId).append("|").append(visStart).append("|");
            bools.add(group.isVisible());
            for (Object sObj : group.segmentGroups) {
                bools.add(((SegmentGroup) sObj).isVisible());
                for (Object iObj : ((SegmentGroup) sObj).items) {
                    bools.add(((SegmentItem) iObj).isVisible());
                }
            }
            for (Object wObj : group.waypointGroups) {
                bools.add(((WaypointGroup) wObj).isVisible());
                for (Object pObj : ((WaypointGroup) wObj).waypoints) {
                    bools.add(((MapOverlayItem) pObj).isVisible());
                }
            }
            // Example: a visible group with one segment group of 2 items and one waypoint group of
            // 3 waypoints adds 1 + 1 + 2 + 1 + 3 = 8 flags, so the first entry reads 1|42|0|8|...
            // and the next group starts at 8.
            visStart = bools.size();
            // Fields 4 and 5 are always written as 0; the actual area membership is stored
            // separately by saveExclusionAreas.
            entry.append(visStart).append("|").append("0").append("|").append("0").append("|").append(group.overlay.computeSignature());
            meta.add(entry.toString());
        }

        bundle.putStringArrayList("metas", meta);
        bundle.putBooleanArray("meta_vis", BooleanArrays.toArray(bools));
    }

    /**
     * Removes the first overlay that has exactly one aux marker and a marker whose zoomLevel
     * equals 90, and otherwise only marks state dirty.
     */
    public void removeSingleItemOverlay() {
        Track toRemove = null;

        for (Object oo : overlays) {
            Track track = (Track) oo;
            if (track.getAuxMarkers() == null || track.getAuxMarkers().size() != 1) {
                continue;
            }
            boolean found = false;
            for (Object m0 : track.getMarkers()) {
                if (((MapOverlayItem) m0).zoomLevel == 90) {
                    found = true;
                    break;
                }
            }
            if (found) {
                toRemove = track;
                break;
            }
        }

        if (toRemove != null) {
            removeOverlays(List.of(toRemove));
        }

        needsRefresh = true;
    }

    /**
     * Rebuilds visibleItems from the current groups, then redraws both layers.
     */
    @Override
    public void refresh() {
        rebuildVisibleItems(groups);
        layerView.clearItems();
        layerView.updateForMap(null, -1);
        secondaryLayer.updateForMap(null, -1);
    }

    /**
     * Collects the waypoints of visible waypoint groups inside visible track groups; the
     * visibility of individual waypoints is not checked here. The result replaces visibleItems as
     * a new list.
     */
    public final void rebuildVisibleItems(List trackGroups) {
        List items = new ArrayList<>();

        for (Object processed : trackGroups) {
            TrackGroup group = (TrackGroup) processed;

            // Aux markers are updated below even when the group is hidden, so their parentVisible
            // can switch back to false.
            if (group.isVisible()) {
                for (Object w : group.waypointGroups) {
                    if (((WaypointGroup) w).isVisible()) {
                        items.addAll(((WaypointGroup) w).waypoints);
                    }
                }
            }

            // Aux markers follow the visibility of their track group
            List auxList = group.overlay.getAuxMarkers();
            if (auxList != null) {
                for (Object mObj : auxList) {
                    AuxMarker mItem = (AuxMarker) mObj;
                    mItem.parentVisible = group.isVisible();
                }
            }
        }

        visibleItems = items;
    }


    /**
     * Accepted only when the shape belongs to a current overlay and is not yet listed, so
     * duplicates and shapes of removed tracks are ignored.
     */
    @Override
    public void addGeofenceArea(PolylineShape s) {
        if (overlays.contains(s.overlay) && !geofenceAreas.contains(s)) {
            geofenceAreas.add(s);
            registerListener();
        }
    }

    @Override
    public void addExclusionArea(PolylineShape s) {
        if (overlays.contains(s.overlay) && !exclusionAreas.contains(s)) {
            exclusionAreas.add(s);
            registerListener();
        }
    }

    @Override
    public WaypointPathOverlay getLayer() {
        return layerView;
    }

    @Override
    public MapContext getMapContext() {
        return layerView;
    }

    /**
     * Subscribes only on the transition from inactive, so repeated calls do not register the
     * listener twice; areasActive is then recomputed from the current lists.
     */
    public final void registerListener() {
        if (!areasActive) {
            eventBus.subscribe(LocationEvent.TYPE, locationListener);
        }
        areasActive = hasAreas();
        needsRefresh = true;
    }

    /**
     * NetworkLink callback: rebuilds the group for the refreshed link and keeps the visibility of
     * its named subgroups. A null link only redraws.
     */
    @Override
    public void updateGroup(NetworkLink kmlLayer) {
        if (kmlLayer != null) {
            List newGroups = new ArrayList<>(groups);
            TrackGroup oldGroup = null;

            // Works on a copy so that groups and visibleItems can be swapped together after the
            // rebuild.
            for (Object g : newGroups) {
                if (((TrackGroup) g).overlay == kmlLayer) {
                    oldGroup = (TrackGroup) g;
                    break;
                }
            }

            if (oldGroup != null) {
                newGroups.remove(oldGroup);
            }

            TrackGroup newGroup = new TrackGroup();
            newGroup.overlay = kmlLayer;
            groupSegments(newGroup);
            groupWaypoints(newGroup);
            // The rebuilt group is appended at the end of the list, not put back at the old
            // group's position.
            newGroups.add(newGroup);

            // Visibility is copied only after grouping, because copyVisibilityFrom looks for the
            // new subgroups by name.
            if (oldGroup != null) {
                newGroup.copyVisibilityFrom(oldGroup);
            }

            rebuildVisibleItems(newGroups);
            groups = newGroups;
        }

        // Runs on every callback, including a null link, to discard the layer's cached items.
        layerView.clearItems();

        layerView.updateForMap(null, -1);
    }

    /**
     * notify redraws both layers afterwards, run fires onEvent when this is the first overlay, and
     * rebuild recomputes visibleItems. Callers that add in bulk pass false for the steps they
     * defer to the last add.
     */
    public void addOverlay(Track track, boolean notify, boolean run, boolean rebuild) {
        if (Aplicacion.instance.config.overlaysDisabled) return;

        // Prevent duplicate additions
        if (overlays.contains(track)) return;

        // Checked before the add, so onEvent fires only when the list goes from empty to one
        // overlay.
        if (run && overlays.isEmpty()) onEvent();

        // A transient overlay already shown is removed once another one is added
        Track transientTrack = null;
        for (Object o : overlays) {
            if (o instanceof TransientTrack) {
                transientTrack = (Track) o;
                break;
            }
        }

        // The transient overlay found above is removed only at the end, after the new track is in
        // place, so the list never becomes empty in between.
        overlays.add(track);
        TrackGroup trackGroup = new TrackGroup();
        trackGroup.overlay = track;

        // Network links report their updates back to this manager
        if (track instanceof NetworkLink) {
            ((NetworkLink) track).setListener(this);
            NetworkLinkManager.getInstance().register((NetworkLink) track);
        }

        // Closed segments tagged through a key-value media item are registered as areas while
        // loading. A segment that carries both tags gets whichever tag comes first in its media
        // list.
        for (Object segObj : track.getSegments()) {
            PolylineShape s = (PolylineShape) segObj;
            if (!s.closed) continue;
            for (Object mediaObj : s.getMediaItems()) {
                MediaItem m = (MediaItem) mediaObj;
                if (m.type == MediaItem.MediaType.KEY_VALUE && m.getPath().contains(" \u21a3 exclusion_area")) {
                    addExclusionArea(s);
                    break;
                } else if (m.type == MediaItem.MediaType.KEY_VALUE && m.getPath().contains(" \u21a3 geofence_area")) {
                    addGeofenceArea(s);
                    break;
                }
            }
        }

        // Grouping runs after the areas are registered, and the new group is built before it is
        // published by assigning groups.
        groupSegments(trackGroup);
        groupWaypoints(trackGroup);
        List newGroups = new ArrayList<>(groups);
        newGroups.add(trackGroup);

        // With rebuild false, visibleItems keeps the old contents until a later call rebuilds
        // them; addOverlays relies on this so it rebuilds only once.
        if (rebuild) {
            layerView.clearItems();
            rebuildVisibleItems(newGroups);
        }

        groups = newGroups;

        if (notify) {
            layerView.updateForMap(null, -1);
            secondaryLayer.updateForMap(null, -1);
        }

        needsRefresh = true;

        // This removal goes through removeOverlays and therefore also redraws, even when notify
        // was false.
        if (transientTrack != null) {
            List single = new ArrayList<>();
            single.add(transientTrack);
            removeOverlays(single);
        }
    }

    /**
     * Buckets every non-empty segment by its label, with unlabeled ones going to the localized
     * segments name. The last group is reused without a search while consecutive labels match;
     * otherwise existing groups are searched linearly before a new one is created.
     */
    public static void groupSegments(TrackGroup dest) {
        Track o = dest.overlay;
        SegmentGroup group = null;
        String rootName = Aplicacion.instance.getString(R.string.segments2);
        for (Object seg : o.getSegments()) {
            if (((PolylineShape) seg).size() <= 0) continue;
            // The unsigned shift keeps only the alpha byte of the ARGB color; e.g. 0x80FF0000
            // gives 128, and the result is always between 0 and 255.
            SegmentItem segItem = new SegmentItem(((PolylineShape) seg), o.trackId, new Path(), ((PolylineShape) seg).hidden, ((PolylineShape) seg).strokeWidth, ((PolylineShape) seg).strokeColor, ((PolylineShape) seg).strokeColor >>> 24);
            String name = ((PolylineShape) seg).label;
            if (name == null || name.isEmpty()) {
                name = rootName;
            }
            // Resetting group to null before the search makes sure a label change never falls
            // through to the previous group.
            if (group == null || !name.equals(group.name)) {
                group = null;
                
                for (Object g : dest.segmentGroups) {
                    if (name.equals(((SegmentGroup) g).name)) {
                        group = (SegmentGroup) g;
                        break;
                    }
                }
            }
            if (group == null) {
                group = new SegmentGroup();
                group.name = name;
                dest.segmentGroups.add(group);
            }
            // add to the named group and to the flat list
            group.items.add(segItem);
            dest.segmentItems.add(segItem);
        }
    }

    /**
     * Same bucketing as groupSegments, applied to markers that are Waypoint instances and keyed by
     * their tag; other marker types are skipped and are not shown as waypoints.
     */
    public static void groupWaypoints(TrackGroup dest) {
        Track o = dest.overlay;
        WaypointGroup group = null;
        String rootName = Aplicacion.instance.getString(R.string.waypoints);
        for (Object wp : o.getMarkers()) {
            if (!(wp instanceof Waypoint)) continue;            
            String name = ((Waypoint) wp).tag;
            if (name == null || name.isEmpty()) {
                name = rootName;
            }
            if (group == null || !name.equals(group.name)) {
                group = null;
                for (Object g : dest.waypointGroups) {
                    if (name.equals(((WaypointGroup) g).name)) {
                        group = (WaypointGroup) g;
                        break;
                    }
                }
            }
            if (group == null) {
                group = new WaypointGroup();
                group.name = name;
                dest.waypointGroups.add(group);
            }
            group.waypoints.add((Waypoint) wp);
        }
    }

    /**
     * All items except the last are added without redraw or rebuild; the last one performs the
     * single rebuild and, when notifyListener is true, the redraw. An empty list only marks state
     * dirty.
     */
    public void addOverlays(List items, boolean notifyListener) {
        if (Aplicacion.instance.config.overlaysDisabled) return;
        
        int total = items.size();
        if (total > 0) {
            // run is true for each call, but onEvent fires only for the call that finds the
            // overlay list empty.
            for (int i = 0; i < total - 1; i++) {
                addOverlay((Track) items.get(i), false, true, false);
            }
            addOverlay((Track) items.get(total - 1), notifyListener, true, true);
        }
        needsRefresh = true;
    }

    public final boolean hasAreas() {
        return !exclusionAreas.isEmpty() || !geofenceAreas.isEmpty();
    }

    /**
     * When no areas are active it resets both alert flags and returns, so a stale suppression does
     * not carry over to areas added later.
     */
    public final void checkLocation(Location loc) {
        if (!areasActive) {
            alertsSuppressed = false;
            alertsPending = false;
            return;
        }
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();

        boolean alerted = false;
        // Any single exclusion area containing the point triggers one entry alert per check,
        // however many areas overlap.
        for (Object o : exclusionAreas) {
            if (((PolylineShape) o).isInside(lat, lon)) {
                notifyEntered();
                alerted = true;
                break;
            }
        }
        // A geofence alert fires as soon as the point lies outside any one geofence; with two
        // disjoint geofences the point is always outside one of them, so every check alerts.
        for (Object o : geofenceAreas) {
            if (!((PolylineShape) o).isInside(lat, lon)) {
                notifyExited();
                alerted = true;
                break;
            }
        }
        // Flags are reset only on a check with no alert condition, so suppression lasts until the
        // user is back in an allowed position.
        if (!alerted) {
            alertsPending = false;
            alertsSuppressed = false;
        }
    }

    /**
     * The sound repeats on every throttled check while the condition holds; the configured sound
     * is used when set, otherwise the default for code 2.
     */
    public final void notifyEntered() {
        if (!alertsSuppressed) {
            String sound = app.config.exclusionAlertSound;
            if (sound == null) {
                AlertUtils.playDefault(2);
            } else {
                AlertUtils.play(sound);
            }
            // Events are posted on every alerting check until some listener calls
            // markAlertsPending, after which only the sound continues.
            if (!alertsPending) {
                Aplicacion.instance.progressNotifier.post(new UpdateEvent());
                Aplicacion.instance.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.INEXCLUSION));
            }
        }
    }

    public final void notifyExited() {
        if (!alertsSuppressed) {
            String sound = app.config.geofenceAlertSound;
            if (sound == null) {
                AlertUtils.playDefault(3);
            } else {
                AlertUtils.play(sound);
            }
            if (!alertsPending) {
                Aplicacion.instance.progressNotifier.post(new UpdateEvent());
                Aplicacion.instance.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.OUTGEOFENCE));
            }
        }
    }

    /**
     * Both flags are set from outside and cleared by checkLocation or by the area removal paths.
     */
    public void suppressAlerts() {
        alertsSuppressed = true;
    }
    public void markAlertsPending() {
        alertsPending = true;
    }

    /**
     * Called after areas are removed: once none remain it unsubscribes the listener and clears
     * both alert flags, and in every case it marks the state dirty.
     */
    public final void refreshListenerState() {
        areasActive = hasAreas();
        if (!areasActive) {
            eventBus.unsubscribe(LocationEvent.TYPE, locationListener);
            alertsSuppressed = false;
            alertsPending = false;
        }
        needsRefresh = true;
    }

    @Override
    public ServiceState.LoggerType getLayerType() { return ServiceState.LoggerType.OVERLAYLAYERSERVICE; }

    @Override
    public List getVisibleTracks() { return groups; }

    /**
     * Case-insensitive substring search over the titles and descriptions of all overlay markers,
     * not just the visible ones. E.g. "cafe && bar" requires both terms, "cafe||bar" accepts
     * either, and a query that contains both separators treats every term as required.
     */
    public List searchWaypoints(String query) {
        Locale locale = Aplicacion.currentLocale;
        String[] terms;
        boolean matchAll;
        // "&&" requires every term to match, otherwise "||" separates alternatives
        if (query.contains("&&")) {
            // Any "||" is turned into "&&" first, so "a||b&&c" splits into a, b and c, all of
            // which must match.
            terms = query.toLowerCase(locale).trim().replaceAll("\\|\\|", "&&").split("&&");
            matchAll = true;
        } else {
            terms = query.toLowerCase(locale).trim().split("\\|\\|");
            matchAll = false;
        }
        // Terms are trimmed so that spaces around the separators do not become part of the
        // substring being matched.
        for (int i = 0; i < terms.length; i++) {
            terms[i] = terms[i].trim();
        }
        // Each marker is added at most once: the any-match branch stops at the first matching
        // term.
        ArrayList results = new ArrayList<>();
        for (Object o : overlays) {
            for (Object m : ((Track) o).getMarkers()) {
                MapOverlayItem item = (MapOverlayItem) m;
                if (matchAll) {
                    boolean all = true;
                    for (String term : terms) {
                        String t = term.trim();
                        if (!item.getTitle().toLowerCase(locale).contains(t)
                                && !item.getDescription().toLowerCase(locale).contains(t)) {
                            all = false;
                            break;
                        }
                    }
                    if (all) {
                        results.add(item);
                    }
                } else {
                    for (String term : terms) {
                        String t = term.trim();
                        if (item.getTitle().toLowerCase(locale).contains(t)
                                || item.getDescription().toLowerCase(locale).contains(t)) {
                            results.add(item);
                            break;
                        }
                    }
                }
            }
        }
        return results;
    }

    @Override
    public boolean isReady() { return true; }

    @Override
    public boolean isLoading() { return !overlays.isEmpty(); }

    /**
     * Overlays are dropped on resume if the configuration disabled them, then drawing is
     * re-enabled.
     */
    @Override
    public void onResume() {
        serviceState = ServiceState.ServiceStateValue.STARTED;
        if (app.config.overlaysDisabled) clearOverlays();
        layerView.setDrawing(true);
    }

    /**
     * Drawing stops before the save is queued, and the save only happens if needsRefresh is set.
     */
    @Override
    public void onPause() {
        layerView.setDrawing(false);
        scheduleRefresh();
        serviceState = ServiceState.ServiceStateValue.PAUSED;
    }

    /**
     * Reads the persistence switch under the preference key as spelled here, defaulting to true
     * when the key is absent.
     */
    @Override
    public void loadPreferences() { persistEnabled = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).getBoolean("persiste_ovelay", true); }

    @Override
    public void onEvent(Object... args) { super.onEvent(args); }

    /**
     * Snapshots the lists on the calling thread and saves them through app.mainExecutor, so later
     * edits to the live lists cannot reach the snapshot.
     */
    @Override
    public void scheduleRefresh() {
        if (!needsRefresh) return;
        boolean empty = overlays.isEmpty();
        // groups is passed without copying; this works because the mutators assign a new list to
        // groups instead of editing the one captured here.
        List gCopy = groups;
        // With no overlays, empty lists are passed, which makes saveState delete the stored state.
        List exCopy = empty ? Collections.emptyList() : new ArrayList<>(exclusionAreas);
        List geoCopy = empty ? Collections.emptyList() : new ArrayList<>(geofenceAreas);
        List ovCopy = empty ? Collections.emptyList() : new ArrayList<>(overlays);
        app.mainExecutor.submit(() -> {
            saveState(ovCopy, gCopy, exCopy, geoCopy);
        });
        // Cleared right after submitting, so another call before the next change does not queue a
        // second save.
        needsRefresh = false;
    }

    /**
     * Writes the meta strings and visibility array and, only when some area exists, the area
     * lists, all under one state key; a disabled switch or an empty track list deletes the key
     * instead.
     */
    public final void saveState(List tracks, List trackGroups, List excl, List geo) {
        if (!persistEnabled || tracks.isEmpty()) {
            stateStore.remove("ESTADO_OverlayLayerService");
        } else {
            Bundle b = new Bundle();
            saveMeta(trackGroups, b);
            if (!excl.isEmpty() || !geo.isEmpty()) {
                saveExclusionAreas(tracks, excl, geo, b);
            }
            stateStore.save(b, "ESTADO_OverlayLayerService");
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        scheduleRefresh();
    }

    /**
     * Removes the tracks together with their groups, areas and markers in visibleItems, then
     * redraws. It returns true if at least one track was actually in the overlay list.
     */
    @Override
    public boolean removeOverlays(List items) {
        // Both lists are edited as copies and assigned at the end, leaving the originals untouched
        // for any pending save snapshot.
        List newItems = new ArrayList<>(visibleItems);
        List newGrp = new ArrayList<>(groups);
        boolean changed = false;

        for (Object t : items) {
            Track track = (Track) t;
            if (track instanceof NetworkLink) {
                NetworkLinkManager.getInstance().unregister((NetworkLink) track);
            }

            // Network links are unregistered above even when they were not in the list; the result
            // tracks only actual removals.
            changed |= overlays.remove(track) || changed;

            // Remove matching group-entry
            for (Iterator it = newGrp.iterator(); it.hasNext(); ) {
                TrackGroup g = (TrackGroup) it.next();
                if (g.overlay == track) {
                    it.remove();
                    break;
                }
            }

            // Remove associated areas
            exclusionAreas.removeIf((Predicate<PolylineShape>) s -> isExclusionOf(track, s));
            geofenceAreas.removeIf((Predicate<PolylineShape>) s -> isGeofenceOf(track, s));

            // Remove markers from visibleItems
            newItems.removeAll(track.getMarkers());
        }

        groups = newGrp;
        visibleItems = newItems;

        // When the last overlay goes, the listener is dropped and onRefresh queues a save that,
        // with no overlays, deletes the stored state.
        if (overlays.isEmpty()) {
            eventBus.unsubscribe(LocationEvent.TYPE, locationListener);
            needsRefresh = true;
            onRefresh();
        }

        // Area removal happens without refreshListenerState here, so the alert state is reset
        // directly and the listener is unsubscribed only when no overlays remain.
        if (!hasAreas()) {
            areasActive = false;
            alertsSuppressed = false;
            alertsPending = false;
        }

        layerView.updateForMap(null, -1);
        secondaryLayer.updateForMap(null, -1);
        needsRefresh = true;

        return changed;
    }

    /**
     * True if any overlay has at least one marker, hidden or not.
     */
    public boolean hasAnyItems() {
        for (Object o : overlays) {
            if (!((Track) o).getMarkers().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Adds each overlay's size, as reported by Track.size(), to its marker count.
     */
    public int countItems() {
        int count = 0;
        for (Object t : overlays) {
            count += ((Track) t).size() + ((Track) t).getMarkers().size();
        }
        return count;
    }

    /**
     * Looks only at each track's first marker, which may be null.
     */
    public boolean hasTrackType2() {
        for (Object o : overlays) {
            MapOverlayItem first = ((Track) o).getFirstMarker();
            if (first != null && first.type == MapOverlayItem.ItemType.TRACK2) return true;
        }
        return false;
    }

    @Override
    public List getItems() { return visibleItems; }

    /**
     * Only the first overlay with the given id is reloaded; the database load runs through
     * app.mainExecutor and its result is swapped in on the main thread by loadReplacement.
     */
    public void loadOverlay(long trackId) {
        for (Object o : overlays) {
            Track track = (Track) o;
            if (track.trackId == trackId) {
                app.mainExecutor.execute(() -> loadReplacement(trackId, track));
                break;
            }
        }
        needsRefresh = true;
    }

    /**
     * If the load returns null, replaceOverlay still removes the old track and adds nothing.
     */
    public final void loadReplacement(long trackId, Track track) {
        Track replacement = TrackDbHelper.loadTrack(trackId, true, true, true);
        app.runOnMainThread(() -> replaceOverlay(track, replacement));
    }

    public boolean containsOverlay(Track track) { return overlays.contains(track); }

    /**
     * Swaps in the new waypoint in the first overlay that accepts it and in the first waypoint
     * group holding a waypoint with the same trackId, then in visibleItems. Each list that changes
     * is rebuilt as a new list.
     */
    public boolean replaceWaypoint(Waypoint wp) {
        boolean replaced = false;

        for (Object o : overlays) {
            if (((Track) o).replaceMarker(wp)) {
                replaced = true;
                break;
            }
        }

        // The group search runs even if no overlay accepted the waypoint, so replaced can become
        // true here alone.
        outer:
        for (Object g : groups) {
            for (Object wgRef : ((TrackGroup) g).waypointGroups) {
                WaypointGroup wg = (WaypointGroup) wgRef;
                Waypoint found = null;
                for (Object w : wg.waypoints) {
                    if (((Waypoint) w).trackId == wp.trackId) {
                        found = (Waypoint) w;
                        break;
                    }
                }
                if (found != null) {
                    ArrayList newWps = new ArrayList<>(wg.waypoints);
                    newWps.remove(found);
                    newWps.add(wp);
                    wg.waypoints = newWps;
                    replaced = true;
                    break outer;
                }
            }
        }

        // Only the first visible item with a matching trackId is removed, and wp is appended
        // whether or not any match was found.
        if (replaced) {
            List newItems = new ArrayList<>(visibleItems);
            for (Iterator it = newItems.iterator(); it.hasNext(); ) {
                MapOverlayItem item = (MapOverlayItem) it.next();
                if (item.trackId == wp.trackId) {
                    it.remove();
                    break;
                }
            }
            newItems.add(wp);
            visibleItems = newItems;
            layerView.clearItems();
            layerView.updateForMap(null, -1);
        }

        return replaced;
    }

    /**
     * Removes the waypoint from its track, its waypoint group and visibleItems. A track whose only
     * content is this waypoint is removed as a whole overlay instead.
     */
    public void removeWaypoint(Waypoint wp) {
        boolean removed = false;

        for (Object o : overlays) {
            Track track = (Track) o;
            List markers = track.getMarkers();
            if (markers.contains(wp)) {
                // No first point and one marker means the track would be empty once the waypoint
                // is gone, so removeOverlays handles it and the method returns early.
                if (markers.size() == 1 && track.getFirstPoint() == null) {
                    removeOverlays(List.of(track));
                    return;
                } else {
                    List newMarkers = new ArrayList<>(track.getMarkers());
                    newMarkers.remove(wp);
                    track.setMarkers(newMarkers);
                    removed = true;
                    break;
                }
            }
        }

        // Group lookup is by reference, so it works only for the same waypoint object the group
        // was built from.
        outer:
        for (Object g : groups) {
            for (Object wgObj : ((TrackGroup) g).waypointGroups) {
                WaypointGroup wg = (WaypointGroup) wgObj;
                if (wg.waypoints.contains(wp)) {
                    ArrayList newWps = new ArrayList<>(wg.waypoints);
                    newWps.remove(wp);
                    wg.waypoints = newWps;
                    removed = true;
                    break outer;
                }
            }
        }

        if (removed) {
            List updated = new ArrayList<>(visibleItems);
            updated.remove(wp);
            visibleItems = updated;
            layerView.clearItems();
            layerView.updateForMap(null, -1);
            needsRefresh = true;
        }
    }

    @Override
    public void removeExclusionArea(PolylineShape shape) {
        exclusionAreas.remove(shape);
        refreshListenerState();
    }

    @Override
    public void removeGeofenceAreas(Track o) {
        geofenceAreas.removeIf((Predicate<PolylineShape>) s -> isGeofenceAreaOf(o, s));
        areasActive = hasAreas();
        refreshListenerState();
    }

    /**
     * Marks every closed segment of the track as an exclusion area, skipping ones already listed;
     * tracks that are not current overlays are ignored.
     */
    @Override
    public void addExclusionAreas(Track o) {
        if (overlays.contains(o)) {
            for (Object s : o.getSegments()) {
                if (((PolylineShape) s).closed && !exclusionAreas.contains(s)) {
                    exclusionAreas.add((PolylineShape) s);
                }
            }
            registerListener();
        }
    }

    @Override
    public void addGeofenceAreas(Track o) {
        if (overlays.contains(o)) {
            for (Object s : o.getSegments()) {
                if (((PolylineShape) s).closed && !geofenceAreas.contains(s)) {
                    geofenceAreas.add((PolylineShape) s);
                }
            }
            registerListener();
        }
    }

    /**
     * Removes the first overlay whose first marker is of type TRACK2, and always marks state
     * dirty.
     */
    public void removeTrack2Overlay() {
        Track targetTrack = null;

        // Find track with TRACK2 marker
        for (Object o : overlays) {
            Track t = (Track) o;
            MapOverlayItem first = t.getFirstMarker();
            if (first != null && first.type == MapOverlayItem.ItemType.TRACK2) {
                targetTrack = t;
                break;
            }
        }

        if (targetTrack != null) {
            removeOverlays(List.of(targetTrack));
        }

        needsRefresh = true;
    }

    /**
     * Rebuilds overlays from the saved Bundle: each meta entry loads its track from a file (flag
     * 0) or the database (flag 1), adds it, applies its slice of the visibility array and then
     * restores the areas. A replay or disabled overlays delete the saved state instead.
     */
    @Override
    public void restoreState(boolean isReplay) {
        // The state is deleted rather than just skipped, so a later start cannot restore it
        // either.
        if (isReplay || app.config.overlaysDisabled) {
            stateStore.remove("ESTADO_OverlayLayerService");
            return;
        }

        Bundle state = stateStore.load("ESTADO_OverlayLayerService", null);
        if (state == null) return;

        loadPreferences();

        List<String> metaList = state.getStringArrayList("metas");
        if (metaList != null) {
            boolean[] visibilityFlags = state.getBooleanArray("meta_vis");
            if (visibilityFlags == null) visibilityFlags = new boolean[]{};

            // A file may contain several tracks with one meta entry each; it is loaded once and
            // those entries are consumed together.
            Set<String> loadedFiles = new HashSet<>();
            Track placeholder = new Track();

            // i can also be advanced inside the file branch when the following entries refer to
            // the same file.
            for (int i = 0; i < metaList.size(); i++) {
                String[] parts = metaList.get(i).split("\\|");

                if ("0".equals(parts[0])) { // file-based
                    // Skips entries whose file was already loaded, including entries left over
                    // after the inner loop stopped early.
                    if (loadedFiles.contains(parts[1])) continue;
                    loadedFiles.add(parts[1]);

                    ArrayList fileTracks = TrackImporter.loadFromFilePath(parts[1], placeholder);
                    int trackCount = fileTracks.size();

                    for (int t = 0; t < trackCount; t++) {
                        Track track = (Track) fileTracks.get(t);
                        // Entries with a signature in field 6 are matched against each loaded
                        // track; tracks whose signature differs are skipped without consuming the
                        // entry.
                        if (parts.length > 6 && !parts[6].equals(track.computeSignature())) {
                            continue;
                        }

                        int visStart = Integer.parseInt(parts[2]);
                        int visEnd = Integer.parseInt(parts[3]);
                        boolean hasExclusion = "1".equals(parts[4]);
                        boolean hasGeofence = "1".equals(parts[5]);

                        // Added without notify or onEvent; the new group is the last in groups,
                        // which is what applyVisibility receives next.
                        addOverlay(track, false, false, true);
                        applyVisibility((TrackGroup) groups.get(groups.size() - 1), visibilityFlags, visStart, visEnd);

                        if (hasExclusion) addExclusionAreas(track);
                        if (hasGeofence) addGeofenceAreas(track);

                        // Moves on to the next meta entry only while both the file and the meta
                        // list have more items and the next entry names the same file; otherwise
                        // the inner loop ends.
                        boolean hasNext = (t < trackCount - 1) && (i < metaList.size() - 1);
                        if (hasNext) {
                            String[] nextParts = metaList.get(i + 1).split("\\|");
                            if (nextParts[1].equals(parts[1])) {
                                i++;
                                parts = nextParts;
                                continue;
                            }
                        }
                        break;
                    }

                } else { // DB-based
                    // The id is parsed without checking; a track the database no longer has is
                    // skipped.
                    long id = Long.parseLong(parts[1]);
                    if (id > -1) {
                        Track track = TrackDbHelper.loadTrack(id, true, true, true);
                        if (track == null) continue;

                        int visStart = Integer.parseInt(parts[2]);
                        int visEnd = Integer.parseInt(parts[3]);
                        boolean hasExclusion = "1".equals(parts[4]);
                        boolean hasGeofence = "1".equals(parts[5]);

                        addOverlay(track, false, false, true);
                        applyVisibility((TrackGroup) groups.get(groups.size() - 1), visibilityFlags, visStart, visEnd);

                        if (hasExclusion) addExclusionAreas(track);
                        if (hasGeofence) addGeofenceAreas(track);
                    }
                }
            }

            // Area lists are restored last, because restoreTrackAreas looks the segments up among
            // the overlays that have already been added.
            String[] exclusionData = state.getStringArray("tracks_excl2");
            if (exclusionData != null) restoreTrackAreas(exclusionData, true);

            String[] geofenceData = state.getStringArray("tracks_geo2");
            if (geofenceData != null) restoreTrackAreas(geofenceData, false);
        }

        // Runs even when no meta list was present, so visibleItems always reflects the restored
        // groups.
        rebuildVisibleItems(groups);
        serviceState = ServiceState.ServiceStateValue.STARTING;

        // Registration and the state event are deferred to the main thread through finishStart.
        app.runOnMainThread(this::finishStart);
    }

    /**
     * Reads the flags in the same order saveMeta wrote them: the group, then each segment group
     * followed by its items, then each waypoint group followed by its waypoints. Nodes beyond end
     * keep their current visibility, so a track that gained items since saving leaves the extra
     * ones untouched.
     */
    public final void applyVisibility(TrackGroup group, boolean[] flags, int start, int end) {
        if (flags == null) return;

        int i = start;

        // end is not checked against the array length; a slice that runs past the array would
        // raise an exception.
        if (i < end) {
            group.setVisible(flags[i++]);
        }

        for (Object sg : group.segmentGroups) {
            SegmentGroup segGroup = (SegmentGroup) sg;

            if (i < end) {
                segGroup.setVisible(flags[i++]);
            }

            for (Object si : segGroup.items) {
                SegmentItem segItem = (SegmentItem) si;
                if (i < end) {
                    segItem.setVisible(flags[i++]);
                }
            }
        }

        for (Object wg : group.waypointGroups) {
            WaypointGroup wpGroup = (WaypointGroup) wg;

            if (i < end) {
                wpGroup.setVisible(flags[i++]);
            }

            for (Object pi : wpGroup.waypoints) {
                MapOverlayItem item = (MapOverlayItem) pi;
                if (i < end) {
                    item.setVisible(flags[i++]);
                }
            }
        }
    }

    /**
     * Each entry is key|n|n..., where the key is a file checksum with segment positions or a
     * trackId with segment ids, as written by saveExclusionAreas. Only the first overlay matching
     * the key is used.
     */
    public final void restoreTrackAreas(String[] entries, boolean isExclusion) {
        for (String entry : entries) {
            String[] parts = entry.split("\\|");
            if (parts.length < 2) continue;

            for (Object trackObj : overlays) {
                Track track = (Track) trackObj;

                // A checksum match takes priority, so positional indices are used whenever the key
                // equals the checksum.
                boolean matchChecksum = parts[0].equals(track.checksum);
                boolean matchId = parts[0].equals(String.valueOf(track.trackId));
                if (!matchChecksum && !matchId) continue;

                for (int i = 1; i < parts.length; i++) {
                    int index = Integer.parseInt(parts[i]);

                    // Matched by id: each number is a segment id, and a number with no matching
                    // segment is ignored.
                    if (!matchChecksum) {
                        for (Object segObj : track.getSegments()) {
                            PolylineShape seg = (PolylineShape) segObj;
                            if (index == seg.id) {
                                if (isExclusion) {
                                    addExclusionArea(seg);
                                } else {
                                    addGeofenceArea(seg);
                                }
                                break;
                            }
                        }
                    } else {
                        // Matched by checksum: each number is a position in the segment list, and
                        // positions past the end are ignored.
                        if (index < track.getSegments().size()) {
                            if (isExclusion) {
                                addExclusionArea(track.getSegments().get(index));
                            } else {
                                addGeofenceArea(track.getSegments().get(index));
                            }
                        }
                    }
                }

                // Stops after the first matching overlay, so duplicate tracks with the same key do
                // not both receive the areas.
                break;
            }
        }
    }

    /**
     * Last step of restoreState: registers the controller, sets it to PAUSED and announces the
     * state change.
     */
    public final void finishStart() {
        controllerRegistry.register(this);
        serviceState = ServiceState.ServiceStateValue.PAUSED;
        Aplicacion.instance.progressNotifier.post(new StateEvent(this));
    }

    /**
     * For every track, records which closed segments are exclusion or geofence areas. File tracks
     * are keyed by checksum with segment positions, database tracks by id with segment ids, which
     * matches how restoreTrackAreas reads them. E.g. a file track with closed segments at
     * positions 0 and 2 excluded yields checksum|0|2.
     */
    public final void saveExclusionAreas(List tracks, List exclusion, List geofence, Bundle out) {
        Map<String, List<Long>> exclusionMap = new HashMap<>();
        Map<String, List<Long>> geofenceMap = new HashMap<>();

        for (Object tObj : tracks) {
            Track track = (Track) tObj;
            boolean isLocal = track.trackId < 0;
            // Two file tracks with the same checksum share a key, and the later one overwrites the
            // earlier map entries.
            String key = isLocal ? track.checksum : String.valueOf(track.trackId);

            exclusionMap.put(key, new ArrayList<>());
            geofenceMap.put(key, new ArrayList<>());

            List segments = track.getSegments();
            for (int i = 0; i < segments.size(); i++) {
                PolylineShape shape = (PolylineShape) segments.get(i);
                if (!shape.closed) continue;

                // A closed shape listed in both sets is recorded only as an exclusion area.
                if (exclusion.contains(shape)) {
                    exclusionMap.get(key).add(isLocal ? (long) i : shape.id);
                } else if (geofence.contains(shape)) {
                    geofenceMap.get(key).add(isLocal ? (long) i : shape.id);
                }
            }
        }

        // Tracks without areas are left out, and the Bundle key is written only when at least one
        // entry exists.
        List<String> exclusionEntries = new ArrayList<>();
        for (Map.Entry<String, List<Long>> e : exclusionMap.entrySet()) {
            if (!e.getValue().isEmpty()) {
                exclusionEntries.add(e.getKey() + "|" +
                        e.getValue().stream().map(String::valueOf).collect(Collectors.joining("|")));
            }
        }
        if (!exclusionEntries.isEmpty()) {
            out.putStringArray("tracks_excl2", exclusionEntries.toArray(new String[0]));
        }

        List<String> geofenceEntries = new ArrayList<>();
        for (Map.Entry<String, List<Long>> e : geofenceMap.entrySet()) {
            if (!e.getValue().isEmpty()) {
                geofenceEntries.add(e.getKey() + "|" +
                        e.getValue().stream().map(String::valueOf).collect(Collectors.joining("|")));
            }
        }
        if (!geofenceEntries.isEmpty()) {
            out.putStringArray("tracks_geo2", geofenceEntries.toArray(new String[0]));
        }
    }

    /**
     * Removal comes first, so addOverlay does not reject the new track as a duplicate when the
     * same object is passed; a null newTrack just removes the old one.
     */
    public final void replaceOverlay(Track oldTrack, Track newTrack) {
        List one = new ArrayList<>();
        one.add(oldTrack);
        removeOverlays(one);
        if (newTrack != null) addOverlay(newTrack, true, true, true);
        app.progressNotifier.post(new AppEvent(0));
    }

    /**
     * Drops every overlay, group, area and alert flag, unsubscribes the listener, redraws, and
     * queues a save that deletes the stored state.
     */
    public void clearOverlays() {
        // Network links are unregistered before the list is cleared, since they can no longer be
        // found afterwards.
        for (Object ob : overlays) {
            if (ob instanceof NetworkLink) {
                NetworkLinkManager.getInstance().unregister((NetworkLink) ob);
            }
        }
        groups = new ArrayList<>();
        visibleItems = new ArrayList<>();
        overlays.clear();
        geofenceAreas.clear();
        exclusionAreas.clear();
        areasActive = false;
        alertsSuppressed = false;
        alertsPending = false;
        eventBus.unsubscribe(LocationEvent.TYPE, locationListener);
        layerView.clearItems();
        layerView.updateForMap(null, -1);
        secondaryLayer.updateForMap(null, -1);
        needsRefresh = true;
        onRefresh();
    }
    @Override
    public List getOverlays() { return overlays; }

    /* OverlayHost members under the names of this manager */

    @Override
    public void addTrack(PolylineShape s) { addExclusionArea(s); }

    @Override
    public boolean containsItem(Track o) { return hasExclusionArea(o); }

    @Override
    public void removeItem(Track o) { removeExclusionAreas(o); }

    @Override
    public void addItem(Track o) { addExclusionAreas(o); }

    @Override
    public void focusTrack(PolylineShape s) { addGeofenceArea(s); }

    @Override
    public void selectItem(Track o) { addGeofenceAreas(o); }

    /** True while the overlays' paths are hidden (status icon "overlay hidden"). */
    @Override
    public boolean isEnabled() { return arePathsHidden(); }

    @Override
    public void updateTrack(PolylineShape s) { removeExclusionArea(s); }

    @Override
    public void updateItem(Track o) { removeGeofenceAreas(o); }

    @Override
    public boolean isTrackVisible(PolylineShape s) { return isExclusionArea(s); }

    @Override
    public boolean isItemVisible(Track o) { return hasGeofenceArea(o); }

    @Override
    public void hideTrack(PolylineShape s) { removeGeofenceArea(s); }

    @Override
    public boolean addItems(List items) { return removeOverlays(items); }

    /** True while the overlays' waypoints are hidden. */
    @Override
    public boolean isInteractive() { return areWaypointsHidden(); }

    @Override
    public boolean removeTrack(PolylineShape s) { return isGeofenceArea(s); }

    /**
     * Re-copies stroke width, color and alpha from each segment into its SegmentItem for the given
     * overlay and posts a redraw event. It returns false if the track is not a current overlay or
     * has no group.
     */
    public boolean refreshOverlay(Track ov) {
        boolean refreshed = false;

        outer:
        for (Object o : overlays) {
            Track overlay = (Track) o;
            if (overlay != ov) continue;

            for (Object gObj : groups) {
                TrackGroup group = (TrackGroup) gObj;
                if (group.overlay != overlay) continue;

                for (Object siObj : group.segmentItems) {
                    SegmentItem si = (SegmentItem) siObj;
                    // The item keeps its own copy of the style, so changes made to the segment
                    // show up only after this re-copy.
                    si.strokeWidth = si.segment.strokeWidth;
                    si.strokeColor = si.segment.strokeColor;
                    si.strokeAlpha = si.segment.strokeColor >>> 24;
                }

                app.progressNotifier.post(new AppEvent(0));
                refreshed = true;
                break outer;
            }
        }

        needsRefresh = true;
        return refreshed;
    }
}
