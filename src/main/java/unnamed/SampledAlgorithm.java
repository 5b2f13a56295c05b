package unnamed;

/**
 * Like FullAlgorithm, but the altitude bounds and the elevation gain are updated only with every
 * step-th position, which smooths them when positions come often and close together.
 */
public class SampledAlgorithm extends MovementTracker {
	public final int step;
	public int count;

	public SampledAlgorithm(Track track, Listener listener, int step) {
		super(track, listener);
		this.step = Math.max(1, step);
	}

	@Override
	public void onUpdate(PolylineShape poly, double lon, double lat, double altitude, long timestamp, long timeDelta,
			double distanceDelta) {
		count++;
		if (count % step == 0) {
			updateAltitudeBounds(poly, lon, lat, altitude);
			accumulateElevation(poly);
		}
	}

	@Override
	public void onReset(PolylineShape poly) {
		lastWasMax = false;
		count = 0;
	}
}
