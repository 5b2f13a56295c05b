package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page listing the Mapsforge maps that can be downloaded (in the browser). The address
 * is the preference "maps_list_url" (by default the Mapsforge download server).
 */
public class MapListLauncher {

    public static final String DEFAULT_URL = "https://download.mapsforge.org/maps/v5/";

    public static void launch(Activity activity) {
        String url = PreferenceStore.getDefault().getString("maps_list_url", DEFAULT_URL);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
