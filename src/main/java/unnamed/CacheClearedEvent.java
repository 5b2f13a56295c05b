package unnamed;

/**
 * Published when the map tile caches were cleared, so open maps reload their tiles.
 */
public class CacheClearedEvent extends BaseEvent {
    public static final Type TYPE = new Type();

    public interface Handler {
        void onCacheCleared(CacheClearedEvent event);
    }

    public CacheClearedEvent() {
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((Handler) handler).onCacheCleared(this);
    }
}
