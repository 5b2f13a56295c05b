package unnamed;

/**
 * Posted on the application's event bus when the loaded routes of the route tracker change, so views showing them redraw.
 */
public class RoutesChangedEvent {
    public static final Class<RoutesChangedEvent> TYPE = RoutesChangedEvent.class;

    public RoutesChangedEvent() {
    }
}
