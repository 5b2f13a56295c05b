/*
 * Drives the main map screen under Robolectric, along with the screens it starts: recording, the
 * track screen and its stats, segments, climbs, editor, types, upload and export, plus the route
 * planner, route following, multitracking and the mock GPS. startScreen writes the given settings
 * and reloads them before building the map. record feeds simulated GPS fixes between two presses
 * of the record action, and openTrackScreen builds the activity the map then started. Tests share
 * singletons (TrackLogger, RouteTracker, LocationService), so closeScreen stops logging and most
 * tests clear routes in finally blocks. Upload and routing tests start local servers and point the
 * app's URLs and account at them.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.StravaPrefs;
import com.obdera.oruxmaps.actividades.integracion.TrackUploadActivity;
import com.obdera.oruxmapsbeta.R;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import stubs.server.BRouterServer;
import stubs.server.TrackShareServer;
import stubs.server.UploadServer;
import unnamed.AppPreferencesLoader;
import unnamed.BrouterPrefs;
import unnamed.Credentials;
import unnamed.ExportUtils;
import unnamed.LocationService;
import unnamed.MultiTrackLayer;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.RoutePlanner;
import unnamed.RouteTracker;
import unnamed.ServiceState;
import unnamed.ServiceUrls;
import unnamed.Track;
import unnamed.TrackEditOverlay;
import unnamed.TrackDbHelper;
import unnamed.TrackLogger;
import unnamed.TrackPoint;

/** Tracks and routes from the main screen: recording, the track's screen and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class TrackScreensTest {

	/**
	 * Kept so closeScreen can take the map through pause, stop and destroy; stays null in tests
	 * that never build it.
	 */
	private ActivityController<ActivityMap2> screen;

	@After
	public void closeScreen() {
		TrackLogger.getInstance().stopLogging(0, null, true);
		LocationService.getInstance().stop();
		if (screen != null) screen.pause().stop().destroy();
	}

	/**
	 * Polls up to 300 times, sleeping 10 ms each round and idling the main looper, so results
	 * posted from background work are delivered. It returns quietly on timeout, and the caller's
	 * next assertion reports the failure.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/**
	 * Settings come in key/value pairs, so an odd count throws on settings[i + 1].
	 */
	private ActivityMap2 startScreen(String... settings) {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		android.content.SharedPreferences.Editor e = PreferenceStore.getPreferences(app.config.placeholder).edit();
		for (int i = 0; i < settings.length; i += 2) e.putString(settings[i], settings[i + 1]);
		// These two booleans are set the same way on every call, whatever settings are passed.
		e.putBoolean("track_pidedatos", true).putBoolean("track_short", false).commit();
		// Loads the stored values into the app's configuration before the activity is built, so
		// the screen starts with them.
		new AppPreferencesLoader().loadAllPreferences(PreferenceStore.getPreferences(app.config.placeholder));
		screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	/** Records fixes 0.001° apart going north from 42.5, 3.5 W, a minute apart; a new segment after the third. */
	private static Track record(ActivityMap2 map, int fixes) {
		Aplicacion app = Aplicacion.instance;
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager gps = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Press the same nav action once to start recording and again to stop; clearing any
		// leftover recording first keeps the first press a start.
		TrackLogger.getInstance().stopLogging(0, null, true);
		map.onNavAction(R.id.nav_start_rec2);
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < fixes; i++) {
			// The new segment comes before the fourth fix: 6 fixes give segments of 3 and 3
			// points, 4 give 3 and 1, and 3 give a single segment.
			if (i == 3) map.onNavAction(R.id.new_segment);
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(42.5 + i * 0.001);
			l.setLongitude(-3.5);
			l.setAltitude(800 + 10 * i);
			l.setAccuracy(5);
			// Fixes are 0.001° of latitude (about 111 m) apart and a minute apart; the altitude
			// climbs 10 m per fix.
			l.setTime(t0 + i * 60_000L);
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			gps.simulateLocation(l);
			// Runs the looper two seconds per fix so each simulated location is delivered and
			// logged before the next one.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		}
		map.onNavAction(R.id.nav_start_rec2);
		ShadowLooper.idleMainLooper();
		// After the stop, the logger still holds the recorded track as its current one.
		return TrackLogger.getInstance().getCurrentTrack();
	}

	/** Starts the screen the activity started last and waits until its track is shown. */
	static ActivityRouteCreation openTrackScreen(Activity from) throws InterruptedException {
		// Pops the started-activity record, so a second call would not see this intent again.
		Intent started = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(ActivityRouteCreation.class.getName(), started.getComponent().getClassName());
		ActivityRouteCreation props = Robolectric.buildActivity(ActivityRouteCreation.class, started).setup().get();
		// The track screen loads its track after setup, so the test waits until the track is set.
		await(() -> props.track != null);
		assertNotNull(props.track);
		return props;
	}

	@Test
	public void stoppingARecordingOpensTheTrackScreenWhichSavesItsName() throws Exception {
		ActivityMap2 map = startScreen();
		Track recorded = record(map, 6);
		// Six fixes with the split before the fourth.
		assertEquals(2, recorded.getSegments().size());

		ActivityRouteCreation props = openTrackScreen(map);
		assertEquals(recorded.trackId, props.track.trackId);
		assertEquals(2, props.track.getSegments().size());
		((EditText) props.findViewById(R.id.Et_name)).setText("Morning ridge");
		// Saving finishes the screen with RESULT_OK, and the new name is what the database now
		// returns for that track id.
		props.onClickOk(null);
		await(props::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(props).getResultCode());
		assertEquals("Morning ridge", TrackDbHelper.loadTrack(recorded.trackId, false, false, false).getBaseName());
	}

	@Test
	public void statisticsAndSegmentsShowSpeedsAndShortDistancesInTheUnitsChosen() throws Exception {
		ActivityMap2 map = startScreen("units_altura_persona", "cm");
		record(map, 6);
		ActivityRouteCreation props = openTrackScreen(map);

		ActivityRouteCreation.dispatchMenuAction(props, R.id.bt_stats);
		ActivityStats stats = Robolectric.buildActivity(ActivityStats.class, Shadows.shadowOf(props).getNextStartedActivity()).setup().get();
		StringBuilder texts = new StringBuilder();
		collectTexts(stats.getWindow().getDecorView(), texts);
		// 111 m a minute: 6.7 km/h
		assertTrue(texts.toString(), texts.toString().contains("6.7 km/h"));

		ActivityRouteCreation.dispatchMenuAction(props, R.id.bt_segments);
		ActivityTrackSegList segs = Robolectric.buildActivity(ActivityTrackSegList.class, Shadows.shadowOf(props).getNextStartedActivity()).setup().get();
		await(() -> segs.track != null);
		ShadowLooper.idleMainLooper();
		texts.setLength(0);
		collectTexts(segs.getWindow().getDecorView(), texts);
		// Each segment has 3 points, so 2 gaps of about 111 m each, shown as 222 m.
		assertTrue(texts.toString(), texts.toString().contains("222 m"));
	}

	static void collectTexts(android.view.View v, StringBuilder into) {
		// Depth-first, joining every TextView's text (buttons included) with '|', so a failing
		// assertion prints all the screen's texts.
		if (v instanceof TextView) into.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), into);
	}

	@Test
	public void theClimbsScreenShowsTheTracksClimbsOnAFreshInstallAndAfterTheMainScreenPaused() throws Exception {
		ActivityMap2 map = startScreen();
		record(map, 6);
		ActivityRouteCreation props = openTrackScreen(map);
		for (int pass = 0; pass < 2; pass++) {
			// The second pass reopens the climbs screen after the map has paused and resumed, as
			// the existing comment describes.
			if (pass == 1) screen.pause().resume(); // the main screen saves its map: map_name ""
			ActivityRouteCreation.dispatchMenuAction(props, R.id.bt_scalator);
			ActivityEscalatorSegments climbs = Robolectric.buildActivity(ActivityEscalatorSegments.class, Shadows.shadowOf(props).getNextStartedActivity()).setup().get();
			// Waiting on either condition lets the next assertion tell an early finish apart from
			// a slow load.
			await(() -> climbs.viewModel.segments != null || climbs.isFinishing());
			assertFalse("pass " + pass, climbs.isFinishing());
			assertEquals(props.track.trackId, climbs.viewModel.track.trackId);
			assertFalse(climbs.viewModel.segments.isEmpty());
		}
	}

	@Test
	public void theEditorJoinsTheSegmentsAndABlankNameKeepsTheTrackName() throws Exception {
		ActivityMap2 map = startScreen();
		record(map, 6);
		ActivityRouteCreation props = openTrackScreen(map);
		ActivityRouteCreation.dispatchMenuAction(props, R.id.bt_edit);
		Intent edit = Shadows.shadowOf(props).getNextStartedActivity();
		// The editor intent's "lat" defaults to 0 here, so a missing extra fails the check.
		assertEquals("starts at the track's first point", 42.5, edit.getDoubleExtra("lat", 0), 1e-6);
		ActivityRouteEditor editor = Robolectric.buildActivity(ActivityRouteEditor.class, edit).setup().get();
		await(() -> editor.track != null);
		assertFalse(editor.isFinishing());

		editor.onToolSelected(null, 1); // join the segments
		assertEquals(1, editor.track.getSegments().size());
		editor.onOptionsItemSelected(new RoboMenuItem(1)); // save: asks for a name
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.et_value)).setText("  ");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(editor::isFinishing);
		// -1 means the result intent carried no "tk_id".
		long saved = Shadows.shadowOf(editor).getResultIntent().getLongExtra("tk_id", -1);
		Track stored = TrackDbHelper.loadTrack(saved, true, false, false);
		assertEquals(props.track.getBaseName(), stored.getBaseName());
		assertEquals(1, stored.getSegments().size());
		// The joined segment holds all 3 + 3 recorded points.
		assertEquals(6, stored.getSegments().get(0).size());
	}

	@Test
	public void undoingASplitOfTheFirstSegmentBringsBackBothSegmentsWhole() throws Exception {
		ActivityMap2 map = startScreen();
		record(map, 6);
		ActivityRouteCreation props = openTrackScreen(map);
		ActivityRouteCreation.dispatchMenuAction(props, R.id.bt_edit);
		ActivityRouteEditor editor = Robolectric.buildActivity(ActivityRouteEditor.class, Shadows.shadowOf(props).getNextStartedActivity()).setup().get();
		await(() -> editor.track != null);
		PolylineShape first = (PolylineShape) editor.track.getSegments().get(0);
		// Splits the first of the two segments, giving three.
		editor.splitSegment(first, new TrackEditOverlay.SelectedPoint(0, 1), first.size(), null, 0);
		assertEquals(3, editor.track.getSegments().size());
		editor.undo();
		assertEquals(2, editor.track.getSegments().size());
		// Undo restores the original split exactly: two segments of 3 points each.
		assertEquals(3, ((PolylineShape) editor.track.getSegments().get(0)).size());
		assertEquals(3, ((PolylineShape) editor.track.getSegments().get(1)).size());
	}

	@Test
	public void newTrackTypesGetTheirOwnIdsAndARepeatedNameIsRefused() throws Exception {
		ActivityMap2 map = startScreen();
		record(map, 3);
		ActivityRouteCreation props = openTrackScreen(map);
		props.onClickNewTipo(null);
		Intent started = Shadows.shadowOf(props).getNextStartedActivity();
		ActivityController<ActivityTrackTypesManager> types = Robolectric.buildActivity(ActivityTrackTypesManager.class, started).setup();
		// A blank and a repeated name come after two new ones. Only the two new ones reach the
		// file, numbered from 100000 in the order added.
		for (String name : new String[]{"Kayak", "Snowshoe", " ", "Kayak"}) {
			types.get().onOptionsItemSelected(new RoboMenuItem(1));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) ask.findViewById(R.id.et_value)).setText(name);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// The file is read only after pause.
		types.pause();
		java.io.File saved = new java.io.File(Aplicacion.instance.config.dataDir, unnamed.ColorNames.CUSTOM_FILE);
		assertEquals("100000|Kayak\n100001|Snowshoe\n", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Delivering RESULT_OK makes the track screen refresh its type names.
		Shadows.shadowOf(props).receiveResult(started, Activity.RESULT_OK, null);
		assertTrue(java.util.Arrays.asList(props.trackTypeNames).containsAll(java.util.Arrays.asList("Kayak", "Snowshoe")));
		types.stop().destroy();
	}

	@Test
	public void aTrackTypeRemovedFromTheListCanBeAddedAgain() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		ActivityController<ActivityTrackTypesManager> types = Robolectric.buildActivity(ActivityTrackTypesManager.class).setup();
		for (int i = 0; i < 2; i++) {
			// Before the second add, the list's first entry is removed. The expected file then
			// holds a single Kayak, again with id 100000.
			if (i == 1) types.get().removeItemAt(0);
			types.get().onOptionsItemSelected(new RoboMenuItem(1));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) ask.findViewById(R.id.et_value)).setText("Kayak");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		types.pause();
		java.io.File saved = new java.io.File(Aplicacion.instance.config.dataDir, unnamed.ColorNames.CUSTOM_FILE);
		assertEquals("100000|Kayak\n", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
		types.stop().destroy();
	}

	private static void tap(ActivityMap2 map, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share the same down time and point, so the map sees one tap; the looper then
		// runs a second to handle it.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
			map.findViewById(R.id.mapaview).dispatchTouchEvent(e);
			e.recycle();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void theRoutePlannerRoutesTappedPointsOnlineAndKeepsGraphHopperClosed() throws Exception {
		BRouterServer server = new BRouterServer();
		server.start();
		// the start-up loads the stored account, so it is set once the start is over
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		Credentials account = Aplicacion.instance.getAccount();
		try {
			BrouterPrefs.putSetting("server_url", server.url());
			account.user = "ana";
			account.token = "t0k";
			ActivityMap2 map = startScreen();
			MapViewController view = map.getMapController();
			view.switchMap(view.getCurrentMap(), 12, 1f, true, true, null);
			view.moveTo(42.5, -3.5);
			ShadowLooper.idleMainLooper();
			map.onNavAction(R.id.nav_search_oruxx);
			RoutePlanner planner = (RoutePlanner) map.routePanel;
			// With an account signed in, the planner opens on tool 1.
			assertEquals("the account's online router", 1, planner.profileIndex);
			planner.onToolSelected(2);
			assertEquals("GraphHopper unpaid: back to the first tool", 0, planner.profileIndex);
			planner.onToolSelected(1);

			tap(map, 100, 100);
			tap(map, 200, 150);
			// Waits until the server's route has come back, or the plan has split into segments.
			await(() -> planner.plannedRoute.getSegments().size() > 1 || !server.requests.isEmpty() && planner.plannedRoute.size() > 2);
			assertTrue(server.requests.get(0), server.requests.get(0).contains("profile=car-fast"));
			String[] hms = planner.timeValue.getText().toString().split(":"); // the planned time shown
			// The shown h:m:s must equal length divided by 15 km/h (4.17 m/s), within 2 s. For
			// example, 1000 m gives 240 s, shown as 0:04:00.
			assertEquals("at car-fast's 15 km/h", planner.plannedRoute.length / (15 / 3.6),
					Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]), 2);
			List markers = planner.plannedRoute.getMarkers();
			unnamed.MapOverlayItem from = (unnamed.MapOverlayItem) markers.get(0), to = (unnamed.MapOverlayItem) markers.get(1);

			planner.onOkClick(null);
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// An id above -1 means the planned route was saved and made current.
			await(() -> RouteTracker.getInstance().getCurrentRoute() != null && RouteTracker.getInstance().getCurrentRoute().trackId > -1);
			Track route = RouteTracker.getInstance().getCurrentRoute();
			assertTrue(map.routePanel == null);
			unnamed.TrackPoint first = route.getFirstPoint(), last = route.getLastPoint();
			assertEquals(from.lat, first.lat, 1e-6);
			assertEquals(to.lon, last.lon, 1e-6);
			// The saved route's length is within 1 m of the distance GeoUtils gives between the
			// two tapped markers.
			assertEquals(unnamed.GeoUtils.distance(from.lat, from.lon, to.lat, to.lon), route.length, 1);
		} finally {
			// The account and route singletons outlive the test, so they are reset even when an
			// assertion fails.
			account.user = account.token = null;
			RouteTracker.getInstance().clearRoutes();
			server.stop();
		}
	}

	@Test
	public void theRecordedTrackIsFollowedBackTurnedRoundAndListed() throws Exception {
		ActivityMap2 map = startScreen();
		record(map, 6);
		RouteTracker rt = RouteTracker.getInstance();
		try {
			map.onNavAction(R.id.nav_track_revert);
			assertTrue(rt.tracking);
			// 42.505 is the sixth fix (42.5 + 5 × 0.001), so the followed route starts from the
			// end of the recording.
			assertEquals("back from the last fix", 42.505, rt.getCurrentRoute().getFirstPoint().lat, 1e-6);
			boolean alarm = rt.distanceWarning;
			map.onNavAction(R.id.nav_rut_ralarm);
			// The alarm action flips the distance warning, whatever its value was before.
			assertEquals(!alarm, rt.distanceWarning);
			map.onNavAction(R.id.nav_rut_inv);
			// Reversing again brings the start back to the first fix at 42.5.
			assertEquals(42.5, rt.getCurrentRoute().getFirstPoint().lat, 1e-6);

			map.onNavAction(R.id.nav_tweak_routes);
			ShadowLooper.idleMainLooper();
			unnamed.RouteListFragment tree = (unnamed.RouteListFragment) map.getSupportFragmentManager().findFragmentByTag("tweak_tracks");
			assertTrue(tree.adapter.getItemCount() > 0);
			tree.dismiss();

			map.onNavAction(R.id.nav_rut_foll);
			// Stopping the follow clears both tracking and the warning.
			assertFalse(rt.tracking || rt.distanceWarning);
		} finally {
			rt.resetTracking();
			rt.clearRoutes();
		}
	}

	@Test
	public void multitrackingRunsAtTheSetIntervalAndASecondTapStopsIt() throws Exception {
		// 5 s is below the shortest interval the settings allow (15 s)
		ActivityMap2 map = startScreen("multi_time", "5000", "multitrack_server", "http://127.0.0.1:9/");
		MultiTrackLayer multi = MultiTrackLayer.getInstance();
		// the singleton outlives the application of an earlier test: it works for this one
		java.lang.reflect.Field app = unnamed.AbstractTrackController.class.getField("app");
		app.setAccessible(true);
		app.set(multi, Aplicacion.instance);
		// The same nav action starts multitracking here and stops it the second time.
		map.onNavAction(R.id.nav_multi);
		assertTrue(Aplicacion.instance.config.borderless);
		assertEquals(15000, multi.interval);
		assertNotNull(multi.timer);
		map.onNavAction(R.id.nav_multi);
		assertFalse(Aplicacion.instance.config.borderless);
		// After stopping, the layer's state is back to CREATED.
		assertEquals(ServiceState.ServiceStateValue.CREATED, multi.getState());
	}

	@Test
	public void theMockGpsReplaysTheRouteAndItsPauseOnlyPauses() throws Exception {
		ActivityMap2 map = startScreen();
		Track recorded = record(map, 3);
		Aplicacion app = Aplicacion.instance;
		// The mock GPS replays the active route, so the recorded track is loaded and activated
		// first.
		RouteTracker.getInstance().activateRoute(TrackDbHelper.loadTrack(recorded.trackId, true, true, false));
		ServiceController<MockGpsService> service = null;
		try {
			map.onNavAction(R.id.mockgps);
			Intent start = Shadows.shadowOf(app).getNextStartedService();
			assertEquals(recorded.trackId, start.getLongExtra("trackid", -1));
			// Robolectric does not run services on its own, so the test builds this one from the
			// started intent.
			service = Robolectric.buildService(MockGpsService.class, start).create().startCommand(0, 1);
			// Registers the service's binder for its component, so binding to MockGpsService
			// reaches this instance.
			Shadows.shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(), service.get().onBind(start));
			// An explicit class, so the pause goes to TaskIntentReceiver directly.
			app.sendBroadcast(new Intent(TaskIntentReceiver.pauseMockAction).setClass(app, TaskIntentReceiver.class));
			ShadowLooper.idleMainLooper();
			assertTrue(service.get().isPaused());
			// Pausing must not stop the service.
			assertEquals(null, Shadows.shadowOf(app).getNextStoppedService());

			// The second press stops the service.
			map.onNavAction(R.id.mockgps);
			assertEquals(MockGpsService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
		} finally {
			if (service != null) service.destroy();
			app.config.compact = false;
			RouteTracker.getInstance().clearRoutes();
		}
	}

	@Test
	public void aTrackDrawnByHandJoinsTheTappedPointsWithStraightLines() throws Exception {
		ActivityMap2 map = startScreen();
		MapViewController view = map.getMapController();
		view.switchMap(view.getCurrentMap(), 12, 1f, true, true, null);
		ShadowLooper.idleMainLooper();
		try {
			map.onNavAction(R.id.nav_crear_trackx);
			RoutePlanner planner = (RoutePlanner) map.routePanel;
			tap(map, 100, 100);
			tap(map, 200, 150);
			// Two taps give a planned route of exactly two points.
			assertEquals(2, planner.plannedRoute.size());
			planner.onOkClick(null);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> map.routePanel == null);
			Track drawn = TrackDbHelper.loadTrack(RouteTracker.getInstance().getCurrentRoute().trackId, true, false, false);
			// The stored track keeps just the two tapped points, with nothing added between them.
			assertEquals(2, drawn.size());
		} finally {
			RouteTracker.getInstance().clearRoutes();
		}
	}

	@Test
	public void aRouteCreationCancelledWhileExtendingLeavesThePlanAsItWas() throws Exception {
		ActivityMap2 map = startScreen();
		MapViewController view = map.getMapController();
		view.switchMap(view.getCurrentMap(), 12, 1f, true, true, null);
		ShadowLooper.idleMainLooper();
		Track extended = new Track();
		ArrayList<unnamed.TrackPoint> points = new ArrayList<>();
		// A three-point route going north is made current, so the planner extends it rather than
		// starting a new one.
		for (int i = 0; i < 3; i++) points.add(new unnamed.TrackPoint(-3.5, 42.5 + i * 0.001, 800, 0));
		extended.getCurrentSegment().setPointsWithLength(points);
		RouteTracker.getInstance().activateRoute(extended);
		try {
			map.onNavAction(R.id.button_routeMeasure);
			RoutePlanner planner = (RoutePlanner) map.routePanel;
			planner.selectRadio.setChecked(true);
			ShadowLooper.idleMainLooper();
			tap(map, 200, 150);
			int segments = planner.plannedRoute.getSegments().size();
			unnamed.FlagHolder cancelled = new unnamed.FlagHolder();
			// Raising the flag before the background build starts makes it stop straight away.
			cancelled.flag = true;
			planner.createTrackInBackground(cancelled);
			ShadowLooper.idleMainLooper();
			// The cancelled build added no segments to the plan.
			assertEquals(segments, planner.plannedRoute.getSegments().size());
			planner.onOkClick(null);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> map.routePanel == null);
			// The saved route holds one segment more than the plan.
			assertEquals(1 + segments, RouteTracker.getInstance().getCurrentRoute().getSegments().size());
		} finally {
			RouteTracker.getInstance().clearRoutes();
		}
	}

	@Test
	public void thePlannerSettingsCloseOnOk() throws Exception {
		ActivityMap2 map = startScreen();
		try {
			map.onNavAction(R.id.nav_crear_trackx);
			ShadowLooper.idleMainLooper();
			map.findViewById(R.id.bt_tweaks).performClick();
			ShadowLooper.idleMainLooper();
			AlertDialog tweaks = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(tweaks.findViewById(R.id.et_rad));
			tweaks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(tweaks.isShowing());
		} finally {
			RouteTracker.getInstance().clearRoutes();
		}
	}

	/** Opens the upload screen the track screen started, fills the login when it asks for one and uploads. */
	@SuppressWarnings("unchecked")
	private static Intent upload(ActivityRouteCreation props, String password) throws Exception {
		Intent started = Shadows.shadowOf(props).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
		if (screen instanceof TrackUploadActivity) {
			TrackUploadActivity up = (TrackUploadActivity) screen;
			up.userEdit.setText("ana");
			up.passEdit.setText(password);
			up.findViewById(R.id.bt_upload).performClick();
			// With an empty password, the upload screen stays open and no result is passed back,
			// so null is returned.
			if (password.isEmpty()) return null;
			await(up::isFinishing);
		}
		// Passes the upload screen's result back to the track screen, just as Android would when
		// that screen finishes.
		Shadows.shadowOf(props).receiveResult(started, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
		return Shadows.shadowOf(screen).getResultIntent();
	}

	/** Starts the stand-ins and points the upload services at them, where "ana" (password "secret", token "t0k") is known and signed in. */
	private static Credentials signInToTheStandIns(UploadServer server, TrackShareServer share) {
		server.start();
		share.start();
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		Credentials account = app.getAccount();
		server.users.put("ana", "secret");
		share.users.put("ana", "secret");
		server.tokens.add("t0k");
		// mapmytracks goes to the share server; every other service goes to a path on the upload
		// server, under ServiceUrls.PREFIX plus its settings key.
		android.content.SharedPreferences.Editor urls = PreferenceStore.defaultPrefs().edit().putString("mapmytracks_url", share.url() + "/mapmytracks/");
		for (String[] s : new String[][]{{"om_server", "account"}, {"trainingstagebuch", "trainingstagebuch"}, {"velohero", "velohero"},
				{"osm_api", "osm"}, {"strava", "strava"}, {"ibpindex", "ibp"}})
			urls.putString(ServiceUrls.PREFIX + s[0], server.url(s[1]));
		urls.commit();
		// Token expiry is in seconds, an hour from now.
		long later = System.currentTimeMillis() / 1000 + 3600;
		StravaPrefs.save(app, "STRAVA_STATS_PREFERENCES", "t0k", "r", later, "Ana");
		StravaPrefs.save(app, "OSM_STATS_PREFERENCES", "t0k", "r", later, "Ana");
		account.id = 7;
		account.userOk = true;
		account.user = account.login = account.displayName = "ana";
		account.password = "secret";
		return account;
	}

	/** Signs the account out and stops the stand-ins. */
	private static void signOutOfTheStandIns(Credentials account, UploadServer server, TrackShareServer share) {
		account.id = -1;
		account.userOk = false;
		account.user = account.login = account.password = null;
		server.stop();
		share.stop();
	}

	@Test
	public void theTrackGoesToEachServiceAndWhatTheyGiveComesBack() throws Exception {
		UploadServer server = new UploadServer();
		TrackShareServer share = new TrackShareServer();
		Credentials account = signInToTheStandIns(server, share);
		try {
			ActivityMap2 map = startScreen();
			record(map, 4);
			ActivityRouteCreation props = openTrackScreen(map);
			// The first attempt has no password and must return null.
			props.onUploadChosen(null, 2); // Trainingstagebuch, first without the password
			assertEquals(null, upload(props, ""));
			// Chosen again for the real upload; the loop skips re-choosing 2 because of this call
			// but still uploads for it.
			props.onUploadChosen(null, 2);
			for (int which = 0; which <= 6; which++) {
				if (which != 2) props.onUploadChosen(null, which);
				upload(props, "secret");
			}
			// Upload 0 (the account's service) and upload 4 (Strava) supply the ids the track
			// keeps.
			assertEquals(server.uploads.get(0).id, props.track.lastSavedId); // the account's id for it
			assertEquals("ana", props.track.filePath);
			assertEquals(server.uploads.get(4).id, props.track.parentId); // Strava's
			// Of the services chosen, these reach the upload server in this order; mapmytracks
			// goes to the share server.
			assertEquals("[account, trainingstagebuch, osm, velohero, strava]", server.uploads.stream().map(u -> u.service).collect(java.util.stream.Collectors.toList()).toString());
			assertEquals(1, share.tracks("mapmytracks").size());
			assertTrue(server.uploads.get(2).gpx.contains("<trkpt"));

			props.onClickIbpStats(null);
			upload(props, "secret");
			assertEquals("IBP6", props.track.getTrackInfo().ref);
			assertNotNull(props.track.getTrackInfo().result);
		} finally {
			signOutOfTheStandIns(account, server, share);
		}
	}

	@Test
	public void atATracksEndTheTrackIsUploadedToEachServiceTheSettingsName() throws Exception {
		UploadServer server = new UploadServer();
		TrackShareServer share = new TrackShareServer();
		Credentials account = signInToTheStandIns(server, share);
		try {
			// the logins the upload screens keep
			ActivityMap2 map = startScreen("auto_integration", "OruxMaps/SICAMI , Strava , GoogleFit , Trainingstagebuch , MapMyTracks , OSM",
					"trainingstagebuch_user", "ana", "trainingstagebuch_pass", "secret", "mapmytracks_user", "ana", "mapmytracks_pass", "secret");
			record(map, 4);
			ActivityRouteCreation props = openTrackScreen(map);
			props.onClickOk(null);
			// Saving the track starts the automatic uploads: four to the upload server and one to
			// the share server.
			await(() -> server.uploads.size() == 4 && share.tracks("mapmytracks").size() == 1);
			assertEquals("[account, strava, trainingstagebuch, osm]", server.uploads.stream().map(u -> u.service).collect(java.util.stream.Collectors.toList()).toString());
			assertEquals(1, share.tracks("mapmytracks").size());
			assertTrue(server.uploads.get(2).gpx.contains("<trkpt"));
		} finally {
			signOutOfTheStandIns(account, server, share);
		}
	}

	@Test
	public void theAutomaticExportWritesEachFormatTheSettingsOffer() throws Exception {
		Track track = storedTrack();
		Aplicacion app = Aplicacion.instance;
		String[] offered = app.getResources().getStringArray(R.array.prefs_auto_export_values);
		File dir = new File(app.config.exportFolder);
		// Asks for every format the settings list offers.
		app.config.autoExportFormats = String.join(",", offered);
		ExportUtils.exportTrackById(track.trackId);
		TreeSet<String> written = new TreeSet<>(), labels = new TreeSet<>();
		for (File f : dir.listFiles()) written.add(f.getName().substring(f.getName().lastIndexOf('.') + 1));
		for (String label : offered) labels.add(label.toLowerCase(Locale.US));
		// File extensions are compared as lower-case sets, so each offered format must write a
		// file with its own extension and no others. Repeated extensions collapse into one entry.
		assertEquals(labels, written);
	}

	/** A stored track of three points a minute apart; the export folder is a new one. */
	private static Track storedTrack() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		Track track = new Track();
		ArrayList<TrackPoint> points = new ArrayList<>();
		// A fixed start time plus one minute per point keeps the exported times the same on every
		// run.
		for (int i = 0; i < 3; i++) points.add(new TrackPoint(-3.5, 42.5 + i * 0.001, 800, 1_700_000_000_000L + i * 60_000L));
		track.getCurrentSegment().setPointsWithLength(points);
		track.setBaseName("Ridge");
		TrackDbHelper.insertTrack(track);
		File dir = new File(app.getCacheDir(), "export");
		dir.mkdirs();
		// A folder of its own under the cache keeps files from other runs out of the listing.
		app.config.exportFolder = dir.getAbsolutePath();
		return track;
	}

	@Test
	public void theTrackScreensExportWritesTheFormatEachLabelNames() throws Exception {
		Track track = storedTrack();
		Aplicacion app = Aplicacion.instance;
		ActivityRouteCreation props = Robolectric.buildActivity(ActivityRouteCreation.class,
				new Intent(app, ActivityRouteCreation.class).putExtra("track_id", track.trackId)).setup().get();
		await(() -> props.track != null);
		String[] labels = app.getResources().getStringArray(R.array.entries_list_export_tracks1);
		// Only the first seven export labels are tried.
		for (int i = 0; i < 7; i++) {
			// Reset first, so the wait ends on this export's toast and not on the last one.
			ShadowToast.reset();
			props.onExportChosen(null, i);
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			String said = String.valueOf(ShadowToast.getTextOfLatestToast()).toLowerCase(Locale.US);
			// FIT has no writer: nothing is written, and the screen says so
			assertTrue(labels[i] + ": " + said, labels[i].equals("FIT") ? said.equals(app.getString(R.string.error_file_create).toLowerCase(Locale.US))
					: said.endsWith("." + labels[i].toLowerCase(Locale.US)));
		}
	}

	private static java.lang.ref.WeakReference<android.view.View> sheetGivenABehaviour() {
		// Built in its own method so no strong reference stays in the test's frame once the weak
		// reference is returned.
		android.widget.FrameLayout sheet = new android.widget.FrameLayout(RuntimeEnvironment.getApplication());
		com.obdera.oruxmaps.misviews.tools.TopSheetBehavior.from(sheet).setState(com.obdera.oruxmaps.misviews.tools.TopSheetBehavior.STATE_COLLAPSED);
		return new java.lang.ref.WeakReference<>(sheet);
	}

	@Test
	public void aTopSheetNoLongerUsedIsCollected() throws Exception {
		java.lang.ref.WeakReference<android.view.View> sheet = sheetGivenABehaviour();
		// Up to 50 collections, 20 ms apart; the view only goes once nothing static still reaches
		// it through the behaviour.
		for (int i = 0; i < 50 && sheet.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertTrue(sheet.get() == null);
	}
}
