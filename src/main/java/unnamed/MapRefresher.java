package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the map layers whose settings changed ("RELIEF", "SHADOW", "SLOPE", "_3D_"; null for
 * the whole map) so the map screen redraws them when it comes back.
 */
public final class MapRefresher {

    private static final MapRefresher INSTANCE = new MapRefresher();

    private final Set<String> changed = new LinkedHashSet<>();
    private boolean all;

    private MapRefresher() {
    }

    public static MapRefresher getInstance() {
        return INSTANCE;
    }

    public synchronized void notifyChange(String layer) {
        if (layer == null) all = true;
        else changed.add(layer);
        // the map redraws on AppEvent.MAP_REFRESH
        com.obdera.oruxmaps.Aplicacion.instance.progressNotifier.publish(new AppEvent(0));
    }
}
