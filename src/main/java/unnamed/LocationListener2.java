package unnamed;

/**
 * Receives the location events that the event bus delivers under LocationEvent.TYPE.
 */
public interface LocationListener2 {
    void onLocationEvent(LocationEvent event);
}
