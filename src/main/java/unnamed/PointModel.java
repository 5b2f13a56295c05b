package unnamed;

/**
 * A point the charts can plot (a track point).
 */
public interface PointModel {
}
