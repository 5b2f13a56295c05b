package unnamed;

import com.obdera.oruxmaps.actividades.Activity3DMapbox;

/**
 * The 3D screen's listener of camera moves: holds the screen the moves are for.
 */
public class CameraListenerAdapter implements CameraListener {
	public final Activity3DMapbox activity;

	public CameraListenerAdapter(Activity3DMapbox activity) {
		this.activity = activity;
	}
}
