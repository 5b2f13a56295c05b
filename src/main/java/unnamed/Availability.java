package unnamed;

/** Whether a dashboard metric can be shown now (its sensor or data is there). */
public interface Availability {
	boolean isAvailable();
}
