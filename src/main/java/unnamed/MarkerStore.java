package unnamed;

import java.util.ArrayList;

/**
 * The marker layers among the map sources that MapObjectIndex combines (its store 16).
 */
public class MarkerStore {
    public static MarkerStore instance;

    public ArrayList items = new ArrayList();

    public static synchronized MarkerStore getInstance() {
        if (instance == null) {
            instance = new MarkerStore();
        }
        return instance;
    }

    public synchronized ArrayList getItems() {
        return items;
    }

    /** Hands out a fresh list, so lists taken before keep their contents. */
    public synchronized void reload() {
        items = new ArrayList(items);
    }
}
