package unnamed;

import static org.junit.Assert.assertEquals;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The levels of a tiled (Web Mercator) map put each position on the pixel of its slippy-map tile. */
@RunWith(RobolectricTestRunner.class)
public class MapFactoryTest {

	@Test
	public void levelPixelsFollowTheWebMercatorTileGrid() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		MapSource map = MapFactory.create("osm", 7, "https://tiles.example/{$z}/{$x}/{$y}.png", null, 0, 18, "MERCATORESFERICA", 256, true, false);
		assertEquals(19, map.levels.length);
		ItemVertex z10 = map.levels[10];
		assertEquals(10, z10.zoom);
		CoefficientProvider p = z10.getProjection();
		// Madrid (40.4168 N, 3.7038 W) is at pixel 128375, 98845 of zoom 10: tile 501/386
		int[] px = p.getTransformedInts(40.4168, -3.7038, new int[2]);
		assertEquals(128375, px[0], 2);
		assertEquals(98845, px[1], 2);
		// the centre of the world is the middle of zoom 4
		int[] centre = map.levels[4].getProjection().getTransformedInts(0, 0, new int[2]);
		assertEquals(2048, centre[0], 1);
		assertEquals(2048, centre[1], 1);
		// and back from the pixel to the position
		double[] ll = p.toLatLon(128375, 98845, new double[2]);
		assertEquals(40.4168, ll[0], 0.001);
		assertEquals(-3.7038, ll[1], 0.001);
		// MBTiles count rows from the bottom
		assertEquals(22, TileMath.toTmsRow(9, (byte) 5));
	}
}
