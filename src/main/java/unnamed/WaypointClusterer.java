/*
 * Splits the waypoints by grid cell on the Mercator pixel plane of the requested zoom. A cell
 * holding one waypoint yields that waypoint. A fuller cell yields a new marker at the mean
 * position, carrying the cell in clusterData. Each zoom is computed once under the object's lock
 * and kept in byZoom, and later calls return that same list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups waypoints that fall in the same grid cell (gridSize pixels wide, on a Web Mercator
 * pixel grid of the zoom level) into one CLUSTER marker labelled with its count. Lone waypoints
 * pass through unchanged. From maxZoom on nothing is grouped. Results are kept per zoom.
 */
public class WaypointClusterer {
    public final MapSource mapSource;
    private final int gridSize;
    private final int maxZoom;
    private final List<MapOverlayItem> waypoints;
    private final Map<Integer, List<MapOverlayItem>> byZoom = new HashMap<>();

    public WaypointClusterer(MapSource mapSource, int gridSize, int maxZoom, List waypoints) {
        this.mapSource = mapSource;
        // Raised to at least 1 so the cell division below never divides by zero.
        this.gridSize = Math.max(1, gridSize);
        this.maxZoom = maxZoom;
        // A copy, so later changes to the caller's list are not seen. The unchecked cast requires
        // MapOverlayItem elements.
        this.waypoints = new ArrayList<>((List<MapOverlayItem>) waypoints);
    }

    public synchronized List<MapOverlayItem> getClusters(int zoom) {
        List<MapOverlayItem> result = byZoom.get(zoom);
        if (result != null) return result;
        // From maxZoom on, the internal copy itself is returned and cached.
        if (zoom >= maxZoom) {
            result = waypoints;
        } else {
            // 256 pixels per tile side at zoom 0, doubling per level; zoom 2 gives 1024.
            double worldSize = 256.0 * Math.pow(2, zoom);
            Map<Long, WaypointCluster> cells = new LinkedHashMap<>();
            for (MapOverlayItem w : waypoints) {
                double x = (w.longitude + 180.0) / 360.0 * worldSize;
                // Clamping to the Web Mercator latitude limit keeps the logarithm finite at the
                // poles.
                double sinLat = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, w.latitude))));
                double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
                // The cell column goes in the high 32 bits and the row in the low bits. For
                // example, with gridSize 64, x = 300 and y = 130 give (4 << 32) ^ 2.
                long key = ((long) (x / gridSize) << 32) ^ (long) (y / gridSize);
                WaypointCluster cell = cells.get(key);
                if (cell == null) {
                    cell = new WaypointCluster();
                    cells.put(key, cell);
                }
                cell.add(w);
            }
            // LinkedHashMap keeps the cells in order of first waypoint, so the output order
            // follows the input.
            result = new ArrayList<>(cells.size());
            for (WaypointCluster cell : cells.values()) {
                List<MapOverlayItem> items = cell.getItems();
                if (items.size() == 1) {
                    result.add(items.get(0));
                    continue;
                }
                double lat = 0, lon = 0;
                for (MapOverlayItem w : items) {
                    lat += w.latitude;
                    lon += w.longitude;
                }
                // The title is the member count; the type argument is 1 and the date is the time
                // of clustering.
                MapOverlayItem marker = new Overlay(null, 0, 0, lon / items.size(), lat / items.size(), 0f, new Date(), 1, String.valueOf(items.size()), "");
                marker.type = MapOverlayItem.ItemType.CLUSTER;
                // The marker keeps its cell so that its members can be reached from it.
                marker.clusterData = cell;
                result.add(marker);
            }
        }
        byZoom.put(zoom, result);
        return result;
    }
}
