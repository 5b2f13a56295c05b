package unnamed;

/**
 * Path builder for routes drawn with style 3 (labelled segments over a halo).
 */
public abstract class StyleThreeRouteBuilder {
    private static final RoutePathBuilder BUILDER = new RoutePathBuilder(true, true);

    public static RoutePath build(Track track, CoefficientProvider provider, boolean useCache) {
        return BUILDER.build(track, provider, useCache);
    }

    public static void evict(Track track) {
        BUILDER.evict(track);
    }
}
