package unnamed;

/**
 * Path builder for routes drawn with style 2 (segments over a halo of the whole route).
 */
public abstract class StyleTwoRouteBuilder {
    private static final RoutePathBuilder BUILDER = new RoutePathBuilder(false, true);

    public static RoutePath build(Track track, CoefficientProvider provider, boolean useCache) {
        return BUILDER.build(track, provider, useCache);
    }

    public static void evict(Track track) {
        BUILDER.evict(track);
    }
}
