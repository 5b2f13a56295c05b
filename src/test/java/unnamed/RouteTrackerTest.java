package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Following a route: distance to go, off-route alarm and waypoint alarms from the GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		RouteTracker tracker = RouteTracker.getInstance();
		tracker.resetTracking();
		tracker.clearRoutes();
		LocationService.getInstance().stop();
	}

	/** A path north along 3.5 W from 42.500 to 42.510 (about 1112 m), a spring half way. */
	private static String gpx() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
				+ "<wpt lat=\"42.505\" lon=\"-3.5\"><ele>950</ele><name>Spring</name></wpt>\n"
				+ "<trk><name>North path</name><trkseg>\n");
		for (int i = 0; i <= 10; i++) {
			b.append(String.format(java.util.Locale.US, "<trkpt lat=\"%.3f\" lon=\"-3.5\"><ele>%d</ele></trkpt>\n", 42.5 + i * 0.001, 900 + 10 * i));
		}
		return b.append("</trkseg></trk></gpx>\n").toString();
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(950);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void followsAnImportedRouteFromTheGpsFixes() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RouteTracker tracker = RouteTracker.getInstance();
		tracker.resetTracking();
		tracker.clearRoutes();

		// the route file imported as the program imports files, then followed
		File file = new File(folder.getRoot(), "north.gpx");
		Files.write(file.toPath(), gpx().getBytes(StandardCharsets.UTF_8));
		List<Track> routes = TrackImporter.loadFromFilePath(file.getPath(), null);
		assertEquals(1, routes.size());
		tracker.addRoutes(routes);
		assertSame(routes.get(0), tracker.getCurrentRoute());
		tracker.startTracking();
		assertTrue(tracker.tracking);
		LocationService.getInstance().stop(); // left on by an earlier test, on its own location manager
		assertTrue(LocationService.getInstance().start()); // the GPS switched on

		ShadowToneGenerator.reset();
		Shadows.shadowOf(lm).simulateLocation(fix(42.5, -3.5));
		ShadowLooper.idleMainLooper();
		assertEquals(1112, tracker.getDistance(), 3); // all the way still to go
		assertEquals(0, tracker.percentComplete, 0.5);

		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Shadows.shadowOf(lm).simulateLocation(fix(42.505, -3.5)); // at the spring
		ShadowLooper.idleMainLooper();
		assertEquals(556, tracker.getDistance(), 3);
		assertEquals(50, tracker.percentComplete, 0.5);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Spring"));
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Shadows.shadowOf(lm).simulateLocation(fix(42.507, -3.495)); // 409 m east of the path
		ShadowLooper.idleMainLooper();
		assertEquals(409, tracker.altitudeGain, 3); // the cross-track distance shown (XTE)
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size()); // off-route alarm
	}

	private static MapOverlayItem wpt(Track route, String name, double lat, double lon) {
		return new MapOverlayItem(route, 0, 0, lon, lat, 900f, new Date(), 1, name, "");
	}

	@Test
	public void offRouteThresholdAndWaypointsReached() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		// the settings as the settings screens store them
		PreferenceStore.getPreferences(app.config.placeholder).edit()
				.putString("gps_dist_ruta", "100").putString("gps_dist_wpt", "30").commit();

		// off-route: the alarm only beyond the set distance, then at most every 10 s
		Track route = new Track();
		for (int i = 0; i <= 10; i++) route.getCurrentSegment().addPoint(new TrackPoint(-3.5, 42.5 + i * 0.001, 900, 0), false);
		RouteNavigator nav = (RouteNavigator) NavigatorFactory.forRoute(route);
		assertEquals(100, nav.offRouteMeters);
		nav.onAcquire();
		ShadowToneGenerator.reset();
		nav.onFix(42.505, -3.499, 1, 1); // 82 m off
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
		nav.onFix(42.505, -3.498, 1, 1); // 164 m off
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		nav.onFix(42.505, -3.497, 1, 1); // still off, within 10 s
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		// waypoint by waypoint on a route of waypoints only: a reached waypoint sounds once and the
		// next becomes the target
		Track wpts = new Track();
		List<MapOverlayItem> items = new ArrayList<>();
		items.add(wpt(wpts, "Hut", 42.6, -3.6));
		items.add(wpt(wpts, "Col", 42.61, -3.6));
		wpts.setMarkers(items);
		RouteNavigator toWpts = (RouteNavigator) NavigatorFactory.forWaypoints(wpts);
		toWpts.enableAlarm();
		toWpts.start(wpts, items.get(0));
		toWpts.onFix(42.5995, -3.6, 1, 1); // 56 m before the hut
		assertSame(items.get(0), toWpts.target);
		int toasts = ShadowToast.shownToastCount();
		toWpts.onFix(42.5999, -3.6, 1, 1); // 11 m: reached
		ShadowLooper.idleMainLooper();
		assertSame(items.get(1), toWpts.target);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hut"));
		toWpts.onFix(42.61, -3.6, 1, 1); // at the col, the last one: it stays the target, one alarm
		toWpts.onFix(42.61, -3.6, 1, 1);
		ShadowLooper.idleMainLooper();
		assertSame(items.get(1), toWpts.target);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		toWpts.stop();
	}
	@Test
	public void clearingRoutesWhileFollowingOneKeepsItsWaypoints() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		RouteTracker tracker = RouteTracker.getInstance();
		tracker.resetTracking();
		tracker.clearRoutes();
		Track route = new Track();
		for (int i = 0; i <= 10; i++) route.getCurrentSegment().addPoint(new TrackPoint(-3.5, 42.5 + i * 0.001, 900, 0), false);
		MapOverlayItem spring = wpt(route, "Spring", 42.505, -3.5);
		route.addMarker(spring, false, true);
		List<Track> routes = new ArrayList<>();
		routes.add(route);
		tracker.addRoutes(routes);
		tracker.startTracking();
		assertTrue(tracker.getWaypoints().contains(spring));

		tracker.clearRoutes(); // the followed route stays, and so do its waypoints
		assertSame(route, tracker.getCurrentRoute());
		assertTrue(tracker.getWaypoints().contains(spring));
	}
}
