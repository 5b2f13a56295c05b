package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The waypoints one cluster marker stands for. */
public class WaypointCluster {
    private final List<MapOverlayItem> items = new ArrayList<>();

    public void add(MapOverlayItem item) {
        items.add(item);
    }

    public List<MapOverlayItem> getItems() {
        return items;
    }
}
