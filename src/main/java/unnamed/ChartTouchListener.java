package unnamed;

/**
 * The gestures a chart recognises.
 */
public abstract class ChartTouchListener {
    public enum ChartTouchMode {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
