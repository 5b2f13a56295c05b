package unnamed;

/**
 * Told of a GeofenceEvent: the logging service changed state or a geofence check fired.
 */
public interface ServiceEventListener {
	void onServiceEvent(GeofenceEvent event);
}
