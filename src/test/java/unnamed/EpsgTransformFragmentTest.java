package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.obrenix.proj4j.CRSFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.server.FileServer;

/** Coordinates move between EPSG systems, with the datum shift the app's EPSG table gives. */
@RunWith(RobolectricTestRunner.class)
public class EpsgTransformFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wgs84PointToEd50Utm() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		// ED50 / UTM 30N comes from the EPSG table with its shift to WGS84
		assertTrue(new CRSFactory().createFromName("EPSG:23030").getParameterString().contains("+towgs84=-87,-98,-121"));
		// Madrid, 40.4168 N 3.7038 W: 440290 4474257 in WGS84 UTM 30N, about 100 m east and 200 m north in ED50
		double[] ed50 = EpsgTransformFragment.transform("4326", "23030", -3.7038, 40.4168);
		assertEquals(440392.2, ed50[0], 1.0);
		assertEquals(4474463.8, ed50[1], 1.0);
		double[] wgs = EpsgTransformFragment.transform("23030", "4326", ed50[0], ed50[1]);
		assertEquals(-3.7038, wgs[0], 1e-6);
		assertEquals(40.4168, wgs[1], 1e-6);
	}

	/** A code missing from the table is fetched from the server the "epsg_server_url" setting names. */
	@Test
	public void codeMissingFromTheTableIsFetchedFromTheEpsgServer() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		File root = tmp.newFolder();
		Files.write(new File(root, "990030.proj4").toPath(), "+proj=utm +zone=30 +datum=WGS84 +units=m +no_defs".getBytes());
		FileServer server = new FileServer(root);
		server.start();
		try {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("epsg_server_url", server.url()).commit();
			double[] utm = EpsgTransformFragment.transform("4326", "990030", -3.7038, 40.4168);
			assertEquals(440290.5, utm[0], 1.0);
			assertEquals(4474257.4, utm[1], 1.0);
			assertNull("unknown code", EpsgTransformFragment.transform("4326", "99999", -3.7, 40.4));
		} finally {
			server.stop();
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("epsg_server_url").commit();
		}
	}
}
