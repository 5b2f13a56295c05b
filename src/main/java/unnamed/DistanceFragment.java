package unnamed;

import android.widget.EditText;

import com.obdera.oruxmapsbeta.R;

/** Great-circle distance and initial bearing between two points. */
public class DistanceFragment extends GisToolFragment {
	public EditText lat1, lon1, lat2, lon2;

	public DistanceFragment() {
	}

	@Override
	public void buildForm() {
		lat1 = field(R.string.gis_lat1);
		lon1 = field(R.string.gis_lon1);
		lat2 = field(R.string.gis_lat2);
		lon2 = field(R.string.gis_lon2);
	}

	/** Meters along the great circle (haversine); 0,0 to 0,1 is about 111195 m. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Initial bearing from the first point to the second, degrees clockwise from north. */
	public static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return wrapBearing(Math.toDegrees(Math.atan2(y, x)));
	}

	@Override
	public void calculate() {
		double a = read(lat1), b = read(lon1), c = read(lat2), d = read(lon2);
		if (!valid(a, b, c, d)) {
			showInvalid();
			return;
		}
		result.setText(getString(R.string.gis_distance_result, distance(a, b, c, d), bearing(a, b, c, d)));
	}
}
