/* Stand-in for VTM's GL colour helper (renamed): sets an ARGB colour on a uniform. */
package unnamed;

public final class GlColorUtils {
	public static void setColor(int location, int color, float alpha) {
		float a = ((color >>> 24) & 0xff) / 255f * alpha;
		GlBridge.gl.uniform4f(location, ((color >> 16) & 0xff) / 255f * a, ((color >> 8) & 0xff) / 255f * a, (color & 0xff) / 255f * a, a);
	}
}
