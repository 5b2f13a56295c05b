package unnamed;

/**
 * A map tool that gets touches, drags and location fixes from the map (the MapToolListener calls).
 */
public interface MapEventListener extends MapToolListener {
}
