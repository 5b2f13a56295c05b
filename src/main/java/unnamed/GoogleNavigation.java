/*
 * Opens navigation to a waypoint in the maps package set on the intent, showing an error when no
 * activity can take it.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

/**
 * Hands a waypoint to Google Maps' turn-by-turn navigation.
 */
public final class GoogleNavigation {

	private GoogleNavigation() {
	}

	public static void launch(Activity activity, MapOverlayItem waypoint) {
		// Locale.US keeps the dot: 41.5 is written 41.500000, never with a comma that would split
		// the lat,lon pair.
		Uri uri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", waypoint.latitude, waypoint.longitude));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.google.android.apps.maps");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Aplicacion.instance.showMessage(R.string.error, 1, 3);
		}
	}
}
