package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * The store of the route layers found in the routes folder; the first one is the default. reload() reads the folder again.
 */
public class RouteStore {
    private static final RouteStore INSTANCE = new RouteStore();

    public ArrayList items = new ArrayList();
    public TreeItem root;

    public static RouteStore getInstance() {
        return INSTANCE;
    }

    public synchronized void reload() {
        TrackLoader loader = new TrackLoader();
        loader.scan(Aplicacion.instance.getAppDirectory() + AppConstants.DIR_ROUTES, false);
        items = loader.getItems();
        root = loader.getRoot();
    }

    public synchronized MapSource getDefault() {
        return items.isEmpty() ? null : (MapSource) items.get(0);
    }

    public synchronized ArrayList getItems() {
        return items;
    }
}
