package unnamed;

/**
 * The size of a chart and the offsets of its content area from the chart's edges (pixels), which
 * the value-to-pixel transforms are built from.
 */
public class TransformHost {
    public float chartWidth;
    public float chartHeight;
    public float offsetLeft;
    public float offsetRight;
    public float offsetBottom;

    public TransformHost() {
    }

    public float chartWidth() {
        return chartWidth;
    }

    public float chartHeight() {
        return chartHeight;
    }

    public float offsetLeft() {
        return offsetLeft;
    }

    public float offsetRight() {
        return offsetRight;
    }

    public float offsetBottom() {
        return offsetBottom;
    }
}
