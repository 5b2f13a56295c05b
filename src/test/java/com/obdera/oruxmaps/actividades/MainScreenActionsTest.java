/*
 * The tests drive the main map screen's drawer, button bars and actions, and check their effects.
 * These include drawer folding and check boxes, the button-bar editor, screen lock, rotation,
 * automatic night mode, measuring tools, grid and terrain layers, overlays, route waypoints, and
 * online maps from a local tile server. The screen controller is kept in a field, and each test's
 * screen is torn down in @After together with the RouteTracker routes. squareRoute imports a small
 * GPX square and activates it, and several tests build on it. Settings and config flags changed by
 * a test are reset in finally blocks so they do not leak into other tests.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmapsbeta.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.TileServer;
import unnamed.AlertDialog2;
import unnamed.AlertDialogBuilder;
import unnamed.AppConfig;
import unnamed.AppPreferencesLoader;
import unnamed.DistanceFormatter;
import unnamed.GeoUtils;
import unnamed.OverlayLayerManager;
import unnamed.OverlayTweakDialog;
import unnamed.PreferenceStore;
import unnamed.RegularPolygonTool;
import unnamed.RouteListFragment;
import unnamed.RouteOverlay;
import unnamed.RouteTracker;
import unnamed.SkyViewFragment;
import unnamed.TileUrlFactory;
import unnamed.Track;
import unnamed.TrackChartFragment;
import unnamed.TrackImporter;
import unnamed.TrackOverlay;
import unnamed.TrackPoint;
import unnamed.TrackStorage;
import unnamed.Waypoint;
import unnamed.WaypointPathOverlay;

/** The main screen's drawer, its bars of buttons and the actions of both. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {

	private ActivityController<ActivityMap2> screen;

	private ActivityMap2 startScreen() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	@After
	public void closeScreen() {
		// Routes are cleared first because squareRoute activates a route on the RouteTracker
		// singleton, which would otherwise carry over into the next test.
		RouteTracker.getInstance().clearRoutes();
		if (screen != null) screen.pause().stop().destroy();
	}

	/**
	 * This returns the drawer row of an entry id, or -1 when the entry is not listed (for example,
	 * inside a folded group).
	 */
	private static int row(ActivityMap2 activity, int id) {
		return activity.drawerIds.indexOf(id);
	}

	/**
	 * The texts are collected in the order they were drawn. A reused canvas still holds the texts
	 * from earlier draws.
	 */
	private static List<String> texts(Canvas canvas) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) texts.add(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text);
		return texts;
	}

	/** The check box of the drawer row of the entry with this id. */
	private static CheckBox checkBox(ActivityMap2 activity, int id) {
		ListView list = activity.findViewById(R.id.nav_list);
		// A new row view is inflated with no view to recycle, so it shows the drawer's state at
		// the time of the call. The drawer has to be refilled after a toggle before the check box
		// reflects it.
		return list.getAdapter().getView(row(activity, id), null, list).findViewById(R.id.drawer_check);
	}

	private static Intent started(ActivityMap2 activity) {
		// Each call removes the next started intent, so two calls in a row return two different
		// starts.
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void drawerGroupsOpenTheirSettingsFoldAndListEachEntryOnce() {
		// With SOS unavailable, the SOS entry later shows err_sos3. Filling the drawer must not
		// show that message.
		Aplicacion.instance.config.sosAvailable = false;
		ActivityMap2 activity = startScreen();
		activity.fillDrawer();
		assertFalse("no SOS warning while the drawer is filled", activity.getString(R.string.err_sos3).equals(ShadowToast.getTextOfLatestToast()));
		ListView list = activity.findViewById(R.id.nav_list);
		int tracksGroups = 0;
		// The tracks group's title must appear exactly once among the drawer rows.
		for (int i = 0; i < list.getCount(); i++) if ("Pref tracks".equals(list.getItemAtPosition(i))) tracksGroups++;
		assertEquals(1, tracksGroups);
		// the waypoints' group of WaypointMenuFactory, with its searches and switches
		assertTrue(row(activity, R.id.button_cluster) > row(activity, R.id.nav_wpts));
		assertTrue(row(activity, R.id.nav_wpts_name) > 0);

		// a group's settings icon opens its settings; the live group's, the integration settings
		View tracks = list.getAdapter().getView(row(activity, R.id.nav_traks), null, list);
		tracks.findViewById(R.id.drawer_settings).performClick();
		assertEquals(ActivityPreferencesXML2.TO_TRACKS, started(activity).getAction());
		View live = list.getAdapter().getView(row(activity, R.id.nav_live), null, list);
		live.findViewById(R.id.drawer_settings).performClick();
		assertEquals(ActivityPreferencesXML2.TO_INTEGRATION, started(activity).getAction());
		// The inmersion row is not a group header, so its settings icon is hidden.
		assertEquals(View.GONE, list.getAdapter().getView(row(activity, R.id.inmersion), null, list)
				.findViewById(R.id.drawer_settings).getVisibility());

		// "other tools" folds away its entries
		int tools = activity.drawerGroups.indexOf(activity.drawerGroups.get(row(activity, R.id.inmersion)));
		assertEquals(R.string.qa_other_tools, activity.drawerGroups.get(tools).title);
		activity.onDrawerItem(tools);
		// Once the group is folded, its entries leave drawerIds, so the lookup gives -1.
		assertEquals(-1, row(activity, R.id.inmersion));

		// the SOS entry says why it can't start
		activity.onDrawerItem(row(activity, R.id.nav_start_sos));
		assertEquals(activity.getString(R.string.err_sos3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barsHoldTheChosenButtonsAndTheEditorSavesThem() {
		ActivityMap2 activity = startScreen();
		MapViewController map = activity.getMapController();
		// Starting from level 10 gives the zoom check a known base.
		map.switchMap(map.getCurrentMap(), 10, 1f, true, true, null);
		ShadowLooper.idleMainLooper();
		ViewGroup left = activity.findViewById(R.id.Ll_izq);
		// The left bar starts with four buttons. After the measure button is removed, it has
		// three.
		assertEquals(4, left.getChildCount());
		left.findViewById(R.id.zoom_mas_button).performClick();
		// Idling 2 s of looper time lets the zoom animation finish.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The effective zoom is the level's zoom plus log2(getSpeed()). For example, level 10 with
		// getSpeed() of 2 gives 11, so scaling within a level counts as well.
		assertEquals("a level closer", 11, map.getCurrentLevel().zoom + Math.log(map.getSpeed()) / Math.log(2), 0.01);

		// the editor: the top bar gets the sharing button, the left one loses the measure
		ActivityBotonator editor = Robolectric.buildActivity(ActivityBotonator.class).setup().get();
		ListView buttons = editor.list;
		int share = -1, measure = -1;
		// Both indices stay -1 if no editor button has the matching view id.
		for (int i = 0; i < editor.buttons.length; i++) {
			if (editor.buttons[i].viewId == R.id.nav_map_share) share = i;
			if (editor.buttons[i].viewId == R.id.button_measurement) measure = i;
		}
		// The click checks the share button on the bar the editor opens with.
		buttons.performItemClick(null, share, share);
		// showBar(2) switches to the left bar, where the measure button starts checked, and the
		// next click unchecks it.
		editor.showBar(2);
		assertTrue(buttons.isItemChecked(measure));
		buttons.performItemClick(null, measure, measure);
		editor.save();
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
		// Three ids are saved for the left bar, which matches the three children checked after
		// resume.
		assertEquals("3,4,5", ActivityBotonator.prefs().getString("botonesIzquierda", ""));

		try {
			// Pausing and resuming makes the main screen rebuild its bars from the saved
			// preferences.
			screen.pause().resume();
			assertEquals(3, left.getChildCount());
			ViewGroup top = activity.findViewById(R.id.Ll_sup);
			top.getChildAt(0).performClick();
			assertNotNull("the share dialog", ShadowDialog.getLatestDialog());
		} finally {
			// Both bar preferences are removed so later tests start with the default buttons.
			ActivityBotonator.prefs().edit().remove("botonesArriba").remove("botonesIzquierda").apply();
		}
	}

	/** A square route of about 1.1 x 1.1 km (0.01 degrees a side at the equator). */
	private static Track squareRoute(ActivityMap2 activity) throws Exception {
		File gpx = new File(activity.getCacheDir(), "square.gpx");
		StringBuilder pts = new StringBuilder();
		for (double[] p : new double[][]{{0, 0}, {0, 0.01}, {0.01, 0.01}, {0.01, 0}, {0, 0}})
			pts.append("<trkpt lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"/>");
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<trk><name>Square</name><trkseg>" + pts + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		Track route = (Track) TrackImporter.loadFromFilePath(gpx.getPath(), null).get(0);
		// Clearing first leaves this square as the only active route.
		RouteTracker.getInstance().clearRoutes();
		RouteTracker.getInstance().activateRoute(route);
		return route;
	}

	@Test
	public void displayActionsKeepTheScreenOnTurnTheMapAndFollowTheLight() {
		ActivityMap2 activity = startScreen();
		Aplicacion app = Aplicacion.instance;
		try {
			activity.onNavAction(R.id.nav_lock_display);
			assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

			// rotation: the compass turns the map
			activity.onNavAction(R.id.nav_rotation);
			ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// Row 1 of the rotation dialog is the mode that makes the compass turn the map.
			modes.performItemClick(null, 1, 1);
			activity.compassRotation.onOrientationChanged(30, 0, 0);
			// A compass reading of 30 must show up as a 30° difference between the view angle and
			// the map angle.
			assertEquals(30, activity.getMapController().viewAngle - activity.getMapController().mapAngle, 0.01);
			assertTrue(activity.getMapController().rotated);
			// Rotation is reset so it does not affect the rest of this test.
			activity.setRotation(0);

			// automatic night mode: a dark reading dims the screen, a bright one restores it
			SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			// The sensor manager has no light sensor unless one is added. The night-mode action
			// needs one to register its listener.
			Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
			Shadows.shadowOf(sensors).addSensor(light);
			activity.onNavAction(R.id.nav_twk_night_auto);
			assertTrue(Shadows.shadowOf(sensors).hasListener(activity.lightListener));
			Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{2}).build());
			// A reading of 2 dims the window to nightLevel percent. A reading of 500 restores -1,
			// which is WindowManager's value for no brightness override.
			assertEquals(app.config.nightLevel / 100f, activity.getWindow().getAttributes().screenBrightness, 0.001);
			Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{500}).build());
			assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001);

			// the side buttons open the drawers
			activity.onNavAction(R.id.side_dash);
			// Thirty frames of 16 ms (about 0.5 s) are stepped, with computeScroll on each, so the
			// drawer's settle animation finishes.
			for (int frame = 0; frame < 30; frame++) {
				ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
				activity.drawer.computeScroll();
			}
			assertTrue(activity.drawer.isDrawerOpen(Gravity.END));
		} finally {
			// These config flags are changed by the actions above and are reset for the tests that
			// follow.
			app.config.wavy = false;
			app.config.autoNightMode = false;
			app.config.xRequired = false;
		}
	}

	@Test
	public void toolsMeasureAreasAndShowTheSatellites() throws Exception {
		ActivityMap2 activity = startScreen();
		MapViewController map = activity.getMapController();
		map.switchMap(map.getCurrentMap(), 10, 1f, true, true, null);
		ShadowLooper.idleMainLooper();
		squareRoute(activity);
		activity.onNavAction(R.id.areas);
		String areas = ((AlertDialog2) ShadowDialog.getLatestDialog()).message;
		// The square from squareRoute is about 1.239 km², so the areas message contains "1.23".
		assertTrue(areas, areas.contains("1.23"));
		// with a route, the statistics ask which
		activity.onNavAction(R.id.button_chart);
		ListView which = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// With a route active, the chart action offers two choices, and the second one opens
		// ActivityStats.
		assertEquals(2, which.getCount());
		which.performItemClick(null, 1, 1);
		assertEquals(ActivityStats.class.getName(), started(activity).getComponent().getClassName());

		// the measure draws a line through two taps on the map
		activity.onNavAction(R.id.button_measurement);
		ViewGroup sheet = activity.findViewById(R.id.bs);
		// The measure tool puts a single view into the bottom sheet.
		assertEquals(1, sheet.getChildCount());
		View mapView = activity.findViewById(R.id.mapaview);
		// Two taps are made 300 px apart on the same row. Each is a down followed by an up 50 ms
		// later.
		for (int[] p : new int[][]{{100, 300}, {400, 300}}) {
			long t = SystemClock.uptimeMillis();
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		}
		// The points drawn by the tool are read from the track of its overlay item.
		Track drawn = ((TrackOverlay) ((RegularPolygonTool) activity.activeTool).item).getTrack();
		assertEquals(2, drawn.getSegments().get(0).getPoints().size());
		sheet.findViewById(R.id.Bt_cancel).performClick();
		// Cancelling from the sheet ends the tool.
		assertEquals(null, activity.activeTool);

		activity.onNavAction(R.id.button_gpsstatus);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("sky") instanceof SkyViewFragment);
		activity.onNavAction(R.id.nav_ver_perfil);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("profile") instanceof TrackChartFragment);
	}

	@Test
	public void theSatellitePanelSizesItsCompassToTheScreen() {
		ActivityMap2 activity = startScreen();
		activity.onNavAction(R.id.button_gpsstatus);
		ShadowLooper.idleMainLooper();
		// The compass width must already be set by the time the panel is shown.
		View compass = activity.getSupportFragmentManager().findFragmentByTag("sky").getView().findViewById(R.id.compass);
		assertTrue(compass.getLayoutParams().width > 0);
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
		List<?> pts = ((TrackOverlay) ((RegularPolygonTool) activity.activeTool).item).getTrack().getSegments().get(0).getPoints();
		TrackPoint a = (TrackPoint) pts.get(0), b = (TrackPoint) pts.get(1);
		// The expected text comes from the two stored points and the same formatter, so it holds
		// at any map scale.
		String length = DistanceFormatter.formatDistance(GeoUtils.distance(a.lat, a.lon, b.lat, b.lon));
		TextView shown = ((ViewGroup) activity.findViewById(R.id.bs)).findViewById(R.id.coordinates);
		// The length is the last line of the sheet's text.
		assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("\n" + length));
		activity.findViewById(R.id.Bt_cancel).performClick();

		// freehand: the length of the line dragged
		activity.onNavAction(R.id.button_routeMeasure2);
		long t = SystemClock.uptimeMillis();
		int[] xs = {100, 200, 300, 400};
		// This forms one gesture: a down at x=100, moves at 200 and 300, and an up at 400, all at
		// y=300.
		for (int i = 0; i < xs.length; i++)
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 300, 0));
		Track drawn = ((TrackOverlay) ((RegularPolygonTool) activity.activeTool).item).getTrack();
		// The track's length is recomputed before it is compared with the text shown.
		TrackStorage.refresh(drawn);
		shown = ((ViewGroup) activity.findViewById(R.id.bs)).findViewById(R.id.coordinates);
		assertTrue(drawn.length > 0);
		assertEquals(DistanceFormatter.formatDistance(drawn.length), shown.getText().toString());
	}

	@Test
	public void gridAndOverlayActionsChangeTheLayersShown() throws Exception {
		ActivityMap2 activity = startScreen();
		MapViewController map = activity.getMapController();
		activity.onNavAction(R.id.nav_add_grid);
		// The grid action sets the flag on both the current map and the view showing it, and a
		// second call clears it.
		assertTrue(map.currentMap.gridVisible);
		assertTrue(((MosaicView) map.activeMapView).gridVisible);
		activity.onNavAction(R.id.nav_add_grid);
		assertFalse(map.currentMap.gridVisible);

		Track overlay = squareRoute(activity);
		// The square is taken off the route tracker, so from here on it is only an overlay.
		RouteTracker.getInstance().clearRoutes();
		overlay.addMarker(new Waypoint(null, 0, 0, 0.005, 0.004, 0, new Date(), 1, "Old hut", ""), false, true);
		OverlayLayerManager.getInstance().addOverlay(overlay, true, true, true);
		// the overlays' layer is on the map, and "waypoint names" shows its waypoints' names (unclustered)
		Aplicacion.instance.config.removable = false;
		WaypointPathOverlay layer = OverlayLayerManager.getInstance().getLayer();
		assertTrue(map.overlays.contains(layer));
		activity.onNavAction(R.id.nav_wpts_name);
		// The test waits for the layer to hold items and be drawing before it draws.
		MainScreenStartTest.waitFor(() -> !layer.items.isEmpty() && layer.drawing);
		unnamed.Overlay marker = (unnamed.Overlay) layer.items.get(layer.items.size() - 1);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		// The 200×200 window is centred on the last marker. In these calls, pass 2 draws the
		// waypoint names and pass 1 draws the overlay's path.
		layer.drawOverlay(canvas, 2, marker.screenX - 100, marker.screenY - 100, 200, 200, 0f, 1f);
		assertTrue(texts(canvas).toString(), texts(canvas).contains("Old hut"));
		layer.drawOverlay(canvas, 1, marker.screenX - 100, marker.screenY - 100, 200, 200, 0f, 1f);
		assertTrue("the overlay's line", Shadows.shadowOf(canvas).getPathPaintHistoryCount() > 0);
		// a search in the overlays' waypoints shows the one picked
		activity.onNavAction(R.id.button_search_overlay);
		AlertDialogBuilder ask = (AlertDialogBuilder) ShadowDialog.getLatestDialog();
		((EditText) ask.customView).setText("hut");
		ask.confirmListener.onButtonClick(ask);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// The map must be centred on the latitude 0.004 given to the waypoint above.
		assertEquals(0.004, MapViewController.getCenterLocation(map).getLatitude(), 1e-4);
		activity.onNavAction(R.id.nav_overlay_tweak);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tweak_overlays") instanceof OverlayTweakDialog);
		activity.onNavAction(R.id.nav_overlay_remove);
		// Removing overlays empties the manager's list.
		assertTrue(OverlayLayerManager.getInstance().overlays.isEmpty());
	}

	@Test
	public void shareOfAnOverlayOffersItsFileToOtherApps() throws Exception {
		ActivityMap2 activity = startScreen();
		Track overlay = squareRoute(activity);
		org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		// Earlier starts are cleared so the poll sees only the chooser.
		app.clearNextStartedActivities();
		// the overlay's share button, GPX picked
		OverlayTweakDialog.exportOverlayKmz(overlay, false, null, 0);
		MainScreenStartTest.waitFor(() -> app.peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_CHOOSER, app.getNextStartedActivity().getAction());
	}

	@Test
	public void terrainLayersSwitchOnShowTheirIconAndAreReadBackFromTheSettings() {
		ActivityMap2 activity = startScreen();
		AppConfig config = Aplicacion.instance.config;
		ViewGroup icons = activity.findViewById(R.id.status_icons);
		activity.updateStatusIcons();
		int before = icons.getChildCount();
		// Each of the three terrain layers adds one status icon once it is switched on.
		for (int id : new int[]{R.id.nav_add_slopes, R.id.nav_add_relief, R.id.nav_add_aspect}) activity.onNavAction(id);
		activity.updateStatusIcons();
		assertEquals(before + 3, icons.getChildCount());
		SharedPreferences prefs = PreferenceStore.of(config.placeholder);
		// The flag is cleared before reloading, which shows it is read back from the active
		// profile's settings.
		config.showSlopeLayer = false;
		new AppPreferencesLoader().loadMapPreferences(prefs);
		assertTrue(config.showSlopeLayer && config.showReliefLayer && config.showAspectLayer);
		activity.onNavAction(R.id.nav_add_slopes);
		// Switching slopes off again writes false to "slopes_over".
		assertFalse(prefs.getBoolean("slopes_over", true));
	}

	@Test
	public void voiceMessagesAndRouteHidingSwitch() {
		ActivityMap2 activity = startScreen();
		// config.transparent is the value the tts_on action flips, and the action also saves it
		// under "enable_tts".
		boolean voice = Aplicacion.instance.config.transparent;
		activity.onNavAction(R.id.tts_on);
		assertEquals(!voice, PreferenceStore.of(Aplicacion.instance.config.placeholder).getBoolean("enable_tts", voice));
		assertEquals(!voice, Aplicacion.instance.config.transparent);
		activity.onNavAction(R.id.button_hide_route);
		// The hide-route action toggles drawing on the RouteTracker overlay each time it is
		// called.
		assertFalse(RouteTracker.getInstance().overlay.drawing);
		activity.onNavAction(R.id.button_hide_route);
		assertTrue(RouteTracker.getInstance().overlay.drawing);
	}

	@Test
	public void anOnlineMapPickedInTheSelectorZoomsInAndOutFromTheBar() throws Exception {
		TileServer server = new TileServer();
		server.start();
		try {
			// The tile server preference must be set before the screen starts.
			PreferenceStore.getDefault().edit().putString(TileUrlFactory.SERVER_PREF, server.url()).commit();
			ActivityMap2 activity = startScreen();
			activity.onNavAction(R.id.nav_maps);
			ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
			// A result with mapaName is handed over directly, without building the selector.
			Shadows.shadowOf(activity).receiveResult(pick.intent, 99, new Intent().putExtra("mapaName", "OpenStreetMap"));
			ShadowLooper.idleMainLooper();
			MapViewController map = activity.getMapController();
			assertEquals("OpenStreetMap", map.getCurrentMap().getName());
			// The effective zoom is read the same way as in the bar test, as a base for one step
			// in and one step out.
			double level = map.getCurrentLevel().zoom + Math.log(map.getSpeed()) / Math.log(2);
			activity.findViewById(R.id.zoom_mas_button).performClick();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertEquals("a level closer", level + 1, map.getCurrentLevel().zoom + Math.log(map.getSpeed()) / Math.log(2), 0.01);
			activity.findViewById(R.id.zoom_menos_button).performClick();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertEquals("back out", level, map.getCurrentLevel().zoom + Math.log(map.getSpeed()) / Math.log(2), 0.01);
		} finally {
			server.stop();
			PreferenceStore.getDefault().edit().remove(TileUrlFactory.SERVER_PREF).commit();
		}
	}

	@Test
	public void theTitleBarOpensTheSettings() {
		ActivityMap2 activity = startScreen();
		Toolbar bar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
		MenuItem settings = bar.getMenu().getItem(0);
		// The title bar holds only the settings item.
		assertEquals(1, bar.getMenu().size());
		assertEquals(activity.getString(R.string.settings), settings.getTitle().toString());
		bar.getMenu().performIdentifierAction(settings.getItemId(), 0);
		Intent opened = started(activity);
		assertEquals(ActivityPreferencesXML2.class.getName(), opened.getComponent().getClassName());
		// A null action tells this general settings page apart from the group pages opened from
		// the drawer.
		assertEquals(null, opened.getAction());
	}

	@Test
	public void theRoutesWaypointsHideFromTheDrawerAndShowAgainFromTheRouteList() throws Exception {
		ActivityMap2 activity = startScreen();
		MapViewController map = activity.getMapController();
		map.switchMap(map.getCurrentMap(), 10, 1f, true, true, null);
		Track route = squareRoute(activity);
		route.addMarker(new Waypoint(null, 0, 0, 0.005, 0.004, 0, new Date(), 1, "Old hut", ""), false, true);
		RouteOverlay routes = RouteTracker.getInstance().overlay;
		routes.refreshWaypoints();
		MainScreenStartTest.waitFor(routes::isReady);
		// the waypoint is placed where it lies on the map, and drawn with its icon
		unnamed.MapOverlayItem hut = route.getMarkers().get(0);
		int[] px = new int[2];
		// The waypoint's screen position must equal what the overlay's coefficient provider
		// computes from its latitude and longitude.
		routes.coefficientProvider.getTransformedInts(hut.latitude, hut.longitude, px);
		assertEquals(px[0], hut.x);
		assertEquals(px[1], hut.y);
		// Drawing pass 2 around the waypoint loads its icon bitmap.
		routes.drawLayer(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), 2, hut.x - 50, hut.y - 50, 100, 100, 0f, 1f);
		assertNotNull(hut.bitmap);
		activity.fillDrawer();
		int row = row(activity, R.id.nav_hide_wpt);
		activity.onDrawerItem(row);
		// The drawer row's check reflects that the waypoints are hidden.
		assertTrue("the drawer's check", activity.drawerSubs.get(row).checkProvider.isChecked());
		// the waypoints are not drawn, the line is
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Passes 1 and 2 are both drawn, but only the path shows, since no text is drawn.
		routes.drawLayer(canvas, 1, 0, 0, 100, 100, 0f, 1f);
		routes.drawLayer(canvas, 2, 0, 0, 100, 100, 0f, 1f);
		assertTrue("the line", Shadows.shadowOf(canvas).getPathPaintHistoryCount() > 0);
		assertEquals(0, Shadows.shadowOf(canvas).getTextHistoryCount());

		// the route list asks to show them again
		activity.onNavAction(R.id.nav_tweak_routes);
		ShadowLooper.idleMainLooper();
		RouteListFragment list = (RouteListFragment) activity.getSupportFragmentManager().findFragmentByTag("tweak_tracks");
		list.getDialog().findViewById(R.id.ib_hide_wpt).performClick();
		AlertDialogBuilder ask = (AlertDialogBuilder) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.qa_ask_show_wpts), ask.message);
		// Confirming the dialog shows the waypoints again, but their names stay off until the
		// drawer entry is used.
		ask.confirmListener.onButtonClick(ask);
		assertFalse(RouteTracker.getInstance().areWaypointsHidden());
		routes.drawLayer(canvas, 2, 0, 0, 100, 100, 0f, 1f);
		assertEquals("names are off by the setting", 0, Shadows.shadowOf(canvas).getTextHistoryCount());

		// the drawer's "waypoint names" shows them
		activity.onDrawerItem(row(activity, R.id.nav_wpts_name));
		routes.drawLayer(canvas, 2, 0, 0, 100, 100, 0f, 1f);
		// The drawer's "waypoint names" entry turns the names on, so the next pass 2 draws "Old
		// hut".
		assertTrue(texts(canvas).toString(), texts(canvas).contains("Old hut"));
	}

	@Test
	public void drawerRowsShowTheirToggleState() {
		// The flag is cleared before the screen starts so the night entry starts unchecked.
		Aplicacion.instance.config.xRequired = false;
		ActivityMap2 activity = startScreen();
		activity.fillDrawer();
		assertEquals(View.VISIBLE, checkBox(activity, R.id.nav_twk_night).getVisibility());
		assertFalse(checkBox(activity, R.id.nav_twk_night).isChecked());
		activity.onDrawerItem(row(activity, R.id.nav_twk_night));
		// The drawer is refilled after the tap, because checkBox inflates a row that reflects the
		// state at the time of the call.
		activity.fillDrawer();
		assertTrue(checkBox(activity, R.id.nav_twk_night).isChecked());
		// the waypoints' group: "waypoint names" is checked while names are hidden, and follows a tap
		assertTrue(checkBox(activity, R.id.nav_wpts_name).isChecked());
		activity.onDrawerItem(row(activity, R.id.nav_wpts_name));
		activity.fillDrawer();
		assertFalse(checkBox(activity, R.id.nav_wpts_name).isChecked());
		// a row with no on/off state shows no check box
		assertEquals(View.GONE, checkBox(activity, R.id.nav_move_map).getVisibility());
	}

	@Test
	public void barButtonsShowTheirLabel() {
		ActivityMap2 activity = startScreen();
		TextView zoomIn = activity.findViewById(R.id.zoom_mas_button);
		// The zoom-in button shows the textos_botones3 label and is visible.
		assertEquals(activity.getString(R.string.textos_botones3), zoomIn.getText().toString());
		assertEquals(View.VISIBLE, zoomIn.getVisibility());
	}
}
