/*
 * A form that reads a start latitude and longitude, a bearing and a distance in metres, and shows
 * the point reached. buildForm creates the four fields, and calculate checks the read values
 * before passing them to destination, the spherical forward formula on EARTH_RADIUS.
 */
package unnamed;

import android.widget.EditText;

import com.obdera.oruxmapsbeta.R;

/** The point reached from a start going a distance along a great circle at a bearing. */
public class DestinationFragment extends GisToolFragment {
	public EditText lat1, lon1, bearing, distance;

	public DestinationFragment() {
	}

	@Override
	public boolean givesPoint() {
		return true;
	}

	@Override
	public void buildForm() {
		lat1 = field(R.string.gis_lat1);
		lon1 = field(R.string.gis_lon1);
		bearing = field(R.string.gis_bearing1);
		distance = field(R.string.gis_distance_m);
	}

	/** {lat, lon}: from 0,0 going 111195 m at 90 degrees gives about 0,1. */
	public static double[] destination(double lat, double lon, double bearingDeg, double meters) {
		// d is the angular distance in radians, the metres divided by the sphere's radius.
		double d = meters / EARTH_RADIUS, t = Math.toRadians(bearingDeg);
		double p1 = Math.toRadians(lat), l1 = Math.toRadians(lon);
		double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(t));
		double l2 = l1 + Math.atan2(Math.sin(t) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
		return new double[]{Math.toDegrees(p2), wrapLon(Math.toDegrees(l2))};
	}

	@Override
	public void calculate() {
		double a = read(lat1), b = read(lon1), t = read(bearing), d = read(distance);
		// Nothing is computed when valid rejects any of the four read values.
		if (!valid(a, b, t, d)) {
			showInvalid();
			return;
		}
		double[] p = destination(a, b, t, d);
		showPoint(p[0], p[1]);
	}
}
