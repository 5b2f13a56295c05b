/*
 * Sends each action as an ordered broadcast from the application and checks what it leaves behind.
 * The checks look at the shared singletons (TrackLogger, SarController, the service registry) and
 * at the activities and services the shadow application records as started or stopped. The effects
 * map keeps insertion order, and later checks rely on state from earlier actions: the waypoint
 * lands on the second recorded fix, and the continue action reopens the track the stop closed.
 * tearDown stops logging and location so the next test starts idle.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.LocationService;
import unnamed.MapOverlayItem;
import unnamed.SarController;
import unnamed.ServiceState;
import unnamed.TrackLogger;

/** Each action other apps may send to TaskIntentReceiver does what it names. */
@RunWith(RobolectricTestRunner.class)
public class TaskIntentReceiverTest {

	/**
	 * Result extras of the last broadcast; send resets it to null first, so a check never reads a
	 * bundle from an earlier action.
	 */
	private final Bundle[] result = new Bundle[1];

	@After
	public void tearDown() {
		// The singletons outlive the test, so a recording or GPS listener left running here would
		// leak into the next test.
		TrackLogger.getInstance().stopLogging(0, null, true);
		LocationService.getInstance().stop();
	}

	private void send(Aplicacion app, String action) {
		result[0] = null;
		// Every action carries "mockid" 7; only the mock start check reads it back, as the started
		// service's "trackid".
		Intent intent = new Intent(action).putExtra("mockid", 7L);
		// The final receiver runs after every other receiver of the ordered broadcast, so
		// getResultExtras(false) sees any extras they set, and is null when none did.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				result[0] = getResultExtras(false);
			}
		}, null, 0, null, null);
		// Delivery is posted to the main looper; without idling, the effect check would run before
		// any receiver did.
		ShadowLooper.idleMainLooper();
	}

	/** The last of the intents recorded so far. */
	private static Intent last(java.util.function.Supplier<Intent> next) {
		// The shadow getNext* methods remove each intent they return, so this drains the whole
		// record and returns null if nothing was recorded.
		Intent last = null;
		for (Intent i = next.get(); i != null; i = next.get()) last = i;
		return last;
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(500);
		l.setAccuracy(5);
		// Current wall time and elapsed-realtime make the fix look fresh to any code that checks a
		// location's age.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void eachActionDoesWhatItNames() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		// Configuration is only set up once start-up is over, so this comes before any config
		// field is touched.
		app.waitForStartup();
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider, simulateLocation delivers nothing to listeners.
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.config.antEnabled = true; // ANT+ set up
		app.config.rtl = true; // a Bluetooth heart-rate monitor set up
		app.config.groupName = "/maps/here";
		TrackLogger logger = TrackLogger.getInstance();
		// Makes sure the first action starts a recording rather than finding one already open.
		logger.stopLogging(0, null, true);
		// Each action string is the package name, a dot, then the map key.
		String p = app.getPackageName() + ".";

		// Insertion order is the order actions are sent, and each check depends on the actions
		// before it.
		Map<String, Runnable> effects = new LinkedHashMap<>();
		effects.put("INTENT_START_RECORD_NEWTRACK", () -> {
			assertTrue(logger.recording);
			assertTrue(app.config.enlarged);
			Shadows.shadowOf(lm).simulateLocation(fix(40.0, -4.0));
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the GPS is asked for a fix a second
			Shadows.shadowOf(lm).simulateLocation(fix(40.001, -4.0));
			ShadowLooper.idleMainLooper();
			// One point for each of the two simulated fixes.
			assertEquals(2, logger.getCurrentTrack().getCurrentSegment().size());
		});
		effects.put("INTENT_NEW_WAYPOINT", () -> {
			// The waypoint lies at the last fix, 40.001, -4.0, not at the first.
			MapOverlayItem wpt = logger.getCurrentTrack().getMarkers().get(0);
			assertEquals(40.001, wpt.lat, 1e-9);
			assertEquals(-4.0, wpt.lon, 1e-9);
		});
		effects.put("INTENT_START_RECORD_NEWSEGMENT", () -> {
			assertEquals(2, logger.getCurrentTrack().getSegments().size());
			// The new segment is current and still empty.
			assertEquals(0, logger.getCurrentTrack().getCurrentSegment().size());
		});
		effects.put("INTENT_STOP_RECORD", () -> {
			assertFalse(logger.recording);
			assertFalse(app.config.enlarged);
		});
		effects.put("INTENT_START_RECORD_CONTINUE", () -> {
			assertTrue(logger.recording);
			// The first segment still holds both fixes from before the stop, so continuing reuses
			// that track instead of starting a new one.
			assertEquals("the stopped track goes on", 2, logger.getCurrentTrack().getSegments().get(0).size());
		});
		effects.put("INTENT_START_ANT_HR_MONITOR",
				() -> assertNotNull(app.serviceRegistry.getServices().get(ServiceState.LoggerType.ANTLOGGER.ordinal())));
		effects.put("INTENT_STOP_ANT",
				() -> assertNull(app.serviceRegistry.getServices().get(ServiceState.LoggerType.ANTLOGGER.ordinal())));
		effects.put("INTENT_START_BT_HR_MONITOR", () -> {
			Intent started = last(shadowApp::getNextStartedActivity);
			assertEquals(ActivityBluetoothSmartSearchDialog.class.getName(), started.getComponent().getClassName());
		});
		// Read from the ordered broadcast's result extras, and equal to the groupName set above.
		effects.put("INTENT_MAP_FOLDER", () -> assertEquals("/maps/here", result[0].getString("mapsfolder")));
		effects.put("INTENT_START_MOCK", () -> {
			Intent started = last(shadowApp::getNextStartedService);
			assertEquals(MockGpsService.class.getName(), started.getComponent().getClassName());
			// 7 is the "mockid" extra that send puts on every intent.
			assertEquals(7L, started.getLongExtra("trackid", -1));
		});
		effects.put("INTENT_STOP_MOCK", () -> {
			Intent stopped = last(shadowApp::getNextStoppedService);
			assertEquals(MockGpsService.class.getName(), stopped.getComponent().getClassName());
		});
		effects.put("INTENT_STOP_SAR",
				() -> assertEquals(ServiceState.ServiceStateValue.CREATED, SarController.getInstance().getState()));

		for (Map.Entry<String, Runnable> e : effects.entrySet()) {
			// SAR must be running before its stop is sent; otherwise the CREATED check would pass
			// without the stop doing anything.
			if (e.getKey().equals("INTENT_STOP_SAR")) {
				app.serviceRegistry.start(ServiceState.LoggerType.SAR);
				assertEquals(ServiceState.ServiceStateValue.STARTED, SarController.getInstance().getState());
			}
			send(app, p + e.getKey());
			e.getValue().run();
		}
	}
}
