/*
 * Robolectric tests of the main map screen, ActivityMap2. startScreen() waits for application
 * start-up, builds the activity to resumed and keeps its controller, so @After can take it down.
 * Touch events go through dispatchTouchEvent with a looper idle after each one. Navigation entries
 * are checked by reading the next started Intent from the activity's shadow, or from the
 * application's shadow. Tests that change shared application config or singletons restore them in
 * finally, or clear them first.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsbeta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import unnamed.DataRegistry;
import unnamed.RouteTracker;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackImporter;
import unnamed.LocationEvent;
import unnamed.NavMenu;
import unnamed.OverlayLayerManager;
import unnamed.TransientTrack;
import unnamed.Waypoint;

/** The main screen: the map follows the gestures, and the drawer's entries start what they name. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2Test {

	/**
	 * Left null by tests that never call startScreen(), which is why closeScreen() checks it.
	 */
	private ActivityController<ActivityMap2> screen;

	private ActivityMap2 startScreen() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	@After
	public void closeScreen() {
		// Pausing, stopping and destroying each screen keeps one test's activity from outliving
		// it.
		if (screen != null) screen.pause().stop().destroy();
	}

	/**
	 * All events of one gesture share the same down time, and each event is recycled once
	 * dispatched.
	 */
	private static void touch(ActivityMap2 activity, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** The shown scale as a zoom level: the level's zoom plus the image zoom, in powers of two. */
	private static double zoomOf(MapViewController map) {
		// Example: level zoom 10 with image zoom 1 gives 10 + log2(1) = 10; image zoom 2 would
		// give 11.
		return map.getCurrentLevel().zoom + Math.log(map.getSpeed()) / Math.log(2);
	}

	@Test
	public void dragPansAndDoubleTapZoomsTheMap() {
		ActivityMap2 activity = startScreen();
		MapViewController map = activity.getMapController();
		assertTrue(map.hasMap());
		// level 10 of the map shown, at image zoom 1 (the screen comes up at image zoom 0)
		map.switchMap(map.getCurrentMap(), 10, 1f, true, true, null);
		ShadowLooper.idleMainLooper();
		// Copied so the starting coordinates are kept while the map moves.
		Location before = new Location(MapViewController.getCenterLocation(map));
		double zoomBefore = zoomOf(map);

		// drag 150 pixels to the right: the map shows what lies west
		long down = SystemClock.uptimeMillis();
		touch(activity, down, MotionEvent.ACTION_DOWN, 100, 200);
		// Five moves 20 ms apart, each 30 px to the right, carry the finger from x = 100 to x =
		// 250.
		for (int i = 1; i <= 5; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			touch(activity, down, MotionEvent.ACTION_MOVE, 100 + 30 * i, 200);
		}
		touch(activity, down, MotionEvent.ACTION_UP, 250, 200);
		Location after = MapViewController.getCenterLocation(map);
		// Dragging right must lower the centre longitude by more than 0.1 degree.
		assertTrue(before.getLongitude() + " -> " + after.getLongitude(), after.getLongitude() < before.getLongitude() - 0.1);
		// The drag is purely horizontal, so latitude may only shift by rounding.
		assertEquals("within a pixel", before.getLatitude(), after.getLatitude(), 0.002);

		// a double tap zooms in one step
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Two down/up pairs at the same point, 50 ms apart.
		for (int tap = 0; tap < 2; tap++) {
			long t = SystemClock.uptimeMillis();
			touch(activity, t, MotionEvent.ACTION_DOWN, 160, 240);
			touch(activity, t, MotionEvent.ACTION_UP, 160, 240);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		// Two seconds of looper time let delayed work from the taps run before the zoom is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(zoomBefore + 1, zoomOf(map), 0.01);
	}

	/**
	 * The root's 100 px top padding puts the drawer layout below the window top. The chart is 50
	 * px tall at the content's top, and the end drawer is opened at once. A DOWN at y = 20 in the
	 * layout's own coordinates lies on the registered chart, so the drawer must not intercept it.
	 */
	@Test
	public void drawerLeavesATouchOnARegisteredChildToItWhenTheLayoutSitsBelowTheWindowTop() {
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		android.widget.FrameLayout root = new android.widget.FrameLayout(host);
		root.setPadding(0, 100, 0, 0);
		com.obdera.oruxmaps.misviews.AllowChildInterceptTouchEventDrawerLayout drawer =
				new com.obdera.oruxmaps.misviews.AllowChildInterceptTouchEventDrawerLayout(host);
		android.widget.FrameLayout content = new android.widget.FrameLayout(host);
		android.view.View chart = new android.view.View(host);
		content.addView(chart, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		drawer.addView(content, new androidx.drawerlayout.widget.DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The second child, 100 px wide with END gravity, is the drawer panel opened below.
		drawer.addView(new android.view.View(host), new androidx.drawerlayout.widget.DrawerLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.END));
		root.addView(drawer);
		host.setContentView(root);
		ShadowLooper.idleMainLooper();
		drawer.openDrawer(GravityCompat.END, false);
		drawer.computeScroll();
		drawer.setInterceptTouchEventChildId(true, chart);

		// a touch 20 pixels down the chart, in the drawer layout's own coordinates
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 20, 0);
		assertEquals(false, drawer.onInterceptTouchEvent(e));
		e.recycle();
	}

	/**
	 * A speed field published through the application's broadcaster must appear in the right
	 * drawer, as value followed by unit. The drawer is closed in finally so it is not left open.
	 */
	@Test
	public void statsDrawerShowsTheMetricsPublished() {
		ActivityMap2 activity = startScreen();
		activity.drawer.openDrawer(GravityCompat.END, false);
		ShadowLooper.idleMainLooper();
		try {
			DataRegistry.DataField speed = new DataRegistry.DataField(DataRegistry.DataKeys.VELOCIDAD);
			speed.value = "12.5";
			speed.unit = " km/h";
			Aplicacion.instance.broadcaster.publishAll(speed);
			ShadowLooper.idleMainLooper();
			TextView shown = activity.findViewById(R.id.right_drawer).findViewById(R.id.row1).findViewById(R.id.col2).findViewById(R.id.tv_down);
			// The text shown is the value and the unit joined: "12.5" + " km/h".
			assertEquals("12.5 km/h", shown.getText().toString());
		} finally {
			activity.drawer.closeDrawer(GravityCompat.END, false);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Search results reach the screen through Aplicacion.instance.putExtra("pois_data"). With
	 * in_route false they are shown in a TransientTrack added last to the overlays; with in_route
	 * true they are added to the current route. Routes are cleared first so none is left from
	 * earlier tests.
	 */
	@Test
	public void pointsFoundBySearchesAreShownOverTheMapOrAddedToTheRoute() {
		ActivityMap2 activity = startScreen();
		RouteTracker.getInstance().clearRoutes();
		activity.onNavAction(R.id.button_search_mf);
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		Waypoint cafe = new Waypoint(null, 0, 0, -3.70, 40.41, 0, new Date(), 1, "Cafe", "");
		Aplicacion.instance.putExtra("pois_data", new Waypoint[]{cafe});
		Shadows.shadowOf(activity).receiveResult(started, 0, new Intent().putExtra("in_route", false));
		java.util.List shown = OverlayLayerManager.getInstance().overlays;
		Track overlay = (Track) shown.get(shown.size() - 1);
		assertTrue(overlay instanceof TransientTrack);
		assertTrue(overlay.getMarkers().contains(cafe));

		// found for the route being built
		activity.showOnlineSearch(true);
		started = Shadows.shadowOf(activity).getNextStartedActivity();
		Waypoint stop = new Waypoint(null, 0, 0, -3.69, 40.42, 0, new Date(), 1, "Stop", "");
		Aplicacion.instance.putExtra("pois_data", new Waypoint[]{stop});
		Shadows.shadowOf(activity).receiveResult(started, 0, new Intent().putExtra("in_route", true));
		assertTrue(RouteTracker.getInstance().getCurrentRoute().getMarkers().contains(stop));
	}

	@Test
	public void tracksEntryListsStoredTracksAndShowsThePickedOne() throws Exception {
		ActivityMap2 activity = startScreen();
		File gpx = new File(activity.getCacheDir(), "listed.gpx");
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<trk><name>Listed walk</name><trkseg><trkpt lat=\"42.0\" lon=\"-3.0\"/><trkpt lat=\"42.01\" lon=\"-3.0\"/>"
				+ "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		// The first track read from the GPX is stored, and its database id is what the map must
		// show later.
		long id = TrackDbHelper.insertTrack((Track) TrackImporter.loadFromFilePath(gpx.getPath(), null).get(0));
		RouteTracker.getInstance().clearRoutes();

		activity.onNavAction(R.id.nav_traks);
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityTracks.class.getName(), started.getComponent().getClassName());
		ActivityTracks list = Robolectric.buildActivity(ActivityTracks.class, started).setup().get();
		ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		int row = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			// row stays -1 if no row has that name, and the click below then does not pick the
			// track.
			if ("Listed walk".equals(rows.getItemAtPosition(i))) row = i;
		}
		rows.performItemClick(null, row, row);
		// Choosing a row finishes the list with result code 363, and its result intent is passed
		// back to the map screen as is.
		assertEquals(363, Shadows.shadowOf(list).getResultCode());

		Shadows.shadowOf(activity).receiveResult(started, 363, Shadows.shadowOf(list).getResultIntent());
		assertEquals(id, RouteTracker.getInstance().getCurrentRoute().trackId);
	}

	@Test
	public void drawerEntriesStartTheScreensTheyName() {
		ActivityMap2 activity = startScreen();
		activity.onNavAction(R.id.nav_wpts);
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityWaypoints2.class.getName(), started.getComponent().getClassName());

		activity.onNavAction(R.id.nav_conf_maps);
		started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPreferencesXML2.class.getName(), started.getComponent().getClassName());
		assertEquals(ActivityPreferencesXML2.TO_MAPAS, started.getAction());

		// the elevation files' download page, and the search in a Mapsforge file within the view
		activity.onNavAction(R.id.nav_dem_down);
		started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityMapsforgeDown.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("url").contains("viewfinderpanoramas"));
		// With a POI file set, the search entry opens the Mapsforge search on that file and passes
		// the view bounds.
		activity.getMapController().poiFile = new java.io.File("/maps/lake.poi");
		activity.onNavAction(R.id.button_search_mf);
		started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivitySearchMapsforge.class.getName(), started.getComponent().getClassName());
		assertEquals("the map's POI file is searched", "/maps/lake.poi", started.getStringExtra("mapsforge_file"));
		double[] view = activity.getMapController().getViewBounds();
		// Index 1 of getViewBounds() is sent as maxlat, and index 2 as minlon.
		assertEquals(view[1], started.getDoubleExtra("maxlat", 0), 1e-9);
		assertEquals(view[2], started.getDoubleExtra("minlon", 0), 1e-9);

		// a configured heart rate monitor is searched for
		Aplicacion app = Aplicacion.instance;
		// config.rtl and config.query belong to the shared application config, so they are saved
		// here and restored in finally.
		boolean rtl = app.config.rtl;
		String mac = app.config.query;
		try {
			app.config.rtl = true;
			app.config.query = "00:11:22:33:44:55";
			// Both Bluetooth permissions are granted so the entry goes on to start the search
			// dialog.
			Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
			activity.onNavAction(R.id.nav_hrm);
			// The launch is looked up on the application's shadow, not on the activity's.
			started = Shadows.shadowOf(app).getNextStartedActivity();
			assertEquals(ActivityBluetoothSmartSearchDialog.class.getName(), started.getComponent().getClassName());
			assertEquals("00:11:22:33:44:55", started.getStringExtra("mac"));
		} finally {
			app.config.rtl = rtl;
			app.config.query = mac;
		}
	}

	@Test
	public void theMapFollowsAGpsFixAndItsCursorShowsIt() {
		ActivityMap2 activity = startScreen();
		MapViewController map = activity.getMapController();
		map.switchMap(map.getCurrentMap(), 10, 1f, true, true, null);
		ShadowLooper.idleMainLooper();
		// config.floating is shared application state; it is set for this test and put back
		// afterwards.
		boolean gpsOn = Aplicacion.instance.config.floating;
		try {
			Aplicacion.instance.config.floating = true;
			Location fix = new Location("gps");
			fix.setLatitude(40.4);
			fix.setLongitude(-3.7);
			fix.setAccuracy(10);
			// A location event posted through progressNotifier, once the looper is idled, must
			// move the map centre to within 0.01 degree of it and make the cursor ready.
			Aplicacion.instance.progressNotifier.post(new LocationEvent(fix, 0, 0, 8));
			ShadowLooper.idleMainLooper();
			Location centre = MapViewController.getCenterLocation(map);
			assertEquals(40.4, centre.getLatitude(), 0.01);
			assertEquals(-3.7, centre.getLongitude(), 0.01);
			assertTrue(activity.cursor.isReady());
		} finally {
			Aplicacion.instance.config.floating = gpsOn;
		}
	}

	@Test
	public void aGroupWithoutActionFoldsAndOpensOnATap() {
		ActivityMap2 activity = startScreen();
		ListView list = activity.findViewById(R.id.nav_list);
		int rows = list.getAdapter().getCount();
		// The drawer row whose id is 0 is a group header with no action; only its enabled
		// sub-items count as rows it folds away.
		int header = activity.drawerIds.indexOf(0);
		NavMenu.NavMenuItem group = activity.drawerGroups.get(header);
		int subRows = 0;
		for (NavMenu.NavSubItem sub : group.subItems) if (sub.enabled) subRows++;
		assertTrue(subRows > 0);

		activity.onDrawerItem(header);
		// Folding hides exactly the enabled sub-items; with 12 rows and 3 of them, 9 remain. The
		// second tap brings back all 12.
		assertEquals(rows - subRows, ((ListView) activity.findViewById(R.id.nav_list)).getAdapter().getCount());
		activity.onDrawerItem(header);
		assertEquals(rows, ((ListView) activity.findViewById(R.id.nav_list)).getAdapter().getCount());
	}

	@Test
	public void statusIconsFollowTheTileLock() {
		ActivityMap2 activity = startScreen();
		ViewGroup icons = activity.findViewById(R.id.status_icons);
		int before = icons.getChildCount();
		try {
			// Toggling the tile lock adds one status icon. The toggle in finally removes it again,
			// so the count returns to where it started.
			activity.onAction(R.id.nav_twk_lock, null);
			assertEquals(before + 1, icons.getChildCount());
		} finally {
			activity.onAction(R.id.nav_twk_lock, null);
		}
		assertEquals(before, icons.getChildCount());
	}
}
