package unnamed;

/**
 * Path builder for routes drawn with style 1 (segments with their labels).
 */
public abstract class StyleOneRouteBuilder {
    private static final RoutePathBuilder BUILDER = new RoutePathBuilder(true, false);

    public static RoutePath build(Track track, CoefficientProvider provider, boolean useCache) {
        return BUILDER.build(track, provider, useCache);
    }

    public static void evict(Track track) {
        BUILDER.evict(track);
    }
}
