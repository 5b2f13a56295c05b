package unnamed;

/**
 * A listener kept in a ListenerRegistry or an ObservableHolder.
 */
public interface Listener {

	/** A map point, longitude first. */
	static double[] setCoordinates(double longitude, double latitude) {
		return new double[]{longitude, latitude};
	}
}
