package unnamed;

/**
 * A chart data set that marks a place on the x axis (the position cursor): its x range is
 * computed on demand.
 */
public interface XYMarker {
    void calcMinMax();

    float getXPosition();
}
