package unnamed;

/** Base of the markers placed on a map. */
public class Marker {
	public Marker() {
	}
}
