package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.MockLocationProvider;
import unnamed.TrackLogger;

/** The mock GPS replays a track as the device's positions and stops on its intent. */
@RunWith(RobolectricTestRunner.class)
public class MockGpsServiceTest {

	@Test
	public void replaysATrackAsLocationsUntilStopped() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		// a recorded track, stored in the tracks database
		TrackLogger logger = TrackLogger.getInstance();
		logger.clearTrack();
		long t0 = 1_600_000_000_000L;
		logger.addFix(-8.0, 43.0, 100, t0);
		logger.addFix(-8.0, 43.001, 110, t0 + 10_000);
		logger.addFix(-8.0, 43.002, 120, t0 + 20_000);
		logger.save();
		long trackId = logger.getCurrentTrack().trackId;
		logger.clearTrack();

		// the positions the service hands to the system as the mock GPS provider
		List<double[]> sent = new ArrayList<>();
		ServiceController<MockGpsService> service = null;
		try {
			// as the stats panel starts it
			logger.startMockTrack(trackId, null);
			assertTrue(app.config.compact); // the mock GPS is on
			Intent start = null;
			for (Intent i = Shadows.shadowOf(app).getNextStartedService(); i != null; i = Shadows.shadowOf(app).getNextStartedService()) start = i;
			service = Robolectric.buildService(MockGpsService.class, start).create();
			service.get().locationProvider = new MockLocationProvider() {
				@Override
				public void setLocation(double latitude, double longitude, double altitude, long time, float speed, float bearing, float accuracy) {
					sent.add(new double[]{latitude, longitude, speed, bearing});
					super.setLocation(latitude, longitude, altitude, time, speed, bearing, accuracy);
				}
			};
			service.startCommand(0, 1);
			// the track is read on the app's executor, then the first point is reported at once
			for (int i = 0; i < 250 && sent.isEmpty(); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(1, sent.size()); // the next one 10 s later
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals(2, sent.size());
			assertEquals(43.0, sent.get(0)[0], 1e-9);
			assertEquals(43.001, sent.get(1)[0], 1e-9);
			assertEquals(-8.0, sent.get(1)[1], 1e-9);
			// 111 m in 10 s, heading north
			assertEquals(11.1, sent.get(0)[2], 0.1);
			assertEquals(0.0, sent.get(0)[3], 0.5);

			// the notification's stop action
			app.sendBroadcast(new Intent(TaskIntentReceiver.stopMockAction).setClass(app, TaskIntentReceiver.class));
			ShadowLooper.idleMainLooper();
			Intent stopped = null;
			for (Intent i = Shadows.shadowOf(app).getNextStoppedService(); i != null; i = Shadows.shadowOf(app).getNextStoppedService()) stopped = i;
			assertEquals(MockGpsService.class.getName(), stopped.getComponent().getClassName());
			service.destroy();
			service = null;
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(2, sent.size());
		} finally {
			if (service != null) service.destroy();
		}
	}
}
