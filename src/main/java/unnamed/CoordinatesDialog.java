package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.util.Locale;

/**
 * Dialog to type a position, as latitude and longitude (degrees, or degrees minutes seconds,
 * with N/S/E/W or signs, separated by ';' or a comma) or as UTM ("zone N|S easting northing").
 * With the altitude option the altitude comes from the DEM; else the one given is kept
 * (Double.MAX_VALUE: none). OK hands {latitude, longitude, altitude} to the listener (NaN when
 * the text could not be read).
 */
public class CoordinatesDialog {

	/** Receives the position typed; an implementer overrides the callback it uses. */
	public interface CoordinatesListener {
		default void onCoordinatesChanged(double[] coords, CoordinatesDialog dialog) {
		}

		default void onCoordinatesSet(double[] coords, CoordinatesDialog dialog) {
		}
	}

	private static final String KEY_FORMAT = "coord_dialog_format";
	private static final String KEY_LAST = "coord_dialog_last";

	/** The dialog open now (one at a time). */
	private static CoordinatesDialog current;

	public final CoordinatesListener listener;
	public final AlertDialog dialog;

	public CoordinatesDialog(Activity activity, double lat, double lon, double alt, double x, double y,
			boolean showAltitude, boolean saveCoordinates, CoordinatesListener listener, int titleRes) {
		this.listener = listener;
		SharedPreferences prefs = PreferenceStore.defaultPrefs();

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad / 2, pad, 0);

		TextInputLayout formatLayout = new TextInputLayout(activity);
		AmazingSpinner formatSpinner = new AmazingSpinner(activity);
		formatLayout.addView(formatSpinner);
		content.addView(formatLayout);
		FormatSpinnerAdapter format = new FormatSpinnerAdapter(formatSpinner,
				new String[]{"Lat/Lon", "UTM"}, prefs.getInt(KEY_FORMAT, 0));

		EditText text = new EditText(activity);
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE && !Double.isNaN(lat) && !Double.isNaN(lon)) {
			text.setText(String.format(Locale.US, "%.6f; %.6f", lat, lon));
			format.setSelection(0);
		} else if (saveCoordinates) {
			text.setText(prefs.getString(KEY_LAST, ""));
		}
		content.addView(text);

		CheckBox demAltitude = new CheckBox(activity);
		demAltitude.setText("DEM");
		if (showAltitude) content.addView(demAltitude);

		double[] coordinates = new double[]{Double.NaN, Double.NaN, alt};
		DialogClickHandler handler = new DialogClickHandler(prefs, format, activity, lat, lon, coordinates,
				saveCoordinates, demAltitude, text);
		dialog = new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setView(content)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.create();
		current = this;
		dialog.show();
	}

	/**
	 * Button handler: on OK reads the text in the chosen format into coordinates (latitude,
	 * longitude and, with the option checked, the DEM altitude), remembers the format (and the
	 * text when saveCoordinates) and tells the listener. An unreadable text shows an error and
	 * reports NaN.
	 */
	public static void onDialogClick(SharedPreferences prefs, FormatSpinnerAdapter format, Activity activity,
			double latitude, double longitude, double[] coordinates, boolean saveCoordinates, CheckBox checkBox,
			EditText editText, DialogInterface dialog, int which) {
		CoordinatesDialog shown = current;
		current = null;
		if (which != DialogInterface.BUTTON_POSITIVE) return;
		String input = editText.getText().toString().trim();
		int mode = format.getSelection();
		SharedPreferences.Editor ed = prefs.edit().putInt(KEY_FORMAT, Math.max(mode, 0));
		if (saveCoordinates) ed.putString(KEY_LAST, input);
		ed.apply();
		try {
			double[] ll = mode == 1 ? parseUtm(input) : parseLatLon(input);
			coordinates[0] = ll[0];
			coordinates[1] = ll[1];
			if (checkBox != null && checkBox.isChecked()) {
				float e = Geodesy.getInstance().getElevation(ll[0], ll[1]);
				if (e > Geodesy.NO_DATA) coordinates[2] = e;
			}
		} catch (Exception e) {
			coordinates[0] = Double.NaN;
			coordinates[1] = Double.NaN;
			Toast.makeText(activity, com.obdera.oruxmapsbeta.R.string.error, Toast.LENGTH_SHORT).show();
		}
		CoordinatesListener l = shown != null ? shown.listener
				: activity instanceof CoordinatesListener ? (CoordinatesListener) activity : null;
		if (l != null) {
			l.onCoordinatesChanged(coordinates, shown);
			l.onCoordinatesSet(coordinates, shown);
		}
	}

	/** "lat; lon" or "lat, lon" (each as CoordinateFormatter.parseCoordinate reads it). */
	static double[] parseLatLon(String input) throws Exception {
		String[] parts = input.split("\\s*;\\s*");
		if (parts.length != 2) parts = input.split("\\s*,\\s*");
		if (parts.length != 2) throw new Exception("two values expected");
		return new double[]{CoordinateFormatter.parseCoordinate(parts[0]), CoordinateFormatter.parseCoordinate(parts[1])};
	}

	/** "zone N|S easting northing", e.g. "30 N 440000 4474000". */
	static double[] parseUtm(String input) throws Exception {
		String[] p = input.toUpperCase(Locale.US).replace(',', '.').trim().split("\\s+");
		if (p.length != 4) throw new Exception("zone, hemisphere, easting, northing expected");
		int zone = Integer.parseInt(p[0]);
		boolean north = p[1].startsWith("N");
		UtmProjection utm = new UtmProjection(zone, north);
		return utm.unproject(Double.parseDouble(p[2]), Double.parseDouble(p[3]), new double[2]);
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
