/*
 * Robolectric tests that open the waypoint screens from the map's navigation actions or build them
 * directly, act on them, and hand each screen's recorded result back to the map with
 * receiveResult. Checks then read state that outlives the screens: the RouteTracker and
 * OverlayLayerManager singletons, stored tracks in TrackRepository, toasts, preferences and the
 * requests seen by stub Overpass and OSM API servers. Each test starts with no stored waypoints.
 * After each test, tracking is reset and the cached search clients are dropped, so the next test
 * starts clean. A stub server's URL is written into preferences under a ServiceUrls.PREFIX key
 * before the screen that calls it is built, and the server is stopped in a finally block.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.OsmLoginActivity;
import com.obdera.oruxmaps.actividades.integracion.StravaPrefs;
import com.obdera.oruxmapsbeta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.OsmApiServer;
import stubs.server.OsmData;
import stubs.server.OverpassServer;
import unnamed.AppPreferencesLoader;
import unnamed.MapInfo;
import unnamed.MapOverlayItem;
import unnamed.OverlayLayerManager;
import unnamed.PoiSearchFragment2;
import unnamed.PreferenceStore;
import unnamed.RouteTracker;
import unnamed.ServiceUrls;
import unnamed.Track;
import unnamed.TrackPoint;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.WaypointAlarm;

/** The waypoint screens as the main screen starts them: lists, searches, geocaches, navigation, OSM. */
@RunWith(RobolectricTestRunner.class)
public class WaypointScreensTest {

	/**
	 * The application Robolectric created for the test, cast so its config, extras and startup
	 * wait can be used.
	 */
	private final Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();

	/**
	 * Polls up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so
	 * that callbacks posted by background work run. If the condition holds after three rounds, the
	 * loop exits with i at 3.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One more idle runs anything the last background step posted. The assertion then fails
		// the test if the condition never became true.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Builds the map through create, start and resume after startup has finished. It then empties
	 * the tracker's routes and tracking so that route assertions begin from nothing.
	 */
	private ActivityMap2 startMap() {
		app.waitForStartup();
		ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		ShadowLooper.idleMainLooper();
		RouteTracker.getInstance().resetTracking();
		RouteTracker.getInstance().clearRoutes();
		return map;
	}

	/** Two stored waypoints near Burgos; their ids. */
	private static long[] storeTwo(boolean osm) {
		// The coordinates are passed longitude first, then latitude. The OSM variant uses MapInfo,
		// the plain one uses Waypoint, with the same positions and titles.
		MapOverlayItem a = osm ? new MapInfo(null, 0, 0, -3.70, 42.34, 0, new Date(), 91, "Fountain", "")
				: new Waypoint(null, 0, 0, -3.70, 42.34, 0, new Date(), 1, "Fountain", "");
		MapOverlayItem b = osm ? new MapInfo(null, 0, 0, -3.69, 42.35, 0, new Date(), 91, "Bench", "")
				: new Waypoint(null, 0, 0, -3.69, 42.35, 0, new Date(), 1, "Bench", "");
		// Only the OSM point gets a tag. The upload test later expects amenity=drinking_water on
		// the first node the server creates.
		if (osm) ((MapInfo) a).addEntriesFromMap(java.util.Collections.singletonMap("amenity", "drinking_water"));
		TrackRepository.setTrackStatus(a, 0);
		TrackRepository.setTrackStatus(b, 1);
		// The ids are read after the setTrackStatus calls.
		return new long[]{a.trackId, b.trackId};
	}

	private static <T extends android.app.Activity> T open(Class<T> type, Intent started) {
		// Checks that the started intent targets the expected screen, so a wrong screen fails here
		// rather than when the built activity is used.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static ActivityWaypoints2 checkAll(ActivityWaypoints2 list, int rows) throws InterruptedException {
		// Selecting all before the cursor holds every row would check fewer items than the caller
		// expects.
		await(() -> list.adapter.getCursor() != null && list.adapter.getItemCount() == rows);
		list.showDialogById(118, null); // select all
		return list;
	}

	@Before
	public void noWaypoints() {
		app.waitForStartup();
		// Clears every track found with category -1. Counts such as the four expected after the
		// GPX import therefore include only this test's points.
		TrackRepository.removeTracks(TrackRepository.findTracksByCategory(-1, false));
	}

	@After
	public void stopNavigation() {
		// RouteTracker is a singleton, so navigation a test switches on would otherwise carry into
		// the next test.
		RouteTracker.getInstance().resetTracking();
	}

	@Test
	public void onlineSearchOpensAroundTheMapAndGoesToAPoint() {
		ActivityMap2 map = startMap();
		// a stored engine that is not one falls back to Nominatim
		PreferenceStore.getDefaultPreferences().edit().putString("geoc_eng2", "nonsense").commit();
		// The search screen is started for a result, and that intent is read back to build the
		// screen and to deliver its result.
		map.onNavAction(R.id.button_search_osm);
		Intent started = Shadows.shadowOf(map).getNextStartedActivityForResult().intent;
		// The map passes its visible box as four numbers.
		assertEquals(4, started.getDoubleArrayExtra("bbox").length);
		ActivityPoiSearch search = open(ActivityPoiSearch.class, started);
		ShadowLooper.idleMainLooper();
		assertFalse(search.isFinishing());
		PoiSearchFragment2 form = (PoiSearchFragment2) search.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
		// The form is centred on the latitude the map sent.
		assertEquals(started.getDoubleExtra("lat", 0), form.getLat(), 1e-9);
		// The unrecognised engine name leaves Nominatim as the entry at index 3.
		assertEquals("Nominatim", search.geocoderNames[3]);

		// one point found, "direct to": the map goes there and guides to it
		app.putExtra("poi_data", new Waypoint(null, 0, 0, -3.6, 42.3, 0, new Date(), 1, "Castle", ""));
		// The found point travels through the application's extras, not the result intent, so it
		// is put first. Result code 0 with wpt_directto should make the tracker guide to it with a
		// WaypointAlarm listener.
		Shadows.shadowOf(map).receiveResult(started, 0, new Intent().putExtra("wpt_directto", true));
		assertTrue(RouteTracker.getInstance().geocaching);
		assertTrue(RouteTracker.getInstance().serviceListener instanceof WaypointAlarm);
	}

	@Test
	public void importOfAFileWithNoCachesIsNotReportedAsDone() throws Exception {
		ActivityMap2 map = startMap();
		// The file holds text that is not a cache format.
		File bad = new File(app.getCacheDir(), "notes.txt");
		Files.write(bad.toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
		map.onNavAction(R.id.nav_caches);
		ActivityCaches caches = open(ActivityCaches.class, Shadows.shadowOf(map).getNextStartedActivityForResult().intent);
		await(() -> caches.loaded);
		// Action 20 starts the file picker for a result.
		caches.handleAction(20);
		Intent pick = Shadows.shadowOf(caches).getNextStartedActivityForResult().intent;
		Intent picked = new Intent();
		picked.setClipData(ClipData.newRawUri("", Uri.fromFile(bad)));
		// -1 is Activity.RESULT_OK. The picked file arrives as ClipData, the form used when
		// several files are chosen.
		Shadows.shadowOf(caches).receiveResult(pick, -1, picked);
		String done = app.getString(R.string.msg_cache_ok), none = app.getString(R.string.no_caches);
		// Waiting for either message means a wrong success toast fails on the assertion below
		// instead of timing out.
		await(() -> done.equals(ShadowToast.getTextOfLatestToast()) || none.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(none, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categorySearchAtALowZoomAsksForABoxWithinTheWorld() throws Exception {
		// The stub answers every query with one cafe node.
		OverpassServer overpass = new OverpassServer(new OsmData("<osm version=\"0.6\"><node id=\"1\" lat=\"42.34\" lon=\"-3.70\">"
				+ "<tag k=\"amenity\" v=\"cafe\"/><tag k=\"name\" v=\"Cafe Plaza\"/></node></osm>"));
		overpass.start();
		try {
			// The URL is stored before the map and search screens are built, so the search client
			// is created against the stub.
			PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "overpass", overpass.url()).commit();
			ActivityMap2 map = startMap();
			MapViewController mc = map.getMapController();
			// The test's name ties this map switch to a low zoom level, where the visible box is
			// large.
			mc.switchMap(mc.getCurrentMap(), 0, 1f, true, true, null);
			map.onNavAction(R.id.button_search_osm);
			ActivityPoiSearch search = open(ActivityPoiSearch.class, Shadows.shadowOf(map).getNextStartedActivityForResult().intent);
			ShadowLooper.idleMainLooper();
			PoiSearchFragment2 form = (PoiSearchFragment2) search.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
			form.categorySpinner.setSelection(1); // food and drink
			form.search();
			await(() -> form.adapter.getItemCount() == 1);
			// Overpass writes a bounding box as (south,west,north,east). The regex captures those
			// four numbers from the first query the stub received.
			java.util.regex.Matcher box = java.util.regex.Pattern.compile("\\(([-0-9.]+),([-0-9.]+),([-0-9.]+),([-0-9.]+)\\)").matcher(overpass.queries.get(0));
			assertTrue(box.find());
			// Latitudes must stay within ±90 and longitudes within ±180. A query holding
			// (-95.0,-200.0,95.0,200.0) would fail, and the message shows the query.
			assertTrue(overpass.queries.get(0), Double.parseDouble(box.group(1)) >= -90 && Double.parseDouble(box.group(2)) >= -180
					&& Double.parseDouble(box.group(3)) <= 90 && Double.parseDouble(box.group(4)) <= 180);
		} finally {
			overpass.stop();
		}
	}

	@Test
	public void categorySearchAroundAPointTakesTheNewRadius() throws Exception {
		// The cafe sits 0.05 degrees north of the search point.
		OverpassServer overpass = new OverpassServer(new OsmData("<osm version=\"0.6\"><node id=\"1\" lat=\"42.39\" lon=\"-3.70\">"
				+ "<tag k=\"amenity\" v=\"cafe\"/><tag k=\"name\" v=\"Cafe Norte\"/></node></osm>"));
		overpass.start();
		try {
			PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "overpass", overpass.url()).commit();
			// The search screen is built directly with a centre point, with no map involved.
			ActivityPoiSearch search = Robolectric.buildActivity(ActivityPoiSearch.class,
					new Intent(app, ActivityPoiSearch.class).putExtra("lat", 42.34).putExtra("lon", -3.70)).setup().get();
			ShadowLooper.idleMainLooper();
			PoiSearchFragment2 form = (PoiSearchFragment2) search.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
			form.categorySpinner.setSelection(1); // food and drink
			form.radiusInput.setText("2");
			form.search();
			// An empty result cannot be told apart from a search still running by the item count,
			// so the wait is for the Success state.
			await(() -> form.viewModel.getResults().getValue() instanceof com.obdera.oruxmaps.data.overpass.OverpassSearchResult.Success);
			assertEquals(0, form.adapter.getItemCount());
			// the cafe lies 5.6 km north: a second search with a 10 km radius finds it
			form.radiusInput.setText("10");
			form.search();
			await(() -> form.adapter.getItemCount() == 1);
		} finally {
			overpass.stop();
		}
	}

	/** The search screen's clients keep the address of their first use: later tests point them elsewhere. */
	@After
	public void forgetTheSearchClients() throws Exception {
		// Both fields are static, so set(null, null) clears them. A renamed field makes
		// getDeclaredField throw NoSuchFieldException, which fails every test at teardown.
		for (java.lang.reflect.Field client : new java.lang.reflect.Field[]{unnamed.OverpassRepository.class.getDeclaredField("instance"),
				com.obdera.oruxmaps.data.api.PlaceSearchClient.class.getDeclaredField("_instance")}) {
			client.setAccessible(true);
			client.set(null, null);
		}
	}

	@Test
	public void waypointListShowsCheckedPointsOverTheMapAsARouteAndImportsFiles() throws Exception {
		ActivityMap2 map = startMap();
		storeTwo(false);
		map.onNavAction(R.id.nav_wpts);
		Intent started = Shadows.shadowOf(map).getNextStartedActivityForResult().intent;
		ActivityWaypoints2 list = open(ActivityWaypoints2.class, started);
		// Waits until the cursor has loaded both stored points.
		await(() -> list.adapter.getCursor() != null && list.adapter.getItemCount() == 2);
		// The cursor is moved to the first row because readWaypoint reads the current row.
		list.adapter.getCursor().moveToFirst();
		assertFalse("a distance, not NaN", Double.isNaN(list.createItem(list.dbHelper.readWaypoint(list.adapter.getCursor()), list.nameCache).distance));
		// nothing checked: the list stays
		list.onMenuAction(17);
		assertFalse(list.isFinishing());

		// Action 17 runs again, now with both rows checked.
		checkAll(list, 2).onMenuAction(17); // over the map, as a layer
		ShadowActivity result = Shadows.shadowOf(list);
		// Robolectric does not carry a result from one built activity to another, so the list's
		// recorded result code and intent are passed to the map by hand.
		Shadows.shadowOf(map).receiveResult(started, result.getResultCode(), result.getResultIntent());
		List<?> overlays = OverlayLayerManager.getInstance().overlays;
		// The newest overlay is a Track holding one marker per checked waypoint.
		assertEquals(2, ((Track) overlays.get(overlays.size() - 1)).getMarkers().size());

		// The same started intent opens a fresh list. The waypoints are still stored, so two rows
		// load again.
		ActivityWaypoints2 list2 = checkAll(open(ActivityWaypoints2.class, started), 2);
		list2.onMenuAction(4); // as a route
		Shadows.shadowOf(map).receiveResult(started, Shadows.shadowOf(list2).getResultCode(), Shadows.shadowOf(list2).getResultIntent());
		Track route = RouteTracker.getInstance().getCurrentRoute();
		assertEquals(2, route.getMarkers().size());
		// The route's segment gets one point per waypoint.
		assertEquals(2, route.getCurrentSegment().size());

		// the import button picks files: two waypoints of a GPX file join the list
		File gpx = new File(app.getCacheDir(), "two.gpx");
		Files.write(gpx.toPath(), ("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"42.1\" lon=\"-3.1\"><name>Well</name></wpt>"
				+ "<wpt lat=\"42.2\" lon=\"-3.2\"><name>Hut</name></wpt></gpx>").getBytes(StandardCharsets.UTF_8));
		ActivityWaypoints2 list3 = open(ActivityWaypoints2.class, started);
		// Action 14 should start a document picker.
		list3.onMenuAction(14);
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(list3).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		// This time the file comes as the result's data URI rather than as ClipData.
		Shadows.shadowOf(list3).receiveResult(pick.intent, -1, new Intent().setData(Uri.fromFile(gpx)));
		// Two stored points plus the two wpt elements of the GPX file give four.
		await(() -> TrackRepository.findTracksByCategory(-1, false).size() == 4);
	}

	@Test
	public void checkedWaypointsOpenInTheOtherListAndItsLargeListChoiceIsKept() throws Exception {
		app.waitForStartup();
		long[] ids = storeTwo(false);
		ActivityWaypoints2 list = checkAll(Robolectric.buildActivity(ActivityWaypoints2.class).setup().get(), 2);
		// Action 19 starts the other list with the checked ids in the "poiss" extra.
		list.onMenuAction(19);
		Intent started = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
		long[] sent = started.getLongArrayExtra("poiss");
		// The ids are sorted so the comparison does not depend on the order the list sends them.
		java.util.Arrays.sort(sent);
		assertEquals(ids[0] + "," + ids[1], sent[0] + "," + sent[1]);
		ActivityWaypoints other = open(ActivityWaypoints.class, started);
		await(() -> other.ready);
		assertEquals(2, other.displayedList.size());

		// the large-list choice of that list is read back into the flag the track screen reads
		other.disableLargeWarning();
		// Setting the flag false first proves that the loader below is what sets it.
		app.config.xLocked = false;
		// Reads the preferences named by config.placeholder, where the other list stored its
		// choice.
		new AppPreferencesLoader().loadConnectionPreferences(PreferenceStore.getPreferences(app.config.placeholder));
		assertTrue(app.config.xLocked);
	}

	@Test
	public void waypointNavigationAndAlarmFollowTheRoute() throws Exception {
		ActivityMap2 map = startMap();
		// no route: nothing starts
		map.onNavAction(R.id.nav_rut_nav);
		assertFalse(RouteTracker.getInstance().wptNav);
		assertEquals(app.getString(R.string.no_wpts_curr), ShadowToast.getTextOfLatestToast());

		// Two waypoints 0.01 degrees of longitude apart at latitude 42.3, each paired with a
		// matching track point for the segment.
		Track route = new Track();
		ArrayList<TrackPoint> points = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			route.addMarker(new Waypoint(null, 0, 0, -3.7 + i / 100.0, 42.3, 0, new Date(), 1, "W" + i, ""), false, true);
			points.add(new TrackPoint(-3.7 + i / 100.0, 42.3, 0, 0));
		}
		route.getCurrentSegment().setPointsWithLength(points);
		RouteTracker.getInstance().activateRoute(route);
		// The action toggles. The first call starts waypoint navigation at the first marker, and
		// the second call stops it.
		map.onNavAction(R.id.nav_rut_nav);
		assertTrue(RouteTracker.getInstance().wptNav);
		assertEquals("W0", RouteTracker.getInstance().getCurrentWaypoint().getTitle());
		map.onNavAction(R.id.nav_rut_nav);
		assertFalse(RouteTracker.getInstance().wptNav);

		// The waypoint alarm also toggles, and turning it on also starts following the route.
		map.onNavAction(R.id.nav_rut_walarm);
		assertTrue(RouteTracker.getInstance().waypointWarning);
		assertTrue("following the route", RouteTracker.getInstance().tracking);
		map.onNavAction(R.id.nav_rut_walarm);
		assertFalse(RouteTracker.getInstance().waypointWarning);

		// "navigate to" a waypoint of the list
		long[] ids = storeTwo(false);
		map.onNavAction(R.id.nav_wpts);
		Intent started = Shadows.shadowOf(map).getNextStartedActivityForResult().intent;
		// Result code 575 carries a "ruta" array holding only the second stored id, which is
		// "Bench".
		Shadows.shadowOf(map).receiveResult(started, 575, new Intent().putExtra("ruta", new long[]{ids[1]}));
		assertTrue(RouteTracker.getInstance().geocaching);
		assertEquals("Bench", RouteTracker.getInstance().getCurrentWaypoint().getTitle());
	}

	@Test
	public void geocachesImportedStayInTheirList() throws Exception {
		ActivityMap2 map = startMap();
		// A .loc file with one cache.
		File loc = new File(app.getCacheDir(), "one.loc");
		Files.write(loc.toPath(), "<loc><waypoint><name id=\"GC1A\">Oak cache</name><coord lat=\"42.3\" lon=\"-3.7\"/></waypoint></loc>"
				.getBytes(StandardCharsets.UTF_8));
		// A GeoJSON file with one point.
		File json = new File(app.getCacheDir(), "one.geojson");
		Files.write(json.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"Rock cache\"},"
				+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[-3.6,42.4]}}]}").getBytes(StandardCharsets.UTF_8));
		File bad = new File(app.getCacheDir(), "notes.txt");
		Files.write(bad.toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
		map.onNavAction(R.id.nav_caches);
		Intent started = Shadows.shadowOf(map).getNextStartedActivityForResult().intent;
		ActivityCaches caches = open(ActivityCaches.class, started);
		await(() -> caches.loaded);
		caches.handleAction(20);
		Intent pick = Shadows.shadowOf(caches).getNextStartedActivityForResult().intent;
		// Three files are picked at once in one ClipData.
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(loc));
		clip.addItem(new ClipData.Item(Uri.fromFile(json)));
		clip.addItem(new ClipData.Item(Uri.fromFile(bad)));
		Intent picked = new Intent();
		picked.setClipData(clip);
		Shadows.shadowOf(caches).receiveResult(pick, -1, picked);
		// Each valid file adds one cache and the text file adds none, giving two.
		await(() -> caches.allItems.size() == 2);

		ActivityCaches again = open(ActivityCaches.class, started);
		// A fresh screen loading the same two caches shows the import was stored, not only held in
		// the first screen's memory.
		await(() -> again.loaded && again.allItems.size() == 2);
	}

	@Test
	public void osmPointsUploadOnceSignedIn() throws Exception {
		app.waitForStartup();
		// The stub OSM API starts with no data and records the nodes uploaded to it.
		OsmApiServer server = new OsmApiServer(new OsmData("<osm/>"));
		server.start();
		try {
			PreferenceStore.getDefaultPreferences().edit().putString(ServiceUrls.PREFIX + "osm_api", server.url()).commit();
			// Saving null and zero values under this key leaves the list without a usable sign-in,
			// which the first upload attempt needs.
			StravaPrefs.save(app, "OSM_STATS_PREFERENCES", null, null, 0, null);
			storeTwo(true);
			ActivityWaypoints2 list = checkAll(Robolectric.buildActivity(ActivityWaypoints2.class).setup().get(), 2);
			// not signed in: "Not osm", nothing sent
			list.onMenuAction(R.id.bt_up_osm);
			ShadowLooper.idleMainLooper();
			// Entering an empty description confirms the upload.
			list.onDescriptionEntered(new android.widget.EditText(list), null, 0);
			await(() -> app.getString(R.string.not_osm).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(server.nodes.isEmpty());

			OsmLoginActivity login = Robolectric.buildActivity(OsmLoginActivity.class).setup().get();
			((android.view.ViewGroup) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
			assertNotNull(StravaPrefs.load(app, "OSM_STATS_PREFERENCES"));
			// The same upload is retried now that sign-in data exists.
			list.onDescriptionEntered(new android.widget.EditText(list), null, 0);
			// Waits until each selected point has an id of at least 1000, the ids the stub assigns
			// to created nodes.
			await(() -> list.getSelectedItems().stream().allMatch(i -> ((MapInfo) ((ActivityWaypointsBase.WaypointItem) i).waypoint).getId() >= 1000));
			assertEquals(2, server.nodes.size());
			// Node 1000 carries the amenity tag that storeTwo gave the fountain.
			assertEquals("drinking_water", server.nodes.get(1000L).tags.get("amenity"));
		} finally {
			server.stop();
		}
	}
}
