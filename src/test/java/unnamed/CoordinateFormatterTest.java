package unnamed;

import static org.junit.Assert.assertEquals;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A position is shown as UTM and MGRS (WGS84), north and south of the equator. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatterTest {

	private static String extra(double lat, double lon, int system) {
		return CoordinateFormatter.formatCoordinates(lat, lon, system, MapSource.getCurrentDatum(), null)[2];
	}

	@Test
	public void utmAndMgrsOfKnownPoints() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		app.config.utmZone = 0; // zone from the longitude
		// 33.3 N 44.4 E is 38S MB 44140 84706
		assertEquals("38S 444140 3684706", extra(33.3, 44.4, 2));
		assertEquals("38S MB 44140 84706", extra(33.3, 44.4, 3));
		// southern hemisphere: northing from the false origin 10 000 km south
		assertEquals("56H 334900 6252288", extra(-33.8568, 151.2153, 2));
		assertEquals("56H LH 34900 52288", extra(-33.8568, 151.2153, 3));
	}

	@Test
	public void transverseMercatorWithFewParametersIsNotSupported() {
		assertEquals(9, CoordinateSystems.getProjectionCode("Transverse Mercator", "TM,0,-3,0.9996,500000,0", 1));
		// fewer than six fields: no code, as for an unknown projection
		assertEquals(0, CoordinateSystems.getProjectionCode("Transverse Mercator", "TM,0,-3", 1));
	}
}
