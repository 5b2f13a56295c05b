package unnamed;

/** Base of the layers of a map. */
public class LayerBase {
	public LayerBase() {
	}
}
