package unnamed;

import android.os.Handler;

import java.util.List;

/**
 * A routing engine that computes a route through the given points. The answer goes to a handler
 * (message with the track) or to a callback; the flag, ints, doubles and strings are the engine's
 * options (online use, alternative index, profile set, heading, distance and profile names).
 */
public interface RouteProvider {

    interface RouteCallback {
        /**
         * track is null on failure, with err telling why; routeId is the alternative or profile
         * the answer belongs to.
         */
        void onResult(Track track, String err, int routeId);
    }

    void routeWithHandler(List points, Handler handler, boolean online, int alternative, int profileSet, double heading, double distance, String... profiles);

    void routeWithCallback(List points, RouteCallback callback, boolean online, int alternative, int profileSet, double heading, double distance, String... profiles);

    void cancel();
}
