package unnamed;

/** Clamping of numbers. */
public class MathUtils {

	/**
	 * The middle one of the three values: a value clamped into the range given by the other two,
	 * whichever order they come in. clamp(0, 1, 1.5) and clamp(1.5, 0, 1) are both 1.
	 */
	public static double clamp(double a, double b, double c) {
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
	}

	public static float clamp(float a, float b, float c) {
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
	}

	/** value kept within min..max. */
	public static double clampToRange(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}
}
