/*
 * The test opens the waypoint creation screen with a position and altitude, names the waypoint and
 * accepts it. The returned id is used to read the stored waypoint back and check its fields. It
 * then opens the waypoint list and looks for the name among the rows of the adapter's cursor. Each
 * wait runs the main looper until background loading has finished.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import unnamed.MapOverlayItem;
import unnamed.TrackRepository;

/** A waypoint made on its screen is stored and shows in the waypoint list. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWptCreationTest {

	/**
	 * Unlike a plain poll, this helper fails the test if the condition still does not hold after
	 * 250 passes of 20 ms (about 5 s).
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void waypointCreatedOnItsScreenIsStoredAndListed() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		// The altitude is passed as a float. It is compared with a tolerance of 1e-3, while the
		// coordinates use 1e-9.
		Intent intent = new Intent(app, ActivityWptCreation.class).putExtra("lat", 42.25).putExtra("lon", -1.5).putExtra("alt", 640f);
		ActivityWptCreation screen = Robolectric.buildActivity(ActivityWptCreation.class, intent).setup().get();
		// The screen fills its waypoint and name field after setup, so the test waits for both
		// before typing.
		await(() -> screen.wpt != null && screen.nameEdit != null);
		screen.nameEdit.setText("Old mill");
		screen.onMenuAction(2); // accept
		await(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		// A default of -1 marks a missing extra, which the next assertion rejects.
		long id = Shadows.shadowOf(screen).getResultIntent().getLongExtra("wpt_id", -1);
		assertTrue(id > -1);

		MapOverlayItem stored = TrackRepository.findTrack(id, false);
		assertNotNull(stored);
		assertEquals("Old mill", stored.getTitle());
		assertEquals(42.25, stored.lat, 1e-9);
		assertEquals(-1.5, stored.lon, 1e-9);
		assertEquals(640, stored.altitude, 1e-3);

		org.robolectric.android.controller.ActivityController<ActivityWaypoints2> listScreen = Robolectric.buildActivity(ActivityWaypoints2.class).setup();
		ActivityWaypoints2 list = listScreen.get();
		// The list loads its cursor in the background. The test waits for a cursor that has at
		// least one row.
		await(() -> list.adapter.getCursor() != null && list.adapter.getItemCount() > 0);
		Cursor c = list.adapter.getCursor();
		int name = c.getColumnIndex("poiname");
		boolean listed = false;
		// Waypoints stored by other tests may be in the list too, so every row is scanned. The |=
		// operator keeps listed true once a match is found.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) listed |= "Old mill".equals(c.getString(name));
		assertTrue(listed);
		// the list holds the tracks database open until it is closed
		listScreen.pause().stop().destroy();
	}
}
