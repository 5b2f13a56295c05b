/*
 * Runs a POI search as a network-link layer and shows its hits as waypoints. The constructor takes
 * a search box and stores its center. Each runSearch after the first moves the box to the current
 * center without changing its size and waits for the OverpassRepository search. It then turns
 * every hit into a Waypoint, replaces the items and posts a refresh to the main thread.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.data.overpass.OverpassSearchResult;
import com.obdera.oruxmaps.data.overpass.PoiSearchParams;
import com.obdera.oruxmaps.data.overpass.PointOfInterest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kotlinx.coroutines.CoroutineScope;

public class PoiSearchTask extends NetworkLink {
    /**
     * Starts true so the first runSearch only clears it; searches begin with the second call.
     */
    public boolean firstPass = true;
    public PoiSearchParams searchParams;


    public PoiSearchTask(PoiSearchParams params) {
        super("", null, NetworkLink.RefreshMode.onStop, NetworkLink.ViewRefreshMode.onChange, "", 2000, Long.MAX_VALUE);
        this.searchParams = params;
        // The center is the box midpoint; e.g. north 42 and south 40 give latitude 41.
        centerLatitude = (params.getNorthLatitude() + params.getSouthLatitude()) / 2.0;
        centerLongitude = (params.getEastLongitude() + params.getWestLongitude()) / 2.0;
    }

    public static String formatTag(Map.Entry<String, String> e) {
        return e.getKey() + ": " + e.getValue();
    }

    @Override
    public void runSearch() {
        if (cancelled) {
            return;
        }

        // the first run is skipped
        if (firstPass) {
            firstPass = false;
            return;
        }

        // search around the current center with the previous extent
        OverpassRepository ds = OverpassRepository.Companion.getInstance();
        CoroutineScope scope = ScopeFactory.create(DispatcherProvider.background());
        // These are the half-extents of the last box; e.g. north 42 and south 40 give diffLat 1,
        // and with centerLatitude at 45 the new box runs from 44 to 46.
        double diffLat = (searchParams.getNorthLatitude() - searchParams.getSouthLatitude()) / 2.0;
        double diffLon = (searchParams.getEastLongitude() - searchParams.getWestLongitude()) / 2.0;
        searchParams = new PoiSearchParams(centerLatitude - diffLat, centerLongitude - diffLon,
                diffLat + centerLatitude, centerLongitude + diffLon,
                searchParams.getCategories(), searchParams.getTextQuery(), searchParams.getMaxResults());
        CompletableFuture<OverpassSearchResult> deferredResult = ds.search(searchParams, scope);
        OverpassSearchResult result = null;
        try {
            // get blocks until the search ends; an interrupt or a failed search leaves result
            // null, which takes the clearing branch below.
            result = deferredResult.get();
        } catch (InterruptedException | ExecutionException e) {
            // result stays null
        }
        if (result instanceof OverpassSearchResult.Success) {

            List<Waypoint> oruxPois = new ArrayList<>();
            for (PointOfInterest poi : ((OverpassSearchResult.Success) result).getPois()) {
                // convert to waypoint
                StringBuilder description = new StringBuilder(poi.getCategory());
                description.append("<br/>\n");
                if (poi.getTags() != null) {
                    description.append(poi.getTags().entrySet().stream().
                            map(PoiSearchTask::formatTag).collect(Collectors.joining("<br/>\n")));
                }
                Waypoint wpt = new Waypoint(null, 0, 0, poi.getLongitude(), poi.getLatitude(), 0f,
                        new Date(), 1, poi.getName(), description.toString());
                if (poi.getTags() != null) {
                    // The first tag for which TagFactory gives a style wins: the waypoint keeps
                    // that style at half scale and the loop stops; if every tag gives null,
                    // tagStyle ends null.
                    for (Map.Entry<String, String> e : poi.getTags().entrySet()) {
                        wpt.tagStyle = TagFactory.create(e.getKey(), e.getValue());
                        if (wpt.tagStyle != null) {
                            wpt.scale = .5f;
                            break;
                        }
                    }
                }
                oruxPois.add(wpt);
            }
            setItems(oruxPois);
            // The refresh is posted to the main thread rather than called here.
            Aplicacion.instance.runOnMainThread(this::refresh);

        } else {
            // no valid result, clear the previous results
            setItems(new ArrayList<Waypoint>());
            Aplicacion.instance.runOnMainThread(this::refresh);
        }
    }
}
