package unnamed;

/**
 * The two y axes of a line chart; a data set is drawn against one of them.
 */
public abstract class YAxis {
    public enum AxisSide {
        LEFT, RIGHT
    }
}
