/* Stand-in for VTM's GL holder (renamed): the GL functions the map renderer calls. The GL renderer is not run here. */
package unnamed;

public final class GlBridge {
	public static GlesApi gl = new GlesWrapper();
}
