package unnamed;

import android.widget.EditText;

import com.obdera.oruxmapsbeta.R;

/** Distance and constant bearing of the rhumb line (loxodrome) between two points. */
public class RhumbLineFragment extends GisToolFragment {
	public EditText lat1, lon1, lat2, lon2;

	public RhumbLineFragment() {
	}

	@Override
	public void buildForm() {
		lat1 = field(R.string.gis_lat1);
		lon1 = field(R.string.gis_lon1);
		lat2 = field(R.string.gis_lat2);
		lon2 = field(R.string.gis_lon2);
	}

	/** {meters, bearing}; along the equator it equals the great circle: 0,0 to 0,1 is 111195 m at 90. */
	public static double[] rhumb(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lon2 - lon1);
		// The shorter way round: more than 180 degrees of longitude goes the other way.
		if (Math.abs(dl) > Math.PI) dl = dl > 0 ? -(2 * Math.PI - dl) : (2 * Math.PI + dl);
		double dpsi = Math.log(Math.tan(Math.PI / 4 + p2 / 2) / Math.tan(Math.PI / 4 + p1 / 2));
		double q = Math.abs(dpsi) > 1e-12 ? dp / dpsi : Math.cos(p1);
		double d = Math.sqrt(dp * dp + q * q * dl * dl) * EARTH_RADIUS;
		double brg = wrapBearing(Math.toDegrees(Math.atan2(dl, dpsi)));
		return new double[]{d, brg};
	}

	@Override
	public void calculate() {
		double a = read(lat1), b = read(lon1), c = read(lat2), d = read(lon2);
		if (!valid(a, b, c, d)) {
			showInvalid();
			return;
		}
		double[] r = rhumb(a, b, c, d);
		result.setText(getString(R.string.gis_distance_result, r[0], r[1]));
	}
}
