package unnamed;

/** Listener of the overlays of the 3D map; the 3D screen keeps one with nothing to be told. */
public interface OverlayListener {
}
