package unnamed;

/**
 * Listener for network link events posted on the event bus.
 */
public interface BusListener {
    void onEvent(NetworkLinkEvent event);
}
