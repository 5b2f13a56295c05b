package unnamed;

import com.obdera.oruxmaps.actividades.Activity3DMapbox;

/**
 * The 3D screen's listener of the location puck: holds the screen the position changes are for.
 */
public class GpsListenerAdapter implements GpsListener {
	public final Activity3DMapbox activity;

	public GpsListenerAdapter(Activity3DMapbox activity) {
		this.activity = activity;
	}
}
