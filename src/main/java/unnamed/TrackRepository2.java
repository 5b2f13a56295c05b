package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * Singleton repository that holds the tree of {@link MapSource} objects
 * loaded from the app's track directory, and provides lookup by ID.
 *
 * <p>Call {@link #rebuild()} to trigger a full reload, then use
 * {@link #findTrackById(long)} to retrieve a specific track from the
 * in-memory tree.
 */
public class TrackRepository2 extends TreeManager {

    /**
     * The default entry stays until the first load replaces items.
     */
    public TrackRepository2() {
        // Start with the default entry until the tree is loaded
        items.add(MapObjectIndex.getInstance().getDefaultEntry());
    }

    public abstract static class Holder {
        public static final TrackRepository2 INSTANCE = new TrackRepository2();

        public static TrackRepository2 get() {
            return INSTANCE;
        }
    }

    /** Returns the single shared instance. */
    public static TrackRepository2 getInstance() {
        return Holder.get();
    }

    /**
     * Reloads the entire track tree from the default track storage directory.
     */
    @Override
    public void rebuild() {
        // The map catalogue (the map folders and the map database) is read once; the map selector
        // scans it again when asked.
        if (MapDatabase.getInstance().getRoot() == null) {
            MapDatabase.getInstance().rebuild(false, false, new LoadStatus.LoadResult());
        }
        load(Aplicacion.instance.getAppDirectory() + AppConstants.TRACKS_FOLDER,
                false);
        onlineMaps = OnlineMapSources.read();
    }

    /** The online maps of the map sources files, read again at each reload. */
    public ArrayList onlineMaps = new ArrayList();

    /** The maps of the map catalogue as it stands now, the online maps, then the items loaded here, then the user's composites of them. */
    @Override
    public ArrayList getItems() {
        ArrayList all = new ArrayList(MapDatabase.getInstance().getMaps());
        all.addAll(onlineMaps);
        all.addAll(items);
        all.addAll(MapDatabase.getInstance().getComposites(all));
        return all;
    }

    /**
     * Searches the in-memory track tree for a track with the given ID.
     *
     * @param target the ID to search for
     * @return the matching {@link MapSource},
     *         or {@code null} if not found or the tree is not loaded
     */
    public MapSource findTrackById(long target) {
        MapSource result = null;
        // refreshing is true only after a load has assigned both items and root. Before that, or
        // during a reload, the lookup returns null.
        if (refreshing) {
            // Assumes the loader fills items as an ArrayList. The first ID match wins.
            var iterator = ((ArrayList<MapSource>) items).iterator();
            while (iterator.hasNext()) {
                MapSource item = iterator.next();
                if (item.getId() == target) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Adds items already written to the database (imported maps): into the tree where a folder
     * node matches, else only into items.
     */
    public synchronized void addAll(java.util.List newItems) {
        for (Object o : newItems) {
            MapSource gs = (MapSource) o;
            if (root == null || !insertItem(root, gs)) items.add(gs);
        }
        Aplicacion.instance.eventNotifier.notifyChanged();
    }

    public synchronized void load(String directory, boolean includeHidden) {

        // Cleared before items and root are replaced and set again only after both are assigned.
        refreshing = false;
        TrackLoader loader = new TrackLoader();
        loader.scan(directory, includeHidden);
        this.items = loader.getItems();
        this.root = loader.getRoot();
        refreshing = true;
    }

}
