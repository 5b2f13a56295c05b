package unnamed;

import android.os.Bundle;

/**
 * Records in a route's extras how it was searched again: the search mode and its two parameters
 * (profile names), so the same search can be repeated.
 */
public abstract class RouteUpdater {

    public static void storeParameters(Track route, int mode, String param1, String param2) {
        Bundle extras = route.getOrCreateExtras();
        extras.putInt("research_mode", mode);
        extras.putString("research_p1", param1);
        extras.putString("research_p2", param2);
    }
}
