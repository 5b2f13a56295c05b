package unnamed;

/**
 * Path builder for routes drawn in the default style (plain segments, no labels, no halo).
 */
public abstract class DefaultRouteBuilder {
    private static final RoutePathBuilder BUILDER = new RoutePathBuilder(false, false);

    public static RoutePath build(Track track, CoefficientProvider provider, boolean useCache) {
        return BUILDER.build(track, provider, useCache);
    }

    public static void evict(Track track) {
        BUILDER.evict(track);
    }
}
