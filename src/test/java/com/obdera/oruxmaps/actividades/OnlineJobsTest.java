/*
 * Drives the app's online features end to end under Robolectric: search and rescue sessions and
 * searches, a device-position tracking server, two live-tracking services and the weather
 * forecast, each against a local stub server. Each test acts as a user would, through the map
 * screen's drawer and navigation entries, list screens, dialogs and activity results handed back
 * by hand. It then checks the app's shared state, toasts and what the stub server received. setUp
 * waits for the application's startup, tearDown destroys a map screen only if the test opened one,
 * and await polls the main looper so results posted from background threads arrive.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.mapas.LiveTrackingService;
import com.obdera.oruxmaps.mapas.OkMapLiveTrackingService;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmapsbeta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import unnamed.AlertDialog2;
import unnamed.Credentials;
import unnamed.LocationEvent;
import unnamed.PreferenceStore;
import unnamed.SarController;
import unnamed.SarDatabase;
import unnamed.SearchRepository;
import unnamed.ServiceState;
import unnamed.ServiceUrls;
import unnamed.Track;
import unnamed.TrackImporter;
import unnamed.UserProfiles;

import stubs.server.SarServer;
import stubs.server.TraccarServer;
import stubs.server.TrackShareServer;
import stubs.server.WeatherServer;

/** The online services and search and rescue, as a user reaches them from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

	private Aplicacion app;
	/**
	 * Null unless startMap ran in this test; tearDown relies on that to skip tests that never
	 * opened the map screen.
	 */
	private ActivityController<ActivityMap2> screen;

	@Before
	public void setUp() {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		// Blocks until the application's startup work is done, since every test uses its
		// configuration, databases and service registry; idling then runs what startup posted to
		// the main looper.
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
	}

	/** Waits for the condition, and fails when it does not come. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of about 10 ms, roughly 5 s. Each round first runs the main looper so
		// results posted by background threads are delivered, then sleeps to give those threads
		// time.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One last drain, so a result posted during the final sleep still counts before the
		// assertion fails the test.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	private ActivityMap2 startMap() {
		// setup() takes the activity through create, start and resume; idling then runs the work
		// the screen posted while coming up.
		screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	/** A search of the signed-in user with one open session and two placed targets, Ben found. */
	private SarSearch saveSearch() {
		// Signs a user in first, because the SAR list finishes and opens the login screen when
		// there is no account, as the last test shows.
		UserProfiles.saveUserProfile(new Credentials(1L, "sar@example.org", "pw", "Sar", "", new Date(0), 0, 70f, 175f, true, 0L));
		app.loadAccount(false);
		SarSearch search = new SarSearch("Lost hiker", "north face");
		search.setAsOwner(true);
		search.sessions.add(new SarSession(search.getId(), "Day 1", ""));
		for (String name : new String[]{"Ana", "Ben"}) {
			SarTarget t = new SarTarget(search.getId(), name, "");
			t.setLostDate(1000L);
			// Ana is placed at 43.30, -8.40 and Ben at 43.31, -8.41; only Ben gets a found date,
			// which the shared file check later relies on.
			t.setLocationLatCoordinates(name.equals("Ana") ? 43.30 : 43.31);
			t.setLocationLonCoordinates(name.equals("Ana") ? -8.40 : -8.41);
			if (name.equals("Ben")) t.setFoundDate(2000L);
			search.targets.add(t);
		}
		// The database is opened only for this save and closed again, so the screens under test
		// open it on their own.
		SarDatabase db = SarDatabase.getInstance();
		db.open();
		db.saveSearch(search);
		db.close();
		return search;
	}

	/**
	 * Clicks confirm on the latest AlertDialog2, idling before so the dialog is shown and after so
	 * the work its click posts has run.
	 */
	private static void confirmDialog() {
		ShadowLooper.idleMainLooper();
		((AlertDialog2) ShadowDialog.getLatestDialog()).confirmButton.performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sarSessionStartedFromTheDrawerRunsOnTheMapUntilItsNotificationStopsIt() throws Exception {
		saveSearch();
		// Granted up front so starting the session is not held up by location or notification
		// permission requests.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
		Intent bind = new Intent(app, SearchingService.class);
		// Registers the binder of a real SearchingService for this intent's component, so when the
		// session binds to the service it gets that binder.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(SearchingService.class, bind).create().get().onBind(bind));
		ActivityMap2 map = startMap();
		// The SAR drawer entry starts the search list for a result; the map is then paused, as it
		// would be behind the list.
		map.onDrawerItem(map.drawerIds.indexOf(R.id.nav_sar));
		ShadowActivity.IntentForResult toList = Shadows.shadowOf(map).getNextStartedActivityForResult();
		assertEquals(ActivitySarListManager.class.getName(), toList.intent.getComponent().getClassName());
		screen.pause();

		// the list: the search is opened, and its session started from the search's screen
		ActivitySarListManager list = Robolectric.buildActivity(ActivitySarListManager.class, toList.intent).setup().get();
		await(() -> !list.items.isEmpty());
		// Tapping the only search opens its properties screen for a result.
		list.onItemClick(list.items.get(0), null);
		ShadowActivity.IntentForResult toSearch = Shadows.shadowOf(list).getNextStartedActivityForResult();
		ActivitySarProperties search = Robolectric.buildActivity(ActivitySarProperties.class, toSearch.intent).setup().get();
		await(() -> search.viewModel.search != null);
		// The menu item that starts the session asks first, so the confirmation must be accepted
		// before the screen finishes.
		Shadows.shadowOf(search).clickMenuItem(400);
		confirmDialog();
		await(search::isFinishing);
		// Results are passed back by hand, in order: the search screen's to the list, which then
		// finishes with RESULT_OK, and below the list's to the map.
		Shadows.shadowOf(list).receiveResult(toSearch.intent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
		await(list::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(list).getResultCode());

		// back on the map: the session runs and the map draws it
		Shadows.shadowOf(map).receiveResult(toList.intent, Activity.RESULT_OK, Shadows.shadowOf(list).getResultIntent());
		// The map picks up the session once resumed; the controller's session is set later, hence
		// the await.
		screen.resume();
		SarController sar = SarController.getInstance();
		await(() -> sar.session != null);
		assertEquals("Lost hiker", sar.search.getName());
		assertEquals("Day 1", sar.session.getName());
		// The session takes the registry slot at SAR's ordinal, and its map layer joins the map's
		// overlays.
		assertSame(sar, app.serviceRegistry.getServices().get(ServiceState.LoggerType.SAR.ordinal()));
		assertTrue(map.getMapController().overlays.contains(sar.getMapContext()));

		// the notification's stop action ends it
		new TaskIntentReceiver().onReceive(app, new Intent(TaskIntentReceiver.stopSarAction));
		// The stop action must switch sarActive off, empty the registry slot and remove the
		// overlay from the map.
		ShadowLooper.idleMainLooper();
		assertFalse(app.config.sarActive);
		assertNull(app.serviceRegistry.getServices().get(ServiceState.LoggerType.SAR.ordinal()));
		assertFalse(map.getMapController().overlays.contains(sar.getMapContext()));
	}

	@Test
	public void searchSyncedSharedAndImportedInTheSarList() throws Exception {
		SarSearch saved = saveSearch();
		SarServer server = new SarServer();
		server.start();
		try {
			// Points the SAR client at the stub; commit writes at once, so the list built next
			// reads this URL.
			PreferenceStore.getPreferences(app.config.placeholder).edit().putString("sar_server_url", server.url()).commit();
			ActivitySarListManager list = Robolectric.buildActivity(ActivitySarListManager.class).setup().get();
			await(() -> !list.items.isEmpty());
			// the search edited in its screen is synced with the server
			list.onItemClick(list.items.get(0), null);
			ShadowActivity.IntentForResult toSearch = Shadows.shadowOf(list).getNextStartedActivityForResult();
			// An OK result carrying the saved search with updated=true is what starts the sync;
			// afterwards the stub holds a KMZ under that search's id.
			Shadows.shadowOf(list).receiveResult(toSearch.intent, Activity.RESULT_OK, new Intent().putExtra("uuid", saved).putExtra("updated", true));
			await(() -> ShadowToast.showedToast("Sync ok"));
			assertNotNull(server.searches.get(saved.getId()).kmz);

			// shared from the search's screen: the file holds the found target
			ActivitySarProperties search = Robolectric.buildActivity(ActivitySarProperties.class, toSearch.intent).setup().get();
			await(() -> search.viewModel.search != null);
			// Sharing goes through a first dialog whose positive button starts the export; the
			// test takes an AlertDialog2 appearing after it as the sign the export has run.
			Shadows.shadowOf(search).clickMenuItem(200);
			ShadowLooper.idleMainLooper();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog2);
			// The file is named after the search in the temp directory; of the two targets only
			// Ben, the one with a found date, comes back as a marker.
			File shared = new File(app.config.tempDir, "Lost hiker.kmz");
			Track read = (Track) TrackImporter.loadFromFilePath(shared.getAbsolutePath(), null).get(0);
			assertEquals(1, read.getMarkers().size());
			assertEquals("Ben", read.getMarkers().get(0).getTitle());

			// deleted here, then imported from the server's copy with the list's import entry
			list.removeItemAt(0);
			list.itemRemoved(0);
			ShadowLooper.idleMainLooper();
			((AlertDialog2) ShadowDialog.getLatestDialog()).cancelButton.performClick();
			await(() -> SearchRepository.loadSearch(saved.getId(), false, null) == null);
			File copy = new File(app.config.importDir, "copy.kmz");
			// The server's KMZ is written into the import directory so it can be picked as a local
			// file.
			Files.write(copy.toPath(), server.searches.get(saved.getId()).kmz);
			RoboMenu menu = new RoboMenu(list);
			list.onCreateOptionsMenu(menu);
			list.onOptionsItemSelected(menu.findItem(3));
			ShadowActivity.IntentForResult picker = Shadows.shadowOf(list).getNextStartedActivityForResult();
			// The picker's result carries the copied file's Uri, which the list then imports.
			Shadows.shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
			await(() -> list.items.size() == 1);
			assertEquals("Lost hiker", list.items.get(0).getName());
			// The imported search has both targets, although the shared file held only Ben as a
			// marker.
			assertEquals(2, ((SarSearch) list.items.get(0)).targets.size());
		} finally {
			server.stop();
		}
	}
	@Test
	public void traccarDeviceSetInTheIntegrationSettingsGetsThePositions() throws Exception {
		TraccarServer server = new TraccarServer();
		// The stub knows device id 4711, the same id entered in the settings below.
		server.devices.add("4711");
		server.start();
		try {
			// the live group's settings icon opens the integration settings
			ActivityMap2 map = startMap();
			map.onNavAction(R.id.nav_conf_live);
			ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
					Shadows.shadowOf(map).getNextStartedActivity()).setup().get();
			ShadowLooper.idleMainLooper();
			// The preference fragment sits in the R.id.content2 container; setting its preferences
			// writes them as the user's edits would.
			PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2);
			((CheckBoxPreference) screen.findPreference("traccar_on")).setChecked(true);
			((EditTextPreference) screen.findPreference("traccar_url")).setText(server.url());
			((EditTextPreference) screen.findPreference("traccar_id")).setText("4711");
			// Leaving the settings, reloading the configuration and starting the registry play the
			// part of an app restart.
			settings.onBackPressed();
			// the app starts again with the new settings
			PreferenceStore.load(app.config);
			app.serviceRegistry.start();
			Location fix = new Location("gps");
			fix.setLatitude(43.37);
			fix.setLongitude(-8.41);
			// A position posted on the app's notifier reaches the tracking service, which sends it
			// to the stub; the loop waits up to 5 s (250 x 20 ms) without idling the looper.
			app.progressNotifier.post(new LocationEvent(fix, 0, 0, 0));
			for (int i = 0; i < 250 && server.positions().isEmpty(); i++) Thread.sleep(20);
			assertEquals("4711", server.positions().get(0).deviceId);
			assertEquals(43.37, server.positions().get(0).lat, 1e-9);
		} finally {
			// Stopped in finally so the service does not keep sending to a server that is gone.
			app.serviceRegistry.stop(ServiceState.LoggerType.TRACCARTRACKING);
			server.stop();
		}
	}
	@Test
	public void liveTrackingToOkMapAndMapMyTracksFromTheMainScreen() throws Exception {
		TraccarServer okmap = new TraccarServer();
		// The first live service's stub is told the app's own device id.
		okmap.devices.add(app.getAppDeviceId());
		okmap.start();
		TrackShareServer mmt = new TrackShareServer();
		mmt.users.put("ana", "s3cret");
		mmt.start();
		try {
			// not switched on in the integration settings: it says so and sends nothing
			ActivityMap2 map = startMap();
			map.onNavAction(R.id.nav_okmap);
			ShadowLooper.idleMainLooper();
			assertEquals(app.getString(R.string.err_not_conf), ShadowToast.getTextOfLatestToast());
			// Not switched on: the not-configured toast and the service stays not running.
			assertFalse(OkMapLiveTrackingService.getTrackingService().running);

			// Switches the first service on with the stub's URL and gives the second the stub's
			// account and endpoint; PreferenceStore.load then brings them into app.config.
			PreferenceStore.getPreferences().edit().putBoolean("okmap_on", true).putString("okmap_url", okmap.url())
					.putString("mapmytracks_user", "ana").putString("mapmytracks_pass", "s3cret")
					.putString("mapmytracks_url", mmt.url() + "/mapmytracks/").commit();
			PreferenceStore.load(app.config);
			// Each entry toggles its service: these two calls start both, and the same two calls
			// later stop them.
			map.onNavAction(R.id.nav_okmap);
			map.onNavAction(R.id.nav_mmt);
			// The fix is posted only after the second service holds a track id from the stub.
			await(() -> LiveTrackingService.getTrackingService().idMyTrack >= 0);
			Location fix = new Location("gps");
			fix.setLatitude(43.37);
			fix.setLongitude(-8.41);
			app.progressNotifier.post(new LocationEvent(fix, 0, 0, 0));
			// One fix gives one position on the first stub and one point on the second stub's
			// track.
			await(() -> okmap.positions().size() == 1 && mmt.tracks("mapmytracks").get(0).points == 1);
			assertEquals(43.37, okmap.positions().get(0).lat, 1e-9);

			map.onNavAction(R.id.nav_mmt);
			map.onNavAction(R.id.nav_okmap);
			// Stopping the second service finishes its track on the stub; the first is no longer
			// running.
			await(() -> mmt.tracks("mapmytracks").get(0).finished);
			assertFalse(OkMapLiveTrackingService.getTrackingService().running);
		} finally {
			okmap.stop();
			mmt.stop();
		}
	}
	@Test
	public void mapMyTracksLiveWithAWrongPasswordSaysSoAndStops() throws Exception {
		TrackShareServer mmt = new TrackShareServer();
		mmt.users.put("ana", "s3cret");
		mmt.start();
		LiveTrackingService live = LiveTrackingService.getTrackingService();
		try {
			// A known user with the wrong password.
			PreferenceStore.getPreferences().edit().putString("mapmytracks_user", "ana").putString("mapmytracks_pass", "wrong")
					.putString("mapmytracks_url", mmt.url() + "/mapmytracks/").commit();
			PreferenceStore.load(app.config);
			startMap().onNavAction(R.id.nav_mmt);
			// The service stops itself and the toast carries the server's refusal; no track is
			// created.
			await(() -> !live.running && ShadowToast.getTextOfLatestToast().contains("unauthorised"));
			assertTrue(mmt.tracks("mapmytracks").isEmpty());
		} finally {
			if (live.running) live.stop();
			mmt.stop();
		}
	}
	@Test
	public void weatherEntryShowsTheForecastAtTheMapCentre() throws Exception {
		WeatherServer server = new WeatherServer();
		// Forecast steps are in epoch seconds: now and one hour later.
		long now = System.currentTimeMillis() / 1000;
		WeatherServer.Station lugo = new WeatherServer.Station("Lugo", 43.01, -7.56, null);
		lugo.forecast.add(new WeatherServer.Step(now, 9.5, 1015, 80, "light rain", "10d"));
		lugo.forecast.add(new WeatherServer.Step(now + 3600, 11.0, 1014, 70, "clear sky", "01n"));
		server.stations.add(lugo);
		server.stations.add(new WeatherServer.Station("Madrid", 40.42, -3.70, null));
		server.start();
		// The forecast URL is overridden through ServiceUrls' prefix in the default preferences,
		// pointing at the stub.
		PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "open_meteo", server.meteoUrl()).commit();
		ActivityMap2 map = startMap();
		// The forecast is asked for the map centre set here.
		map.getMapController().moveTo(43.0, -7.5);
		map.onNavAction(R.id.nav_weather);
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Two rows, one per forecast step; the first row shows the step at now, labelled Rain,
		// with its temperature starting 9.5.
		assertEquals(2, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("Rain", ((TextView) first.findViewById(R.id.tv_desc)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.tv_temp)).getText().toString().startsWith("9.5"));

		// the service can't be reached: its error is shown
		server.stop();
		// With the server stopped, the error shows as a new toast; the count is compared since the
		// text is not checked.
		int toasts = ShadowToast.shownToastCount();
		map.onNavAction(R.id.nav_weather);
		await(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void weatherRefusedByTheServiceShowsItsReason() throws Exception {
		WeatherServer server = new WeatherServer();
		server.start();
		PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "open_meteo", server.meteoUrl()).commit();
		ActivityMap2 map = startMap();
		// a centre beyond the pole, which the service refuses
		map.getMapController().moveTo(95.0, -7.5);
		map.onNavAction(R.id.nav_weather);
		// The service's refusal reason is shown as its own text in a toast.
		await(() -> "Latitude must be in range of -90 to 90°. Given: 95.0.".equals(ShadowToast.getTextOfLatestToast()));
		server.stop();
	}

	@Test
	public void sarListWithoutAnAccountAsksForTheSignIn() {
		ActivityMap2 map = startMap();
		// No account was saved in this test, so the list finishes at once and opens the login
		// screen.
		map.onNavAction(R.id.nav_sar);
		ActivitySarListManager list = Robolectric.buildActivity(ActivitySarListManager.class,
				Shadows.shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(list.isFinishing());
		assertEquals(ActivityLogin.class.getName(), Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
