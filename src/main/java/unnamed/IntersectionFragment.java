/*
 * Works out where two great-circle paths cross, given a start point and a bearing for each.
 * buildForm creates six input fields. calculate reads and checks them, then passes the numbers to
 * the static intersection method. It shows either the point it gets back or a "no intersection"
 * message.
 */
package unnamed;

import android.widget.EditText;

import com.obdera.oruxmapsbeta.R;

/** Where the great circles leaving two points at two bearings cross. */
public class IntersectionFragment extends GisToolFragment {
	public EditText lat1, lon1, bearing1, lat2, lon2, bearing2;

	public IntersectionFragment() {
	}

	@Override
	public boolean givesPoint() {
		return true;
	}

	@Override
	public void buildForm() {
		lat1 = field(R.string.gis_lat1);
		lon1 = field(R.string.gis_lon1);
		bearing1 = field(R.string.gis_bearing1);
		lat2 = field(R.string.gis_lat2);
		lon2 = field(R.string.gis_lon2);
		bearing2 = field(R.string.gis_bearing2);
	}

	/**
	 * {lat, lon} of the crossing ahead of both points, or null when there is none (same point,
	 * or the bearings lead away from each other). From 0,0 at 45 and 0,1 at 315 it is about
	 * 0.5,0.5.
	 */
	public static double[] intersection(double lat1, double lon1, double brg1, double lat2, double lon2, double brg2) {
		double p1 = Math.toRadians(lat1), l1 = Math.toRadians(lon1);
		double p2 = Math.toRadians(lat2), l2 = Math.toRadians(lon2);
		double t13 = Math.toRadians(brg1), t23 = Math.toRadians(brg2);
		double dp = p2 - p1, dl = l2 - l1;
		// Haversine formula for the angular distance d12 between the two points, in radians.
		double d12 = 2 * Math.asin(Math.sqrt(Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2)));
		// Coincident points give no direction between them, and the bearing formulas below would
		// divide by sin(d12) = 0.
		if (Math.abs(d12) < 1e-12) return null;
		// ta and tb are the initial bearings from point 1 to point 2 and back. The acos argument
		// is clamped to [-1, 1] because rounding can push it just outside, which would make acos
		// return NaN.
		double ta = Math.acos(Math.max(-1, Math.min(1, (Math.sin(p2) - Math.sin(p1) * Math.cos(d12)) / (Math.sin(d12) * Math.cos(p1)))));
		double tb = Math.acos(Math.max(-1, Math.min(1, (Math.sin(p1) - Math.sin(p2) * Math.cos(d12)) / (Math.sin(d12) * Math.cos(p2)))));
		// acos only yields 0..π, so the sign of sin(dl) chooses the side: point 2 east of point 1
		// keeps ta, otherwise it is reflected. In the 0,0 / 0,1 example, t12 is 90° and t21 is
		// 270°.
		double t12 = Math.sin(dl) > 0 ? ta : 2 * Math.PI - ta;
		double t21 = Math.sin(dl) > 0 ? 2 * Math.PI - tb : tb;
		// a1 and a2 are the angles at each point between the given bearing and the line joining
		// the points. In the example both are -45°.
		double a1 = t13 - t12, a2 = t21 - t23;
		// Both bearings lie along the joining great circle, so the paths overlap rather than cross
		// at one point.
		if (Math.sin(a1) == 0 && Math.sin(a2) == 0) return null;
		// Opposite signs mean the paths only meet behind one of the points.
		if (Math.sin(a1) * Math.sin(a2) < 0) return null;
		// a3 is the angle at the crossing, from the spherical law of cosines for angles.
		double a3 = Math.acos(-Math.cos(a1) * Math.cos(a2) + Math.sin(a1) * Math.sin(a2) * Math.cos(d12));
		// d13 is the angular distance from point 1 to the crossing.
		double d13 = Math.atan2(Math.sin(d12) * Math.sin(a1) * Math.sin(a2), Math.cos(a2) + Math.cos(a1) * Math.cos(a3));
		// The last two steps move from point 1 along brg1 by d13 to get the crossing's latitude
		// and longitude offset.
		double p3 = Math.asin(Math.sin(p1) * Math.cos(d13) + Math.cos(p1) * Math.sin(d13) * Math.cos(t13));
		double dl13 = Math.atan2(Math.sin(t13) * Math.sin(d13) * Math.cos(p1), Math.cos(d13) - Math.sin(p1) * Math.sin(p3));
		return new double[]{Math.toDegrees(p3), wrapLon(Math.toDegrees(l1 + dl13))};
	}

	@Override
	public void calculate() {
		double a = read(lat1), b = read(lon1), c = read(bearing1), d = read(lat2), e = read(lon2), f = read(bearing2);
		if (!valid(a, b, c, d, e, f)) {
			showInvalid();
			return;
		}
		double[] p = intersection(a, b, c, d, e, f);
		if (p == null) {
			// When there is no crossing, both result fields are set to Double.MAX_VALUE instead of
			// a point.
			resultLat = resultLon = Double.MAX_VALUE;
			result.setText(R.string.gis_no_intersection);
		} else {
			showPoint(p[0], p[1]);
		}
	}
}
