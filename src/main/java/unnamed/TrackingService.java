package unnamed;

/**
 * A live tracking service: whether it runs, and the part of the map shown (centre and bounding
 * box: south, west, north, east) so it can ask for the positions there. getInstance() is the
 * multi-tracking service, the one that shows the positions of others.
 */
public interface TrackingService extends ServiceState {

    /** Running: the service is started. */
    default boolean isActive() {
        return getState() == ServiceStateValue.STARTED;
    }

    /** A service that asks for nothing by area keeps no bounds. */
    default void setBounds(double centerLat, double centerLon, double south, double west, double north, double east) {
    }

    static TrackingService getInstance() {
        return (TrackingService) MultiTrackLayer.getInstance();
    }
}
