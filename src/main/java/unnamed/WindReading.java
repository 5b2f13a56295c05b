package unnamed;

/** A wind reading from NMEA: angle in degrees relative to the bow and speed in knots. */
public class WindReading {
	public final int angle;
	public final double speed;

	public WindReading(int angle, double speed) {
		this.angle = angle;
		this.speed = speed;
	}
}
