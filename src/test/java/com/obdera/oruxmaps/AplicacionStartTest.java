/*
 * Robolectric tests of application start-up and the main screen. The first test checks that
 * creating the application registers the static instance and the notification channels. It then
 * waits for start-up to finish and for main-looper work to run before opening ActivityMap2. The
 * second test shows that the main executor queues work on the main looper rather than running it
 * at once.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The program's start: the application does its start-up work and the main screen comes up. */
@RunWith(RobolectricTestRunner.class)
public class AplicacionStartTest {

	@Test
	public void applicationStartsAndMainScreenShowsItsLayout() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		// The test runner creates the application, and that alone has set Aplicacion.instance.
		assertSame(app, Aplicacion.instance);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channels are checked before waitForStartup, so they exist as soon as the application
		// is created.
		assertNotNull(nm.getNotificationChannel("channel_02"));
		assertNotNull(nm.getNotificationChannel("gen_chan"));

		app.waitForStartup();
		// Work posted to the main looper during start-up runs here, before isStarted is read.
		ShadowLooper.idleMainLooper();
		assertTrue(app.isStarted());
		// the preferences were loaded: the theme was resolved from them
		assertTrue(app.config.actionBarTheme != 0);

		// setup() takes the activity through create, start and resume; the idle afterwards runs
		// what those steps posted.
		ActivityController<ActivityMap2> controller = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		ActivityMap2 activity = controller.get();
		assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
		assertNotNull(activity.findViewById(R.id.mapaview));
		assertNotNull(activity.getMapController());
	}

	@Test
	public void applicationMainExecutorRunsOnTheMainThread() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		boolean[] ranOnMain = new boolean[1];
		ContextCompat.getMainExecutor(app).execute(() -> ranOnMain[0] = Looper.myLooper() == Looper.getMainLooper());
		// execute() only queues the task, so the flag stays false until the main looper is idled.
		assertFalse(ranOnMain[0]);
		ShadowLooper.idleMainLooper();
		assertTrue(ranOnMain[0]);
	}
}
