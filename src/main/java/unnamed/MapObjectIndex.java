/*
 * Gathers the items of five shared stores (maps, waypoints, tracks, routes and markers) into one
 * process-wide index and answers name, key and position lookups over it. refreshStores reloads the
 * stores chosen by a bit mask and then calls rebuildIndex. rebuildIndex builds new lists and a
 * name-plus-type-key table, then puts them in place of the old ones. The strict getters and
 * findByName throw until the first rebuild has run, while the find...ByName lookups return null
 * instead. The position queries walk the visible list and test each item's ItemVertex levels
 * against a point, using two values from the application config.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MapObjectIndex {
    /**
     * Each store is fetched once, when the class is initialized, and every instance of the index
     * shares it.
     */
    public final static TrackRepository2 mapStore = TrackRepository2.getInstance();
    public final static LoadStatus waypointStore = LoadStatus.getInstance();
    public final static TrackStore trackStore = TrackStore.getInstance();
    public final static RouteStore routeStore = RouteStore.getInstance();
    public final static MarkerStore markerStore = MarkerStore.getInstance();
    /**
     * The key is the item's name followed by its type key. rebuildIndex assigns a whole new table
     * here and does not edit the old one.
     */
    public HashMap itemsByKey = new HashMap();
    /**
     * These stay null until the first rebuildIndex. They are volatile so that code reading them
     * without the lock still sees the newest list. Each rebuild assigns new lists and leaves the
     * old ones as they were.
     */
    public volatile ArrayList allItems,visibleItems,filteredItems;
    /**
     * Set false at the start of refreshStores and rebuildIndex, and true when they end.
     */
    public boolean initialized;
    /**
     * Scratch list for collectNearest. It is also the lock that collectNearest holds, so two calls
     * never fill it at the same time.
     */
    public final ArrayList selectionBuffer = new ArrayList();



    public MapObjectIndex(){}

    public static MapObjectIndex getInstance(){
        return InstanceHolder.getInstance();
    }

    /**
     * The holder's static field is created when the holder class is first initialized. Its
     * getInstance always returns that same object.
     */
    public abstract static class InstanceHolder {
        public final static MapObjectIndex instance = new MapObjectIndex();
        public static MapObjectIndex getInstance(){
            return instance;
        }
    }

    /** The default map source, which stores show before their first load. */
    public MapSource getDefaultEntry() {
        return newDefaultItem();
    }

    public MapSource newDefaultItem() {
        // The flag is read on every call, so changing DefaultMapFlags.usePrimary changes which
        // factory the next call uses.
        return DefaultMapFlags.usePrimary ? PrimaryDefaultMap.create() : FallbackDefaultMap.create();
    }

    /**
     * Linear search in allItems order, where the first name match wins. Items are ordered maps,
     * waypoints, tracks, routes, markers, so a map shadows a route with the same name. The name
     * must not be null, because equals is called on it.
     */
    public synchronized MapSource findByName(String name) {
        if (allItems==null) throw new RuntimeException(Aplicacion.instance.getString(R.string.not_init));
        for (MapSource it: (ArrayList<MapSource>) allItems){
            if ( name.equals(it.getName()))
                return it;
        }
        return null;
    }

    /**
     * Among visible items whose last level contains the point, the one with the smallest size of
     * that last level wins. The test is strict, so on a tie the earlier item stays. For example,
     * sizes 5 then 3 pick the second item. Items with no levels are skipped.
     */
    public MapSource findClosestItem(double lon, double lat) {
        MapSource res = null;
        double distMin= Double.MAX_VALUE;
        for (MapSource it: (ArrayList<MapSource>) visibleItems){
            int last = it.levels.length-1;
            if (last>=0) {
                if (it.levels[last].contains(lat, lon, Aplicacion.instance.config.updateCount, Aplicacion.instance.config.vSpacing)) {
                    if (it.levels[last].getSize() < distMin) {
                        distMin = it.levels[last].getSize();
                        res = it;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Fills coord with the visible items that have a level below the current map's first level,
     * keeping only those at the highest such level. currentMapSource must be non-null and have
     * levels. Trace with current level 10, A at levels 8 and 9, and B at 9. A at 8 gives [A] with
     * maxGen 8. A at 9 clears and gives [A] with maxGen 9. B at 9 is equal, so the result is [A,
     * B].
     */
    public void collectBelow(final ArrayList coord, final double lon, final double lat, final MapSource currentMapSource) {
        coord.clear();
        int maxGen=0;
        for (MapSource it : (ArrayList<MapSource>) visibleItems){
            // The first level is a quick test on the point; the loop below then checks each level
            // on its own.
            if (it.levels.length>0 && it.levels[0].level<currentMapSource.levels[0].level && it!=currentMapSource&&
                    it.levels[0].contains(lat,lon,Aplicacion.instance.config.updateCount,Aplicacion.instance.config.vSpacing)) {
                for (ItemVertex p : it.levels) {
                    if (p.level < currentMapSource.levels[0].level && p.level>=maxGen && p.contains(lat,lon,Aplicacion.instance.config.updateCount,Aplicacion.instance.config.vSpacing)) {
                        // An equal level joins the list. A higher level replaces it, because
                        // maxGen only grows.
                        if (p.level==maxGen) coord.add(it);
                        else {
                            coord.clear();
                            coord.add(it);
                        }
                        maxGen=p.level;
                    }
                }
            }
        }
    }

    /**
     * Unlike findByName, this returns null before the first rebuild instead of throwing.
     */
    public synchronized MapSource findVisibleByName(String mapName) {
        if (visibleItems==null) return null;
        for (MapSource it: (ArrayList<MapSource>) visibleItems){
            if (mapName.equals(it.getName()))
                return it;
        }

        return null;
    }

    public synchronized MapSource findFilteredByName(String mapName) {
        if (filteredItems==null) return null;
        for (MapSource it: (ArrayList<MapSource>) filteredItems){
            if (mapName.equals(it.getName()))
                return it;
        }
        return null;
    }

    /**
     * Clears ret, then adds visible items that have levels and a last level containing the point.
     * It leaves out the current map, any item with the same type key as the current map, and the
     * BLANCO, RELIEF, SHADOW, SLOPE and ASPECT kinds. currentMapSource may be null. The same ret
     * object is returned, and it is empty if the index was never built.
     */
    public ArrayList collectVisibleAt(ArrayList ret, double lon, double lat, MapSource currentMapSource) {
        ret.clear();
        if (visibleItems==null) return ret;
        for (MapSource it : (ArrayList<MapSource>) visibleItems){
            MapSource.LayerKind Layer;
            if                    ((Layer = it.getLayerKind())!= MapSource.LayerKind.BLANCO&& Layer!= MapSource.LayerKind.RELIEF&&
                    Layer!= MapSource.LayerKind.SHADOW&& Layer!= MapSource.LayerKind.SLOPE&& Layer!= MapSource.LayerKind.ASPECT&& it!=currentMapSource &&
                    (currentMapSource==null||!currentMapSource.getTypeKey().equals(it.getTypeKey())) && it.levels.length>0 && it.levels[it.levels.length-1].contains(lat, lon,
                            Aplicacion.instance.config.updateCount, Aplicacion.instance.config.vSpacing))
                ret.add(it);
        }
        if (currentMapSource != null) ret.remove(currentMapSource);
        return ret;
    }

    /**
     * Returns the shared list itself, which stays the current list until the next rebuild.
     */
    public synchronized ArrayList getAllItems() {
        if (allItems == null) throw new RuntimeException(Aplicacion.instance.getString(R.string.not_init));
        return allItems;
    }

    public TrackStore getTrackStore() {return trackStore;}

    public synchronized ArrayList getVisibleItems() {
        if (visibleItems == null) throw new RuntimeException(Aplicacion.instance.getString(R.string.not_init));
        return visibleItems;
    }

    public LoadStatus getWaypointStore() {
        return waypointStore;
    }

    public synchronized ArrayList getFilteredItems() {
        if (filteredItems == null) throw new RuntimeException(Aplicacion.instance.getString(R.string.not_init));
        return filteredItems;
    }

    public TrackRepository2 getMapStore() {
        return mapStore;
    }

    public RouteStore getRouteStore() { return routeStore;}

    public MarkerStore getMarkerStore() { return markerStore;}

    public MapSource getDefaultRoute() {
        return routeStore.getDefault();
    }

    // Bit flags pick the stores to reload: 1 maps, 2 waypoints, 4 tracks, 8 routes, 16 markers
    public synchronized void refreshStores(int which) {
        // Stores reload in a fixed order (waypoints, routes, markers, maps, tracks) whatever the
        // order of the bits. For example, which=5 reloads maps and then tracks, and which=0 only
        // rebuilds.
        initialized=false;
        if ((which&2)>0) waypointStore.reload();
        if ((which&8)>0) routeStore.reload();
        if ((which&16)>0) markerStore.reload();
        if ((which&1)>0) mapStore.reload();
        if ((which&4)>0) trackStore.reload();
        // Rebuilds even when no bit was set, so the lists always reflect the stores after this
        // call.
        rebuildIndex();
        initialized=true;
    }
    public boolean isInitialized(){
        return initialized;
    }

    // The names the screens use for the lookups and reloads above.
    /** The map of that name; null when no name is given (nothing chosen yet) or none matches. */
    public MapSource findMap(String name) {
        return name == null ? null : findByName(name);
    }

    public MapSource findMapByName(String name) {
        return findByName(name);
    }

    public MapSource getMapByName(String name) {
        return findByName(name);
    }

    public MapSource getMap(String name) {
        return findByName(name);
    }

    public MapSource getDefaultMap() {
        return newDefaultItem();
    }

    public ArrayList<MapSource> getMaps() {
        // This list holds the items of all five stores, not only maps.
        return getAllItems();
    }

    public ArrayList getMapSources() {
        return getAllItems();
    }

    /** The maps of the index whose kind is one of kinds, in index order; none before the first rebuild. */
    public synchronized java.util.stream.Stream<MapSource> mapsOfKind(MapSource.LayerKind... kinds) {
        // Copies allItems under the lock. The filter runs lazily when the stream is consumed, so
        // it works on this snapshot even if a rebuild happens later.
        java.util.List<MapSource.LayerKind> wanted = java.util.Arrays.asList(kinds);
        ArrayList<MapSource> list = allItems == null ? new ArrayList<>() : new ArrayList<MapSource>(allItems);
        return list.stream().filter(m -> wanted.contains(m.getLayerKind()));
    }

    /** Online tile maps. */
    public java.util.stream.Stream<MapSource> getOnlineMaps() {
        return mapsOfKind(MapSource.LayerKind.ONLINE);
    }

    /** Maps of servers the user set up: WMS and WMTS. */
    public java.util.stream.Stream<MapSource> getCustomMaps() {
        return mapsOfKind(MapSource.LayerKind.WMS, MapSource.LayerKind.WMTS);
    }

    /** Mapsforge vector maps, from files or online. */
    public java.util.stream.Stream<MapSource> getMapsforgeMaps() {
        return mapsOfKind(MapSource.LayerKind.MAPSFORGE, MapSource.LayerKind.MAPSFORGE_ONLINE);
    }

    /** Maps that are laid over others: mbtiles layers and the relief, shadow, slope and aspect layers. */
    public java.util.List<MapSource> getOverlays() {
        // collect consumes the stream at once, so the overlay list is filled before this method
        // returns.
        return mapsOfKind(MapSource.LayerKind.MAPBOX_MBTILES, MapSource.LayerKind.BLANCO, MapSource.LayerKind.RELIEF,
                MapSource.LayerKind.SHADOW, MapSource.LayerKind.SLOPE, MapSource.LayerKind.ASPECT)
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * The maps of the index of some kinds (all maps when no kind is given). reload() reloads the
     * map store and rebuilds the index, so getAll() then shows the sources as stored now.
     */
    public class MapSourceGroup {
        public final MapSource.LayerKind[] kinds;

        public MapSourceGroup(MapSource.LayerKind... kinds) {
            this.kinds = kinds;
        }

        public ArrayList<MapSource> getAll() {
            // With no kinds it copies the map store's own items, not the index, so it reflects the
            // store even before a rebuild. With kinds it filters the index through mapsOfKind.
            if (kinds.length == 0) return new ArrayList<MapSource>(mapStore.getItems());
            return mapsOfKind(kinds).collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        }

        public void reload() {
            // Bit 1 reloads only the map store, then the whole index is rebuilt.
            refreshStores(1);
        }
    }

    /**
     * A new group is made on each call, and its kinds are fixed when it is built.
     */
    public MapSourceGroup getMapCollection() { return new MapSourceGroup(); }

    public MapSourceGroup getMultimapSources() { return new MapSourceGroup(MapSource.LayerKind.MULTI); }

    public MapSourceGroup getWmsSources() { return new MapSourceGroup(MapSource.LayerKind.WMS); }

    public MapSourceGroup getWmsRepository() { return getWmsSources(); }

    public MapSourceGroup getWmtsSources() { return new MapSourceGroup(MapSource.LayerKind.WMTS); }

    public MapSourceGroup getOnlineMapSources() { return new MapSourceGroup(MapSource.LayerKind.ONLINE); }

    /**
     * One manager per index instance, so the selected WMS layer is held here.
     */
    public final WmsManager wmsManager = new WmsManager();

    public WmsManager getWmsManager() {
        return wmsManager;
    }

    /** The WMS maps of the index, and the one whose feature information is asked on a tap (or none). */
    public class WmsManager {
        public WmsLayer selected;

        public java.util.List<MapSource> getLayers() {
            ArrayList<MapSource> list = new ArrayList<>();
            // Filters the index by the WMS kind, then keeps only the objects that really are
            // WmsLayer instances.
            for (MapSource m : getMapsWithKind(MapSource.LayerKind.WMS)) {
                if (m instanceof WmsLayer) list.add(m);
            }
            return list;
        }

        public java.util.List<MapSource> getMapsWithKind(MapSource.LayerKind kind) {
            return mapsOfKind(kind).collect(java.util.stream.Collectors.toList());
        }

        /**
         * Locks on the manager, not on the index, so selection never waits on a rebuild.
         */
        public synchronized void setSelected(WmsLayer layer) {
            selected = layer;
        }

        public synchronized WmsLayer getSelected() {
            return selected;
        }
    }

    public MapDatabase getMapDatabase() {
        return MapDatabase.getInstance();
    }

    public MapDatabase getMapsIndex() {
        return MapDatabase.getInstance();
    }

    /** Re-reads the lists from the stores, after a store was rebuilt. */
    public void commit() {
        // Only rebuilds the lists; no store is reloaded.
        rebuildIndex();
    }

    public void reload(int which) {
        refreshStores(which);
    }

    public void refresh(int which) {
        refreshStores(which);
    }

    public void refresh() {
        // 31 is 1+2+4+8+16, so every store is reloaded.
        refreshStores(31);
    }

    public void notifyChange(int which) {
        refreshStores(which);
    }

    public void setState(int which) {
        refreshStores(which);
    }

    public void initialize(int which) {
        refreshStores(which);
    }

    public void initialize() {
        refreshStores(31);
    }

    public void reloadMaps() {
        refreshStores(1);
    }

    /**
     * The mirror of collectBelow: it keeps the items whose last level is above the current map's
     * last level, at the lowest such level. Overlay kinds are left out. Trace with current last
     * level 12, A at levels 13 and 14, and B at 13. A at 13 gives [A] with maxGen 13. A at 14
     * fails the bound. B at 13 is equal, so the result is [A, B]. currentMapSource must be
     * non-null and have levels.
     */
    public void collectAbove(final ArrayList coord, final double lon, final double lat, final MapSource currentMapSource) {
        coord.clear();
        int last = currentMapSource.levels.length-1;
        int maxGen= Integer.MAX_VALUE;
        for (MapSource it : (ArrayList<MapSource>) visibleItems){
            MapSource.LayerKind Layer;
            if ( it!=currentMapSource && (Layer = it.getLayerKind())!= MapSource.LayerKind.BLANCO&& Layer!= MapSource.LayerKind.RELIEF&&
                    Layer!= MapSource.LayerKind.SHADOW&& Layer!= MapSource.LayerKind.SLOPE&& Layer!= MapSource.LayerKind.ASPECT&&
                    it.levels.length>0 && it.levels[it.levels.length-1].level> currentMapSource.levels[last].level &&it.levels[0].contains(lat,lon,Aplicacion.instance.config.updateCount,Aplicacion.instance.config.vSpacing)) {
                for (ItemVertex p : it.levels) {
                    if (p.level > currentMapSource.levels[last].level && p.level<=maxGen && p.contains(lat,lon,Aplicacion.instance.config.updateCount,Aplicacion.instance.config.vSpacing)) {
                        if (p.level==maxGen) coord.add(it);
                        else {
                            coord.clear();
                            coord.add(it);
                        }
                        maxGen=p.level;

                    }

                }
            }
        }
    }

    public synchronized boolean isReady() {
        return initialized;
    }

    public synchronized MapSource getByKey(String key) {
        if (allItems==null) throw new RuntimeException(Aplicacion.instance.getString(R.string.not_init));
        // Keys are built in rebuildIndex as name plus type key, so a caller must join them the
        // same way.
        return (MapSource) itemsByKey.get(key);
    }

    // Keeps the items whose level is closest to gen
    public void collectNearest(final ArrayList coord, final double lon, final double lat, final MapSource currentMapSource, int gen) {
        coord.clear();
        int respGen= Integer.MAX_VALUE;
        synchronized (selectionBuffer) {
            selectionBuffer.clear();
            collectVisibleAt(coord, lon, lat, currentMapSource);

            for (MapSource it : (ArrayList<MapSource>) coord) {
                for (ItemVertex p : it.levels) {
                    int dist = Math.abs(gen - p.level);
                    if (dist <= respGen && p.contains(lat, lon, Aplicacion.instance.config.updateCount, Aplicacion.instance.config.vSpacing)) {
                        // A smaller distance starts the buffer again, and an equal distance only
                        // adds to it.
                        if (dist != respGen) {
                            selectionBuffer.clear();
                            respGen = dist;
                        }
                        selectionBuffer.add(it);
                    }
                }
            }
            // coord served as input above, so it is cleared before it is reused as the output.
            coord.clear();
            // When more than one item is left and a current map is given, the result is narrowed
            // to the current map's group.
            if (selectionBuffer.size()>1 && currentMapSource!=null) {
                narrowToSameGroup(coord, currentMapSource, selectionBuffer);
            } else {
                coord.addAll(selectionBuffer);
            }
        }
    }

    /**
     * Keeps the items whose group equals toComp's group. If none match, it falls back to every
     * item of in. out is cleared first, so out and in must be different lists.
     */
    public final void narrowToSameGroup(ArrayList out, MapSource toComp, ArrayList in) {
        out.clear();
        for (MapSource it : (ArrayList<MapSource>) in){
            if (it.getGroup().equals(toComp.getGroup()))
                out.add(it);
        }
        if (out.size()==0) {
            out.addAll(in);
        }
    }

    /**
     * Everything is built in local collections and assigned at the end, so readers see either the
     * old lists or the new ones, never a half-built list. The filtered list holds maps, routes and
     * markers. The visible list holds all waypoints plus the tracks whose isVisible is true.
     */
    public synchronized void rebuildIndex() {
        initialized=false;
        ArrayList all = new ArrayList();
        HashMap byKey = new HashMap();
        ArrayList visible = new ArrayList();
        ArrayList filtered = new ArrayList();
        all.addAll(mapStore.getItems());
        all.addAll(waypointStore.getItems());
        all.addAll(trackStore.getItems());
        all.addAll(routeStore.getItems());
        all.addAll(markerStore.getItems());
        filtered.addAll(mapStore.getItems());
        filtered.addAll(routeStore.getItems());
        filtered.addAll(markerStore.getItems());
        visible.addAll(waypointStore.getItems());
        for (MapSource t: (ArrayList<MapSource>) trackStore.getItems()){
            if (((ExtendedMapItem)t).isVisible()) visible.add(t);
        }
        for (MapSource it: (ArrayList<MapSource>) all){
            // When two items share a name and type key, the later one replaces the earlier, so a
            // marker replaces a map with that key.
            byKey.put(it.getName()+it.getTypeKey(),it);
        }
        allItems = all;
        itemsByKey = byKey;
        visibleItems = visible;
        filteredItems = filtered;
        // Called once the new lists are in place, but before initialized is set true again.
        MapSource.onIndexRebuilt();
        initialized=true;
    }
}
