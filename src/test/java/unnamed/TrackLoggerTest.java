/*
 * Records tracks through the TrackLogger and LocationService singletons, with fixes fed from
 * Robolectric's shadow location manager, then reads the stored track back from the database. The
 * first test covers segments, pause and resume; the second covers a paused LoopThread waking while
 * another thread joins it; the third covers the distance, time and accuracy filters read from the
 * preferences. The singletons outlive each test, so each test resets them first and tearDown stops
 * them afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/** Recording a track: start, new segment, pause and stop, with its points, distance and times stored. */
@RunWith(RobolectricTestRunner.class)
public class TrackLoggerTest {

	/**
	 * Base epoch for fix times; stored point and segment times are checked as offsets from it.
	 */
	private static final long T0 = 1_700_000_000_000L;

	@After
	public void tearDown() {
		// Stops recording and the GPS so that the singletons do not carry state into the next
		// test.
		TrackLogger.getInstance().stopLogging(0, null, true);
		LocationService.getInstance().stop();
	}

	/** A fix at lat, lon at minute m, as the GPS gives it; the GPS is asked for one a second. */
	private static void fix(ShadowLocationManager gps, double lat, int m) {
		fix(gps, lat, m * 60_000L, 5);
	}

	/**
	 * Longitude and altitude stay fixed, so only latitude moves the track. After simulating the
	 * fix the main looper is advanced 2 s so that delivery and any posted handling finish before
	 * the next call.
	 */
	private static void fix(ShadowLocationManager gps, double lat, long ms, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-4.0);
		l.setAltitude(500);
		l.setAccuracy(accuracy);
		l.setTime(T0 + ms);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(l);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void recordsSegmentsWithPauseAndStoresThem() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager gps = Shadows.shadowOf(lm);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TrackLogger logger = TrackLogger.getInstance();
		// Any recording left from an earlier test is ended so that this one starts on a new empty
		// track.
		logger.stopLogging(0, null, true); // whatever was recording before: a new empty track
		LocationService.getInstance().stop(); // the GPS as an earlier test left it

		// startRecording returns 0 on success here, and app.config.enlarged stays true while
		// recording.
		assertEquals(0, logger.startRecording(false, 0));
		assertTrue(app.config.enlarged);
		fix(gps, 40.000, 0);
		fix(gps, 40.001, 1);
		logger.newSegment();
		fix(gps, 40.002, 2);
		fix(gps, 40.003, 3);
		// A stopLogging with 1 pauses; enlarged turns false.
		logger.stopLogging(1, null, false); // pause
		assertFalse(app.config.enlarged);
		fix(gps, 40.100, 4); // not recorded while paused
		// Resuming opens a new segment, so the stored track has three segments and the paused fix
		// at minute 4 is missing.
		assertEquals(0, logger.startRecording(false, 0)); // goes on in a new segment
		fix(gps, 40.004, 5);
		fix(gps, 40.005, 6);
		logger.stopLogging(0, null, false);
		assertFalse(logger.recording);

		Track stored = TrackDbHelper.loadTrack(logger.getCurrentTrack().trackId, true, false, false);
		assertNotNull(stored);
		List<PolylineShape> segments = stored.getSegments();
		assertEquals(3, segments.size());
		double[][] lats = {{40.000, 40.001}, {40.002, 40.003}, {40.004, 40.005}};
		int[][] minutes = {{0, 1}, {2, 3}, {5, 6}};
		for (int s = 0; s < 3; s++) {
			PolylineShape seg = segments.get(s);
			// Two points 0.001° of latitude apart are about 111.2 m, one minute apart, so each
			// segment has that length and a duration of 60 000 ms.
			assertEquals(111.2, seg.length, 0.5); // its distance
			assertEquals(T0 + minutes[s][0] * 60_000L, seg.startTime);
			assertEquals(60_000L, seg.duration); // its duration
			List pts = seg.copyPoints();
			assertEquals(2, pts.size());
			for (int i = 0; i < 2; i++) {
				TrackPoint p = (TrackPoint) pts.get(i);
				assertEquals(lats[s][i], p.lat, 1e-7);
				assertEquals(T0 + minutes[s][i] * 60_000L, p.time);
			}
		}
	}

	@Test
	public void unpauseWakesTheWorkerWhileAnotherThreadWaitsOnIt() throws Exception {
		java.util.concurrent.CountDownLatch worked = new java.util.concurrent.CountDownLatch(1);
		LoopThread worker = new LoopThread() {
			public void doWork() { worked.countDown(); finish(); }
			public String getThreadName() { return "worker"; }
			public int getThreadPriority() { return Thread.NORM_PRIORITY; }
			public boolean hasWork() { return true; }
		};
		// Paused before start, so the worker waits as soon as it runs.
		worker.pause();
		worker.start();
		// join waits on the worker thread's own monitor, so the worker and the joiner end up
		// waiting on the same object.
		Thread joiner = new Thread(() -> {
			try { worker.join(); } catch (InterruptedException e) { }
		});
		try {
			while (worker.getState() != Thread.State.WAITING) Thread.sleep(10);
			joiner.start();
			while (joiner.getState() != Thread.State.WAITING) Thread.sleep(10);
			// After the interrupt the worker waits again, now behind the joiner; the test then
			// checks that unpause still gets the worker to run doWork within 2 s.
			worker.interrupt(); // the paused worker wakes and waits again, now after the joiner
			Thread.sleep(200);
			worker.unpause();
			assertTrue(worked.await(2, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			// Ends the worker even if the latch timed out; the join of the joiner is capped at 2
			// s.
			worker.finish();
			joiner.join(2000);
		}
	}

	@Test
	public void keepsTheFixesTheSettingsAskFor() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager gps = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the settings as the settings screens store them: 50 m or 30 s apart, 20 m accuracy
		PreferenceStore.getPreferences(app.config.placeholder).edit().putString("gps_dist", "50")
				.putString("gps_time", "30").putString("gps_precision", "20").commit();
		TrackLogger logger = TrackLogger.getInstance();
		logger.stopLogging(0, null, true);
		LocationService.getInstance().stop();
		assertEquals(0, logger.startRecording(false, 0));

		fix(gps, 40.0, 0, 5); // kept: the first
		// Distance is measured from the last kept point. The fix at 40.0005 is 0.0005° (≈ 56 m)
		// from 40.0 and is kept, though only about 33 m from the dropped 40.0002.
		fix(gps, 40.0002, 10_000, 5); // 22 m after 10 s: dropped
		fix(gps, 40.0005, 20_000, 5); // 56 m: kept
		// 35 s after the last kept fix at 20 s passes the 30 s rule, even though the fix moved
		// only about 11 m.
		fix(gps, 40.0006, 55_000, 5); // 11 m but 35 s later: kept
		fix(gps, 40.0020, 60_000, 40); // 40 m accuracy: dropped
		// The kept fixes are 40.0, 40.0005 and 40.0006, so point 1 is 40.0005 and point 2 carries
		// time T0 + 55 000.
		List pts = logger.getCurrentTrack().getCurrentSegment().copyPoints();
		assertEquals(3, pts.size());
		assertEquals(40.0005, ((TrackPoint) pts.get(1)).lat, 1e-7);
		assertEquals(T0 + 55_000, ((TrackPoint) pts.get(2)).time);
	}
}
