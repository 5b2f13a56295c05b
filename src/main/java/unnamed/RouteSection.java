package unnamed;

/**
 * A run of points the charts plot as one piece (a track segment).
 */
public interface RouteSection<T extends PointModel> {
    int size();
}
