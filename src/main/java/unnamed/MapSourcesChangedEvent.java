package unnamed;

/**
 * Posted on the application's event bus after the online map sources file was replaced and the
 * sources were reloaded, so lists showing them can rebuild.
 */
public class MapSourcesChangedEvent extends BaseEvent {

    /** Listener of MapSourcesChangedEvent. */
    public interface Handler {
        void onMapSourcesChanged(MapSourcesChangedEvent event);
    }

    public static final Type TOPIC = new Type();

    public MapSourcesChangedEvent() {
    }

    @Override
    public Type getType() {
        return TOPIC;
    }

    @Override
    public void accept(Object handler) {
        ((Handler) handler).onMapSourcesChanged(this);
    }
}
