package unnamed;

/** Base of the map layers. */
public abstract class BaseLayer {
	public BaseLayer() {
	}
}
