/* Stand-in for the Mapbox Maps SDK (renamed): resets the map session; no session runs here. */
package unnamed;

public final class SessionReset {

	private SessionReset() {
	}

	public static void reset() {
	}
}
