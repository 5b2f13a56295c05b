package unnamed;

/**
 * Posted when a network link (a remote KML layer) was refreshed; route following then checks its proximity again.
 */
public class NetworkLinkEvent {
    public static final Class<NetworkLinkEvent> TYPE = NetworkLinkEvent.class;

    public NetworkLinkEvent() {
    }
}
