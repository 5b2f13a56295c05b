package unnamed;

/**
 * Published when the map tile caches were cleared, so open maps reload their tiles.
 */
public class CacheClearedEvent {
    public CacheClearedEvent() {
    }
}
