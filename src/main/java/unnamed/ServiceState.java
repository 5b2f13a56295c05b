package unnamed;

/**
 * A background service (logger, tracker, overlay service) as the map sees it: its kind, its
 * state, and the map context it draws, announced with {@link StateEvent}.
 */
public interface ServiceState {

	enum LoggerType {
		RUTATRACKER, ANTLOGGER, HEARTLOGGER, BARO_TEMP, TPMS, SAR, TRACCARTRACKING, OVERLAYLAYERSERVICE, MULTITRACKING,
		CADENCESPEED, CYCLE_POWER
	}

	enum ServiceStateValue {
		CREATED, STARTING, STARTED, PAUSED
	}

	ServiceStateValue getState();

	/** The overlay the service draws on the map, or null. */
	MapContext getMapContext();
}
