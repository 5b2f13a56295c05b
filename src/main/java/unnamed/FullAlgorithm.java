package unnamed;

/**
 * Movement tracker that takes every accepted fix into the elevation totals: each point updates
 * the altitude extremes and the ascent/descent.
 */
public class FullAlgorithm extends MovementTracker {

	public FullAlgorithm(Track track, Listener listener) {
		super(track, listener);
	}

	@Override
	public void onUpdate(PolylineShape poly, double lon, double lat, double altitude, long timestamp, long timeDelta,
			double distanceDelta) {
		updateAltitudeBounds(poly, lon, lat, altitude);
		accumulateElevation(poly);
	}

	@Override
	public void onReset(PolylineShape poly) {
		lastWasMax = false;
	}
}
