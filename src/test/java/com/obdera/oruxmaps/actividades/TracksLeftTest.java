package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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

import unnamed.PreferenceStore;
import unnamed.ServiceUrls;

/** Track and route entries of the main screen not covered by TrackScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class TracksLeftTest {

	@Test
	public void waymarkedTrailsOpenAroundTheMapCentreOnTheAddressSet() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "waymarked", "http://127.0.0.1:9/").commit();
		ActivityController<ActivityMap2> screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		ActivityMap2 map = screen.get();
		map.getMapController().moveTo(42.5, -3.5);
		android.location.Location c = map.mapCenter();
		while (Shadows.shadowOf(map).getNextStartedActivity() != null) ;
		map.onNavAction(R.id.nav_waymarked);
		Intent web = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:9/#?map=13/" + c.getLatitude() + "/" + c.getLongitude(), web.getStringExtra("url"));
		assertEquals(42.5, c.getLatitude(), 1e-3);
		screen.pause().stop().destroy();
	}
}
