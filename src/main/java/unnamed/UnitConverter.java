package unnamed;

/** Conversions between speed units. */
public class UnitConverter {
	public static final double MPH_PER_KNOT = 1.150779448;

	/** 10 knots is about 11.5 mph. */
	public static double knotsToMph(double knots) {
		return knots * MPH_PER_KNOT;
	}
}
