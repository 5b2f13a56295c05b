package unnamed;

/** Rounding of doubles to whole numbers. */
public class DProcess {

	/** Nearest long, halves rounded up; NaN is rejected. */
	public static long round(double value) {
		if (Double.isNaN(value)) throw new IllegalArgumentException("Cannot round NaN value.");
		return Math.round(value);
	}
}
