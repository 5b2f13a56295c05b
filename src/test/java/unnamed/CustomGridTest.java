package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The custom grid of the units settings ("cust_grid") becomes the projection of the shown coordinates. */
@RunWith(RobolectricTestRunner.class)
public class CustomGridTest {

	private Aplicacion app;

	@Before
	public void setUp() {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		PreferenceStore.getPreferences(app.config.placeholder).edit().remove("cust_grid").commit();
		MapSource.setCustomDatum(null);
		MapSource.setCustomProjection(null);
	}

	private void save(String grid) {
		PreferenceStore.getPreferences(app.config.placeholder).edit().putString("cust_grid", grid).commit();
		PreferenceStore.refresh();
	}

	/** The custom grid coordinates (format 6) of a WGS84 position, as {easting, northing}. */
	private static int[] shown(double lat, double lon) {
		String[] en = CoordinateFormatter.formatCoordinates(lat, lon, 6, MapSource.current(), null)[2].split(" \\| ");
		return new int[]{Integer.parseInt(en[0]), Integer.parseInt(en[1])};
	}

	@Test
	public void savedFieldListGridShowsCoordinatesInItsProjection() {
		// ED50 with Transverse Mercator on meridian 3 W, k 0.9996, 500 km false easting: ED50 / UTM 30N
		save("European 1950:Mean Solution;Transverse Mercator;0;-3;0;0;0.9996;500000;0");
		assertEquals("European 1950", MapSource.getDatumTransform().name);
		// Madrid, 40.4168 N 3.7038 W, is 440392 4474464 in ED50 / UTM 30N (440290 4474257 in WGS84)
		int[] madrid = shown(40.4168, -3.7038);
		assertEquals(440392, madrid[0], 2);
		assertEquals(4474464, madrid[1], 2);

		// a list that builds no projection leaves the grid as it was
		save("European 1950:Mean Solution;Transverse Mercator;0;three west;0;0;0.9996;500000;0");
		int[] again = shown(40.4168, -3.7038);
		assertEquals(madrid[0], again[0]);
		assertEquals(madrid[1], again[1]);
	}

	@Test
	public void epsgAndProj4GridsTakeWgs84PositionsWithTheirOwnDatumShift() {
		// ED50 / UTM 30N from the app's EPSG table (with its shift to WGS84)
		Object[] epsg = GridParser.parse("EPSG:23030");
		assertSame(DatumRegistry.defaultDatum, epsg[0]);
		double[] xy = ((Projection) epsg[1]).project(40.4168, -3.7038, new double[2]);
		assertEquals(440392.2, xy[0], 1.0);
		assertEquals(4474463.8, xy[1], 1.0);

		Object[] proj4 = GridParser.parse("PROJ4,+proj=utm +zone=30 +datum=WGS84 +units=m +no_defs");
		assertSame(DatumRegistry.defaultDatum, proj4[0]);
		((Projection) proj4[1]).project(40.4168, -3.7038, xy);
		assertEquals(440290.5, xy[0], 1.0);
		assertEquals(4474257.4, xy[1], 1.0);
	}

	@Test
	public void nationalGridsUseTheirOwnDefinitionWhateverTheFields() {
		// France Lambert II (NTF, Paris meridian): its origin, 46.8 N on the Paris meridian
		// (2.33722917 E of Greenwich), is the false origin 600000 2200000
		Object[] lambert = GridParser.parse("WGS 84:Global Definition;France Lambert II;0;0;0;0;1;0;0");
		double[] xy = ((Projection) lambert[1]).project(46.8, 2.33722917, new double[2]);
		assertEquals(600000, xy[0], 0.5);
		assertEquals(2200000, xy[1], 0.5);

		// a name not in the list gives the datum but no projection
		Object[] unknown = GridParser.parse("WGS 84:Global Definition;Cassini;0;0;0;0;1;0;0");
		assertSame(DatumRegistry.defaultDatum, unknown[0]);
		assertNull(unknown[1]);
	}
}
