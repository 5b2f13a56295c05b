package unnamed;

/**
 * Makes the navigator the route tracker runs: following a route, or going from waypoint to
 * waypoint of a route.
 */
public abstract class NavigatorFactory {

    public static ServiceListener forRoute(Track route) {
        return new RouteNavigator(route, false);
    }

    public static ServiceListener forWaypoints(Track route) {
        return new RouteNavigator(route, true);
    }
}
