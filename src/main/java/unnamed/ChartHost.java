package unnamed;

/**
 * A chart an overlay layer is attached to.
 */
public interface ChartHost {
}
