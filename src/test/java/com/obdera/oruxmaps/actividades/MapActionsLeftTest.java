package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppConfig;
import unnamed.AppPreferencesLoader;
import unnamed.DistanceFormatter;
import unnamed.GeoUtils;
import unnamed.PreferenceStore;
import unnamed.RegularPolygonTool;
import unnamed.RouteTracker;
import unnamed.TrackOverlay;
import unnamed.TrackPoint;

/** The main screen's measuring, terrain layers, voice messages and route hiding. */
@RunWith(RobolectricTestRunner.class)
public class MapActionsLeftTest {

	private ActivityController<ActivityMap2> screen;

	private ActivityMap2 startScreen() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	@After
	public void closeScreen() {
		if (screen != null) screen.pause().stop().destroy();
	}

	@Test
	public void measuringShowsTheLengthOfTheLineDrawn() {
		ActivityMap2 activity = startScreen();
		activity.onNavAction(R.id.button_measurement);
		View mapView = activity.findViewById(R.id.mapaview);
		for (int[] p : new int[][]{{100, 300}, {400, 300}}) {
			long t = SystemClock.uptimeMillis();
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		}
		java.util.List<?> pts = ((TrackOverlay) ((RegularPolygonTool) activity.activeTool).item).getTrack().getSegments().get(0).getPoints();
		TrackPoint a = (TrackPoint) pts.get(0), b = (TrackPoint) pts.get(1);
		String length = DistanceFormatter.formatDistance(GeoUtils.distance(a.lat, a.lon, b.lat, b.lon));
		TextView shown = ((ViewGroup) activity.findViewById(R.id.bs)).findViewById(R.id.coordinates);
		assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("\n" + length));
		activity.findViewById(R.id.Bt_cancel).performClick();

		// freehand: the length of the line dragged
		activity.onNavAction(R.id.button_routeMeasure2);
		long t = SystemClock.uptimeMillis();
		int[] xs = {100, 200, 300, 400};
		for (int i = 0; i < xs.length; i++)
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 300, 0));
		unnamed.Track drawn = ((TrackOverlay) ((RegularPolygonTool) activity.activeTool).item).getTrack();
		unnamed.TrackStorage.refresh(drawn);
		shown = ((ViewGroup) activity.findViewById(R.id.bs)).findViewById(R.id.coordinates);
		assertTrue(drawn.elevationGain > 0);
		assertEquals(DistanceFormatter.formatDistance(drawn.elevationGain), shown.getText().toString());
	}

	@Test
	public void terrainLayersSwitchOnShowTheirIconAndAreReadBackFromTheSettings() {
		ActivityMap2 activity = startScreen();
		AppConfig config = Aplicacion.instance.config;
		ViewGroup icons = activity.findViewById(R.id.status_icons);
		activity.updateStatusIcons();
		int before = icons.getChildCount();
		for (int id : new int[]{R.id.nav_add_slopes, R.id.nav_add_relief, R.id.nav_add_aspect}) activity.onNavAction(id);
		activity.updateStatusIcons();
		assertEquals(before + 3, icons.getChildCount());
		SharedPreferences prefs = PreferenceStore.of(config.placeholder);
		config.showSlopeLayer = false;
		new AppPreferencesLoader().loadMapPreferences(prefs);
		assertTrue(config.showSlopeLayer && config.showReliefLayer && config.showAspectLayer);
		activity.onNavAction(R.id.nav_add_slopes);
		assertFalse(prefs.getBoolean("slopes_over", true));
	}

	@Test
	public void voiceMessagesAndRouteHidingSwitch() {
		ActivityMap2 activity = startScreen();
		boolean voice = Aplicacion.instance.config.transparent;
		activity.onNavAction(R.id.tts_on);
		assertEquals(!voice, PreferenceStore.of(Aplicacion.instance.config.placeholder).getBoolean("enable_tts", voice));
		assertEquals(!voice, Aplicacion.instance.config.transparent);
		activity.onNavAction(R.id.button_hide_route);
		assertFalse(RouteTracker.getInstance().overlay.drawing);
		activity.onNavAction(R.id.button_hide_route);
		assertTrue(RouteTracker.getInstance().overlay.drawing);
	}
}
