package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * The store of the track layers (maps made from tracks) found in the tracks folder. reload() reads the folder again.
 */
public class TrackStore {
    private static final TrackStore INSTANCE = new TrackStore();

    public ArrayList items = new ArrayList();
    public TreeItem root;

    public static TrackStore getInstance() {
        return INSTANCE;
    }

    public synchronized void reload() {
        TrackLoader loader = new TrackLoader();
        loader.scan(Aplicacion.instance.getAppDirectory() + AppConstants.TRACKS_FOLDER, false);
        items = loader.getItems();
        root = loader.getRoot();
    }

    public synchronized ArrayList getItems() {
        return items;
    }
}
