/*
 * A local NTRIP caster is started with one user and three streams, and the app's NTRIP preferences
 * are pointed at it. LocationService's last location is replaced by a point near CORUNA. The test
 * checks that the source-table screen lists the streams in caster order, re-sorts them by distance
 * from the menu, and returns the chosen mountpoint. The screen is then reopened with a wrong
 * password, and it must report the refusal and close. The previous location is restored and the
 * caster is stopped in finally, even when an assertion fails.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.server.NtripCaster;
import unnamed.LocationService;
import unnamed.PreferenceStore;

/** The NTRIP caster's source table: listed, sorted by distance, a mountpoint picked. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNtripSourceTableTest {

	/**
	 * The helper polls up to 500 times at 20 ms (about 10 s), idling the main looper each time. It
	 * returns quietly on timeout, so callers assert afterwards.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/**
	 * The server, port, user and password are committed synchronously to the preferences named by
	 * config.prefsName before the screen is built, so setup() reads them.
	 */
	private static ActivityController<ActivityNtripSourceTable> open(NtripCaster caster, String password) {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		PreferenceStore.getPreferences(app.config.prefsName).edit().putString("ntrip_server", "127.0.0.1")
				.putString("ntrip_port", String.valueOf(caster.port())).putString("ntrip_user", "ana")
				.putString("ntrip_pass", password).commit();
		return Robolectric.buildActivity(ActivityNtripSourceTable.class).setup();
	}

	@Test
	public void sourceTableIsListedSortedAndAMountpointPicked() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		NtripCaster caster = new NtripCaster();
		caster.users.put("ana", "pw");
		// The caster's order is MADRID, CORUNA, LUGO. The screen first keeps that order, which is
		// why index 1 is CORUNA and index 0 (MADRID) is the entry with a fee.
		caster.streams.add(new NtripCaster.Stream("MADRID", "RTCM 3.2", "ESP", 40.42, -3.70, false, true));
		caster.streams.add(new NtripCaster.Stream("CORUNA", "RTCM 3.2", "ESP", 43.36, -8.41, true, false));
		caster.streams.add(new NtripCaster.Stream("LUGO", "RTCM 3.1", "ESP", 43.01, -7.56, false, false));
		caster.start();
		// This point is 0.01° of latitude (about 1.11 km) and 0.01° of longitude (about 0.81 km at
		// 43° N) from CORUNA, which comes to about 1.37 km.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.37);
		here.setLongitude(-8.40);
		// The singleton's location is saved here so that finally can put it back for other tests.
		Location before = LocationService.getInstance().lastLocation;
		LocationService.getInstance().lastLocation = here;
		ActivityController<ActivityNtripSourceTable> c = null;
		try {
			c = open(caster, "pw");
			ActivityNtripSourceTable screen = c.get();
			await(() -> screen.entries.size() == 3);
			assertEquals(3, screen.entries.size());
			ActivityNtripSourceTable.MountEntry coruna = screen.entries.get(1);
			assertEquals("CORUNA", coruna.mountpoint);
			assertEquals("RTCM 3.2", coruna.format);
			assertTrue(coruna.requiresGga);
			assertFalse(coruna.fee);
			assertTrue(screen.entries.get(0).fee);
			// The tolerance of 1000 m accepts anything from 100 to 2100 m, and the roughly 1.37 km
			// traced above falls inside it.
			assertEquals(1100, coruna.distance, 1000); // about 1.1 km away

			// Sorting by distance gives CORUNA at about 1.4 km first, then LUGO at tens of
			// kilometres, then MADRID at hundreds.
			Shadows.shadowOf(screen).clickMenuItem(R.id.bt_dist);
			await(() -> screen.entries.get(0).mountpoint.equals("CORUNA") && screen.entries.get(1).mountpoint.equals("LUGO"));
			assertEquals("CORUNA", screen.entries.get(0).mountpoint);
			assertEquals("LUGO", screen.entries.get(1).mountpoint);
			assertEquals("MADRID", screen.entries.get(2).mountpoint);

			// Choosing row 0 after the sort returns CORUNA, along with the GGA flag of its stream.
			screen.onEntrySelected(0, null, 0);
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
			Intent picked = Shadows.shadowOf(screen).getResultIntent();
			assertEquals("CORUNA", picked.getStringExtra("ntrip_mount"));
			assertTrue(picked.getBooleanExtra("req_gga", false));
			// The first screen is destroyed here. c is then reassigned, so finally destroys
			// whichever screen is current.
			c.destroy();

			// a wrong password: the caster refuses and the screen says so and closes
			c = open(caster, "nope");
			// The caster only knows the password "pw", so it refuses "nope".
			ActivityNtripSourceTable refused = c.get();
			await(refused::isFinishing);
			assertTrue(refused.isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(refused.getString(R.string.ntrip_unauth)));
			assertTrue(refused.entries.isEmpty());
		} finally {
			if (c != null) c.destroy();
			LocationService.getInstance().lastLocation = before;
			caster.stop();
		}
	}
}
