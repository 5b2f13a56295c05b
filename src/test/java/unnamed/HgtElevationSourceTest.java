package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Elevations are read from the .HGT tiles of the DEM folder. */
@RunWith(RobolectricTestRunner.class)
public class HgtElevationSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsAndInterpolatesTheHgtTileOfThePoint() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		File dem = folder.newFolder("dem");
		// 11 x 11 samples (6 arc-minutes apart) from the north-west corner; sample (row, col) = 100 row + col
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dem, "N41E002.HGT")))) {
			for (int row = 0; row <= 10; row++) {
				for (int col = 0; col <= 10; col++) {
					out.writeShort(row == 8 && col == 8 ? -32768 : 100 * row + col);
				}
			}
		}
		app.config.message = dem.getAbsolutePath() + File.separator;

		HgtElevationSource source = new HgtElevationSource();
		// row 5.3 (south of the north edge), column 3.8: bilinear between the four samples around it
		assertEquals(533.8f, source.getElevation(41.47, 2.38), 0.01f);
		// a neighbour without data: the sample itself, not interpolated
		assertEquals(707f, source.getElevation(41.25, 2.75), 0.01f);
		// no tile for the point
		assertEquals(-9999f, source.getElevation(10.5, 10.5), 0f);
	}

	@Test
	public void hillshadeIsLitFromTheNorthWest() {
		// equal slopes over 100 m cells (sw, nw, se, ne corners), one facing north-west, one south-west
		int northWest = ElevationSource.computeHillshade(100, 0, 200, 100, 0.5f, 0.5f, 100, 100);
		int southWest = ElevationSource.computeHillshade(0, 100, 100, 200, 0.5f, 0.5f, 100, 100);
		assertTrue(northWest + " <= " + southWest, northWest > southWest);
	}
}
