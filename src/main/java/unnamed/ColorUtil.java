package unnamed;

/** Packing of ARGB colours. */
public class ColorUtil {

	/** Components 0..255 into one int. */
	public static int argb(int a, int r, int g, int b) {
		return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	/** Alpha given as a fraction 0..1: 0.5 is 127. */
	public static int argbFraction(float alpha, int r, int g, int b) {
		return argb((int) (Math.max(0f, Math.min(1f, alpha)) * 255), r, g, b);
	}
}
