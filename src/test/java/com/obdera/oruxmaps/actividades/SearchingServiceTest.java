/*
 * Checks the search-and-rescue foreground service: on create it posts an ongoing notification with
 * a single action, the session controller binds to it, and firing that action ends the session,
 * unbinds the controller's connection and, once the service is destroyed, leaves the foreground.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import unnamed.SarController;
import unnamed.ServiceState;

/** The search session's foreground service: its notification, and its stop action ending the session. */
@RunWith(RobolectricTestRunner.class)
public class SearchingServiceTest {

	@Test
	public void runsInForegroundAndItsStopActionReleasesIt() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		Intent bind = new Intent(app, SearchingService.class);
		ServiceController<SearchingService> controller = Robolectric.buildService(SearchingService.class, bind).create();
		SearchingService service = controller.get();
		ShadowService shadow = Shadows.shadowOf(service);
		// The id and notification come from the service's own startForeground call in create,
		// before anything binds to it.
		assertEquals(449, shadow.getLastForegroundNotificationId());
		Notification n = shadow.getLastForegroundNotification();
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(1, n.actions.length);

		// the controller of the running search is bound to it
		SarController sar = SarController.getInstance();
		// Marks a search as active so the controller treats the connection as belonging to a
		// running session.
		sar.app.config.sarActive = true;
		// Delivers the service's binder by hand, as the system would after bindService.
		sar.serviceConnection.onServiceConnected(new ComponentName(app, SearchingService.class), service.onBind(bind));
		assertSame(service, sar.searchingService);

		// the notification's stop action ends the search and releases the service
		app.serviceRegistry.setLogger(ServiceState.LoggerType.SAR);
		// The action's PendingIntent wraps a broadcast to TaskIntentReceiver; its saved intent is
		// delivered directly here.
		Intent stop = Shadows.shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertEquals(TaskIntentReceiver.stopSarAction, stop.getAction());
		new TaskIntentReceiver().onReceive(app, stop);
		ShadowLooper.idleMainLooper();
		assertTrue(Shadows.shadowOf(app).getUnboundServiceConnections().contains(sar.serviceConnection));
		assertFalse(sar.app.config.sarActive);
		controller.destroy();
		// Leaving the foreground happens when the service is destroyed, after the controller
		// unbound.
		assertTrue(shadow.isForegroundStopped());
	}
}
