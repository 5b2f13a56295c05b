/*
 * Checks the Traccar live-tracking service: settings are written, loaded into the app config, and
 * the service registry starts the singleton service. The test posts location events through the
 * app's progress notifier and reads what the stub Traccar server received. The stub records
 * positions only for devices it knows. It also checks the interval floor, dropping a second fix
 * inside the interval, and that a refused device makes send return false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.server.TraccarServer;

/** Live tracking: the positions are sent to a Traccar server, at most one per interval. */
@RunWith(RobolectricTestRunner.class)
public class TraccarTrackingServiceTest {

	/**
	 * A GPS fix at altitude 320 m stamped with the current wall-clock time; altitude and speed are
	 * checked on the server side.
	 */
	private static Location fix(double lat, double lon, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(320);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Polls every 20 ms for up to 5 s until n positions arrive, then returns whatever the stub
	 * holds, even if that is fewer than n.
	 */
	private static List<TraccarServer.Position> awaitPositions(TraccarServer server, int n) throws InterruptedException {
		for (int i = 0; i < 250 && server.positions().size() < n; i++) Thread.sleep(20);
		return server.positions();
	}

	@Test
	public void positionsAreSentToTheTraccarServer() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		TraccarServer server = new TraccarServer();
		// Only device 4711 is known to the stub; any other id is refused.
		server.devices.add("4711");
		server.start();
		// Taken before startup so that the same instance's state can be checked after the registry
		// stops it.
		LiveTrackingService traccar = TraccarTrackingService.getInstance();
		try {
			// switched on in the settings: the app's services start it
			PreferenceStore.getPreferences(app.config.preferencesName).edit().putBoolean("traccar_on", true)
					.putString("traccar_url", server.url()).putString("traccar_id", "4711").putString("traccar_delay", "5").commit();
			// The preferences take effect only once they are loaded into app.config, before the
			// registry starts services.
			PreferenceStore.load(app.config);
			app.serviceRegistry.start();
			assertEquals(ServiceState.ServiceStateValue.STARTED, traccar.getState());
			assertEquals(15000L, traccar.interval); // 5 s is raised to the 15 s floor

			app.progressNotifier.post(new LocationEvent(fix(43.3623, -8.4115, 10f), 0, 0, 0));
			List<TraccarServer.Position> sent = awaitPositions(server, 1);
			assertEquals(1, sent.size());
			assertEquals("4711", sent.get(0).deviceId);
			assertEquals(43.3623, sent.get(0).lat, 1e-9);
			assertEquals(-8.4115, sent.get(0).lon, 1e-9);
			// 10 m/s becomes 10 × 3600 / 1852 ≈ 19.44 knots.
			assertEquals(19.44, sent.get(0).speedKnots, 0.01);
			assertEquals(320.0, sent.get(0).altitude, 1e-9);

			// the next fix within the interval is not sent
			app.progressNotifier.post(new LocationEvent(fix(43.3630, -8.4110, 10f), 0, 0, 0));
			// 300 ms is far inside the 15 s interval, so the second fix must not be sent.
			Thread.sleep(300);
			assertEquals(1, server.positions().size());

			// the server refuses a device it does not know
			assertFalse(new TraccarTrackingService.TraccarLocationListener(server.url(), "999", null, null).send(fix(43.0, -8.0, 0)));
			assertTrue(new TraccarTrackingService.TraccarLocationListener(server.url(), "4711", null, null).send(fix(43.0, -8.0, 0)));
		} finally {
			// Stops the service before the stub so that no send is left pending against a closed
			// server; its state then falls back to CREATED.
			app.serviceRegistry.stop(ServiceState.LoggerType.TRACCARTRACKING);
			server.stop();
		}
		assertEquals(ServiceState.ServiceStateValue.CREATED, traccar.getState());
	}
}
