package unnamed;

/** A shapefile record that cannot be read as its declared shape. */
public class InvalidShapeException extends Exception {
	public InvalidShapeException(String message) {
		super(message);
	}
}
