package unnamed;

/**
 * A listener kept in a ListenerRegistry or an ObservableHolder.
 */
public interface Listener {
}
