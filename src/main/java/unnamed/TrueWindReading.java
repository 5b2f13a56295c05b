package unnamed;

/** A wind reading corrected for the boat's motion (MWV with reference T). */
public class TrueWindReading extends WindReading {
	public TrueWindReading(int angle, double speed) {
		super(angle, speed);
	}
}
