package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.obdera.oruxmapsbeta.R;

/**
 * Asks for an export format (GPX, KML, KMZ, TCX, CSV points, CSV waypoints, GeoJSON, in the order
 * of ExportUtils.exportTracksTask) and whether to join the segments into one.
 */
public final class ExportDialogs {
    public static final String[] FORMATS = {"GPX", "KML", "KMZ", "TCX", "CSV", "CSV (waypoints)", "GeoJson"};

    public interface FormatListener {
        void onFormatChosen(int format, boolean merge);
    }

    private ExportDialogs() {
    }

    public static void showFormatPicker(Activity act, FormatListener listener) {
        if (act == null || act.isFinishing()) return;
        CheckBox merge = new CheckBox(act);
        merge.setText(R.string.join_segs);
        new AlertDialog.Builder(act)
                .setTitle(R.string.format)
                .setView(merge)
                .setItems(FORMATS, (d, which) -> listener.onFormatChosen(which, merge.isChecked()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
