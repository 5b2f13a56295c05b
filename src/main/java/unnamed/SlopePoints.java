package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The sections a slope graph of one segment is built from: just that segment.
 */
public abstract class SlopePoints {
    public static List<? extends RouteSection<? extends PointModel>> pointsOf(RouteSection<? extends PointModel> section) {
        return Collections.singletonList(section);
    }
}
