package unnamed;

/** A wind reading relative to the moving boat (MWV with reference R, VWR). */
public class ApparentWindReading extends WindReading {
	public ApparentWindReading(int angle, double speed) {
		super(angle, speed);
	}
}
