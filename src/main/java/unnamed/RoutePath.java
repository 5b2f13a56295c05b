package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A route ready to draw: one {@link RouteSegment} per segment of the track, and an optional halo
 * drawn under the whole route.
 */
public class RoutePath {
    public Track track;
    public List<RouteSegment> segments = new ArrayList<>();
    public RouteSegment halo;

    public RoutePath(Track track) {
        this.track = track;
    }
}
