package unnamed;

/** Vector arithmetic. */
public class VectorUtil {

	/** v scaled in place to length 1 (a zero vector stays zero), and returned. */
	public static float[] normalize(float[] v) {
		double len = 0;
		for (float c : v) len += c * c;
		len = Math.sqrt(len);
		if (len > 0) for (int i = 0; i < v.length; i++) v[i] = (float) (v[i] / len);
		return v;
	}
}
