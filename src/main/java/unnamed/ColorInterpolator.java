package unnamed;

/** Mixing of ARGB colours. */
public class ColorInterpolator {

	/** Each component from a (fraction 0) to b (fraction 1): black and white at 0.5 give 0x7F7F7F. */
	public static int blend(int a, int b, float fraction) {
		float f = Math.max(0f, Math.min(1f, fraction));
		int out = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
			out |= ((int) (ca + (cb - ca) * f) & 0xFF) << shift;
		}
		return out;
	}
}
