package unnamed;

/** Clamping of numbers. */
public class MathUtil {

	/** value kept within min..max: clamp(2.5f, 0, 2) is 2. */
	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}
}
