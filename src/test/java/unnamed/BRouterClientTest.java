/*
 * Tests BRouterClient against a local BRouterServer, whose address is stored through BrouterPrefs,
 * and tests that BrouterSegments lists the profile files in a folder. The route test sends three
 * picked points with the trekking profile and waits for the callback. It then checks that the
 * track starts at, passes through and ends at those points. It also checks that the track's length
 * is close to the two straight legs and that its duration matches walking pace.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.server.BRouterServer;

/** A route asked of the BRouter web engine (its address from the settings) comes back as a track. */
@RunWith(RobolectricTestRunner.class)
public class BRouterClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void routeRequestComesBackAsATrackThroughThePoints() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		// the GraphHopper tool stays behind its purchase
		assertFalse(BuildFlags.graphhopperUnlocked || PurchaseUtils.hasGoldPurchase());

		BRouterServer server = new BRouterServer();
		server.start();
		try {
			BrouterPrefs.putSetting("server_url", server.url());
			List<MapOverlayItem> picked = new ArrayList<>();
			// MapOverlayItem takes longitude before latitude here, as the later checks of
			// first.lat and first.lon show.
			picked.add(new MapOverlayItem(null, 0, 0, -3.70, 40.40, 0f, new Date(), 1, "from", ""));
			picked.add(new MapOverlayItem(null, 0, 0, -3.69, 40.41, 0f, new Date(), 1, "via", ""));
			picked.add(new MapOverlayItem(null, 0, 0, -3.68, 40.41, 0f, new Date(), 1, "to", ""));
			final Track[] result = new Track[1];
			final String[] error = {null};
			final boolean[] done = {false};
			// tool 1 of the route planner: the web engine with the profile's name
			new BRouterClient().routeWithCallback(picked, (track, err, id) -> {
				result[0] = track;
				error[0] = err;
				done[0] = true;
			}, true, 0, 0, -1.0, 0.0, "trekking");
			// Polls up to 600 times at 50 ms, about 30 s, and idles the main looper so a callback
			// posted there can run.
			for (int i = 0; i < 600 && !done[0]; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue("no answer", done[0]);
			// The error text is the failure message, so a failed route shows the engine's reason.
			assertNotNull(error[0], result[0]);
			assertTrue(server.requests.get(0).contains("profile=trekking"));

			List pts = new ArrayList();
			for (PolylineShape s : result[0].getSegments()) pts.addAll(s.copyPoints());
			TrackPoint first = (TrackPoint) pts.get(0), last = (TrackPoint) pts.get(pts.size() - 1);
			assertEquals(40.40, first.lat, 1e-6);
			assertEquals(-3.70, first.lon, 1e-6);
			assertEquals(40.41, last.lat, 1e-6);
			assertEquals(-3.68, last.lon, 1e-6);
			boolean passesVia = false;
			for (Object o : pts) {
				TrackPoint p = (TrackPoint) o;
				passesVia |= Math.abs(p.lat - 40.41) < 1e-6 && Math.abs(p.lon + 3.69) < 1e-6;
			}
			assertTrue(passesVia);
			// The sum of the two straight legs between the points; the track length must be within
			// 1 % of it, and the expected duration is that distance at 4 km/h, converted to
			// milliseconds.
			double legs = GeoUtils.distance(40.40, -3.70, 40.41, -3.69) + GeoUtils.distance(40.41, -3.69, 40.41, -3.68);
			double length = 0;
			for (PolylineShape s : result[0].getSegments()) length += s.length;
			assertEquals(legs, length, legs * 0.01);
			// the time the engine gave (4 km/h on foot)
			assertEquals(legs / (4 / 3.6) * 1000, result[0].duration, 0.02 * legs / (4 / 3.6) * 1000);
		} finally {
			server.stop();
		}
	}

	@Test
	public void profilesOfTheBRouterFolderAreOffered() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		File profiles = folder.newFolder("profiles2");
		new File(profiles, "trekking.brf").createNewFile();
		new File(profiles, "fastbike.brf").createNewFile();
		// profileDir is static, so it points at the temporary folder only inside the try. finally
		// resets it together with the cached profileNames, which would otherwise keep this list
		// for later tests.
		BrouterSegments.profileDir = profiles.getAbsolutePath() + File.separator;
		try {
			// Names come back without the .brf ending and in alphabetical order, so fastbike comes
			// before trekking.
			assertArrayEquals(new String[]{"fastbike", "trekking"}, BrouterSegments.getProfileNames(true));
		} finally {
			BrouterSegments.profileDir = null;
			BrouterSegments.profileNames = null;
		}
	}
}
