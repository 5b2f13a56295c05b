package unnamed;

import android.graphics.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the pixel paths of a route for one map projection, keeping the last result per track
 * until it is evicted or the projection changes. Shared by the route style builders.
 */
public class RoutePathBuilder {
    public final boolean withLabels;
    public final boolean withHalo;
    private final Map<Track, RoutePath> cache = new HashMap<>();
    private final Map<Track, CoefficientProvider> cacheProvider = new HashMap<>();

    public RoutePathBuilder(boolean withLabels, boolean withHalo) {
        this.withLabels = withLabels;
        this.withHalo = withHalo;
    }

    /**
     * With useCache, a path built before for the same track and projection is returned again.
     */
    public synchronized RoutePath build(Track track, CoefficientProvider provider, boolean useCache) {
        if (useCache && cacheProvider.get(track) == provider) {
            RoutePath cached = cache.get(track);
            if (cached != null) return cached;
        }
        RoutePath routePath = new RoutePath(track);
        Path all = withHalo ? new Path() : null;
        int[] xy = new int[2];
        for (PolylineShape segment : track.getSegments()) {
            Path path = new Path();
            try {
                List points = segment.getPoints();
                boolean first = true;
                for (Object o : points) {
                    TrackPoint p = (TrackPoint) o;
                    provider.getTransformedInts(p.lat, p.lon, xy);
                    if (first) {
                        path.moveTo(xy[0], xy[1]);
                        if (all != null) all.moveTo(xy[0], xy[1]);
                        first = false;
                    } else {
                        path.lineTo(xy[0], xy[1]);
                        if (all != null) all.lineTo(xy[0], xy[1]);
                    }
                }
            } finally {
                segment.unlockRead();
            }
            String label = withLabels && segment.showLabel ? segment.getNameOrEmpty() : null;
            if (label != null && label.isEmpty()) label = null;
            routePath.segments.add(new RouteSegment(segment, path, segment.strokeColor, label));
        }
        if (all != null) routePath.halo = new RouteSegment(null, all, 0, null);
        cache.put(track, routePath);
        cacheProvider.put(track, provider);
        return routePath;
    }

    /**
     * A null track empties the whole cache.
     */
    public synchronized void evict(Track track) {
        if (track == null) {
            cache.clear();
            cacheProvider.clear();
        } else {
            cache.remove(track);
            cacheProvider.remove(track);
        }
    }
}
