package unnamed;

import com.obdera.oruxmaps.actividades.ActivityMap2;

/** Makes the drawer entry of the tracks and routes, or with waypoints set the one of the waypoints. */
public class MenuFactory {
	public static NavMenu.NavMenuItem create(ActivityMap2 activity, boolean waypoints) {
		return waypoints ? WaypointMenuFactory.createWaypointMenu(activity) : TrackNavFactory.buildTrackMenu(activity);
	}
}
