package unnamed;

import android.os.Bundle;

/**
 * Records in a planned route's extras how it was computed: the planner tool (0 offline router,
 * 1 router without sub profile, 2 online service) and the routing profile and sub profile.
 */
public abstract class RouteInfoWriter {

    public static void write(Track track, int tool, String profile, String subProfile) {
        Bundle extras = track.getOrCreateExtras();
        extras.putInt("route_tool", tool);
        if (profile != null) extras.putString("route_profile", profile);
        else extras.remove("route_profile");
        if (subProfile != null) extras.putString("route_subprofile", subProfile);
        else extras.remove("route_subprofile");
    }
}
