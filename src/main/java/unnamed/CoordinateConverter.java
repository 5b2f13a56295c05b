package unnamed;

/**
 * Base of everything that converts coordinates between geographic latitude/longitude and another
 * frame (projections, tile systems). CoefficientProvider.getSource() hands one out.
 */
public abstract class CoordinateConverter {
}
