package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The sections a speed graph of one segment is built from: just that segment.
 */
public abstract class SpeedPoints {
    public static List<? extends RouteSection<? extends PointModel>> pointsOf(RouteSection<? extends PointModel> section) {
        return Collections.singletonList(section);
    }
}
