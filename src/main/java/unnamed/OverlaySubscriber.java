package unnamed;

/** Listens for service state changes to add or remove the service's map overlay. */
public interface OverlaySubscriber extends StateEvent.Handler {
}
