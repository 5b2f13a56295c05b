package unnamed;

/** The external sensors the app can log from. */
public class SensorService {

	/** Kinds of sensor: ANT+ loggers, heart rate, cadence and speed, cycling power. */
	public enum Type {
		ANTLOGGER, HEARTLOGGER, CADENCESPEED, CYCLE_POWER
	}
}
