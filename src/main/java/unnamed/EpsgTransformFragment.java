/*
 * Converts a typed point between two EPSG coordinate systems with proj4j. buildForm adds the four
 * input fields; calculate reads and checks them, calls the static transform, and writes the
 * converted pair or the invalid notice.
 */
package unnamed;

import android.widget.EditText;

import com.obdera.oruxmapsbeta.R;

import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

/** Transforms a coordinate from one EPSG system to another (4326 is latitude/longitude). */
public class EpsgTransformFragment extends GisToolFragment {
	public EditText fromCode, toCode, x, y;

	public EpsgTransformFragment() {
	}

	@Override
	public void buildForm() {
		fromCode = field(R.string.gis_from_epsg);
		toCode = field(R.string.gis_to_epsg);
		x = field(R.string.gis_x);
		y = field(R.string.gis_y);
	}

	/** {x, y} in system to, or null when a code is unknown or the point can't be transformed. */
	public static double[] transform(String from, String to, double px, double py) {
		CRSFactory factory = new CRSFactory();
		// Codes are typed without the prefix; "EPSG:" is added here to form the name proj4j looks
		// up.
		CoordinateReferenceSystem src = factory.createFromName("EPSG:" + from);
		CoordinateReferenceSystem dst = factory.createFromName("EPSG:" + to);
		if (src == null || dst == null) return null;
		try {
			ProjCoordinate out = new ProjCoordinate();
			new CoordinateTransformFactory().createTransform(src.crs, dst.crs).transform(new ProjCoordinate(px, py), out);
			return new double[]{out.x, out.y};
		} catch (Exception e) {
			// Any exception from building or running the transform becomes null, which calculate
			// reports as invalid.
			return null;
		}
	}

	@Override
	public void calculate() {
		double a = read(x), b = read(y);
		String from = fromCode.getText().toString().trim(), to = toCode.getText().toString().trim();
		// Blank codes or invalid numbers skip the transform and go straight to the invalid notice.
		double[] r = valid(a, b) && !from.isEmpty() && !to.isEmpty() ? transform(from, to, a, b) : null;
		if (r == null) {
			showInvalid();
			return;
		}
		result.setText(getString(R.string.gis_xy_result, r[0], r[1]));
	}
}
