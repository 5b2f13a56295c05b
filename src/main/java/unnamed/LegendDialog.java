package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import com.obdera.oruxmapsbeta.R;

/**
 * Legend of the aspect (slope orientation) map: the colour of each compass direction.
 */
public final class LegendDialog {

    private LegendDialog() {
    }

    public static void show(Context context) {
        if (context == null) return;
        String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        new AlertDialog.Builder(context)
                .setTitle(R.string.pref_aspectmap)
                .setItems(directions, null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
