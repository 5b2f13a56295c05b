package unnamed;

/** The bus the application runs on: events reach their listeners on the UI thread. */
public class EventBusImpl extends EventBus2 {
}
