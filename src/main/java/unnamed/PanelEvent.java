package unnamed;

/**
 * A listener a Subscribable panel tells about its changes.
 */
public interface PanelEvent {
}
