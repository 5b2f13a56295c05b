package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmaps.actividades.ActivityGisCalculator;
import com.obdera.oruxmapsbeta.R;

/**
 * A tab of the GIS calculator: a form of number fields, a Calculate button and the result. Tabs
 * whose result is a point offer to save it as a waypoint or open it in a map. The spherical
 * formulas use the mean earth radius.
 */
public abstract class GisToolFragment extends ActivityGisCalculator.CoordinatesFragment {
	public static final double EARTH_RADIUS = 6371008.8;

	public LinearLayout form;
	public TextView result;
	// The point found; Double.MAX_VALUE while there is none
	public double resultLat = Double.MAX_VALUE;
	public double resultLon = Double.MAX_VALUE;

	/** Adds the fields of the tab to form. */
	public abstract void buildForm();

	/** Reads the fields and shows the result. */
	public abstract void calculate();

	/** True when the result is a point. */
	public boolean givesPoint() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getContext());
		form = new LinearLayout(getContext());
		form.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		form.setPadding(pad, pad, pad, pad);
		scroll.addView(form);
		buildForm();
		Button calc = new Button(getContext());
		calc.setText(R.string.gis_calculate);
		calc.setOnClickListener(v -> calculate());
		form.addView(calc);
		result = new TextView(getContext());
		result.setTextIsSelectable(true);
		form.addView(result);
		if (givesPoint()) {
			Button save = new Button(getContext());
			save.setText(R.string.gis_save_wpt);
			save.setOnClickListener(v -> askSaveAsWpt(resultLat, resultLon));
			form.addView(save);
			Button open = new Button(getContext());
			open.setText(R.string.gis_open_map);
			open.setOnClickListener(v -> askOpenInMap(resultLat, resultLon));
			form.addView(open);
		}
		return scroll;
	}

	/**
	 * A field for a signed decimal number. The first point's fields start with the position the
	 * calculator was given (extras "lat" and "lon"), the EPSG tab's as EPSG:4326 x (lon) and y (lat).
	 */
	public EditText field(int hint) {
		EditText et = new EditText(getContext());
		et.setHint(hint);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		Intent given = requireActivity().getIntent();
		if (given.hasExtra("lat") && given.hasExtra("lon")) {
			if (hint == R.string.gis_lat1 || hint == R.string.gis_y) et.setText(String.valueOf(given.getDoubleExtra("lat", 0)));
			else if (hint == R.string.gis_lon1 || hint == R.string.gis_x) et.setText(String.valueOf(given.getDoubleExtra("lon", 0)));
			else if (hint == R.string.gis_from_epsg) et.setText("4326");
		}
		form.addView(et);
		return et;
	}

	/** The number in the field; NaN when it holds none. A comma counts as the decimal point. */
	public static double read(EditText et) {
		try {
			return Double.parseDouble(et.getText().toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public static boolean valid(double... values) {
		for (double v : values) if (Double.isNaN(v)) return false;
		return true;
	}

	/** Shows a point result. */
	public void showPoint(double lat, double lon) {
		resultLat = lat;
		resultLon = lon;
		result.setText(getString(R.string.gis_point_result, lat, lon));
	}

	public void showInvalid() {
		resultLat = resultLon = Double.MAX_VALUE;
		result.setText(getString(R.string.invalid_xy, ""));
	}

	/** Longitude into -180..180: 190 gives -170. */
	public static double wrapLon(double lon) {
		lon = (lon + 540) % 360 - 180;
		return lon == -180 ? 180 : lon;
	}

	/** Bearing into 0..360. */
	public static double wrapBearing(double b) {
		return (b % 360 + 360) % 360;
	}
}
