/*
 * Tests that settings changed on the settings screens reach the code that reads them. Every test
 * follows the same path: app() waits for startup, open() builds the settings activity for a screen
 * action, pref() finds a preference by key in the content2 fragment, and startFrom() follows a
 * preference into the activity it launches. After changing values, most tests call
 * PreferenceStore.refresh() so that app.config and the other readers pick up the stored values.
 * The preference store and the app object are shared between tests, so several tests restore what
 * they change in finally blocks.
 */
package com.obdera.oruxmaps.actividades.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDatumManager;
import com.obdera.oruxmaps.actividades.ButtonActions;
import com.obdera.oruxmaps.actividades.ActivityGisCalculator;
import com.obdera.oruxmaps.actividades.ActivityKeyMapManager;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3;
import com.obdera.oruxmaps.actividades.ActivityProfiles;
import com.obdera.oruxmaps.actividades.ActivityTTSSorted;
import com.obdera.oruxmaps.actividades.ActivityUIConfigurator;
import com.obdera.oruxmaps.daos.TrackDBAdapter;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmaps.utilidades.trackutils.GpxReaderSAX;
import com.obdera.oruxmaps.workers.BackupsWorker;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

import unnamed.AlarmNotifier;
import unnamed.CoordinateFormatter;
import unnamed.Credentials;
import unnamed.DashboardMetric;
import unnamed.DistanceFragment;
import unnamed.Ellipsoid;
import unnamed.EpsgTransformFragment;
import unnamed.MapDefaults;
import unnamed.MapLineOverlay;
import unnamed.MapOverlayItem;
import unnamed.MapSource;
import unnamed.PreferenceStore;
import unnamed.ProfileImporter;
import unnamed.StatusBarIcons;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackLogger;
import unnamed.TtsSpeaker;
import unnamed.UserProfiles;

/**
 * The jobs of the settings screens, each started as the main screen starts the settings; and settings of the screens reach
 * the code that uses them (they were loaded into fields nothing read).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private static Aplicacion app() {
		// Waits for application startup, then runs any work startup posted to the main looper, so
		// every test starts from a loaded configuration.
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		return app;
	}

	private static ActivityController<ActivityPreferencesXML2> open(String screen) {
		// A null action opens the root settings screen; a TO_* action opens that sub-screen. The
		// looper is idled so that the fragment transaction has been committed.
		ActivityController<ActivityPreferencesXML2> c = Robolectric.buildActivity(ActivityPreferencesXML2.class, new Intent(screen)).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	private static <T extends Preference> T pref(ActivityController<ActivityPreferencesXML2> c, String key) {
		// T is inferred from the caller's variable, so asking for the wrong preference type fails
		// with a ClassCastException at the assignment.
		return ((PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentById(R.id.content2)).findPreference(key);
	}

	/** The first view under root showing that text. */
	private static android.view.View find(android.view.View root, String text) {
		// Depth-first, pre-order search that compares the full text exactly; the first matching
		// TextView wins, and null means no view shows that text.
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) return root;
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.view.View v = find(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** The screen the preference starts, built and shown. */
	private static <A extends android.app.Activity> A startFrom(ActivityController<ActivityPreferencesXML2> c, String key, Class<A> screen) {
		// Clicking the preference only records the intent in the shadow. The screen is then built
		// from that same intent so its extras arrive as they would in the app.
		pref(c, key).performClick();
		Intent started = Shadows.shadowOf(c.get()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		A a = Robolectric.buildActivity(screen, started).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Tries up to 300 times with a 10 ms sleep each, so at least about 3 s plus looper time,
		// and asserts the condition one last time.
		for (int i = 0; i < 300 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	private static int statusIcons() {
		// A new bar is built on each call, so the child count reflects only the icons the current
		// settings produce, with nothing left over from an earlier call.
		LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
		new StatusBarIcons(bar, false).updateIcons(false, false, false, false, false, false, false);
		return bar.getChildCount();
	}

	@Test
	public void backupOfTheTracksDatabaseIsRestoredFromTheTracksSettings() throws Exception {
		Aplicacion app = app();
		// the app folder is the live database's (the adapter is made once per test run)
		File live = new File(TrackDBAdapter.sharedInstance().dbPath);
		live.getParentFile().mkdirs();
		app.setAppDirectory(live.getParent(), false);
		app.config.gapSize = 1;
		TrackDbHelper.insertTrack(new Track("first", new Date()));
		int before = TrackDbHelper.loadAllTracks(false, false).size();
		// The inline executor Runnable::run makes any work the worker hands to its executor run on
		// the calling thread.
		WorkerParameters params = new WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY, java.util.Collections.emptyList(),
				new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
		// The backup is taken when the table holds `before` tracks.
		assertTrue(new BackupsWorker(app, params).doWork() instanceof androidx.work.ListenableWorker.Result.Success);
		// This track is added after the backup, so restoring must bring the count back down to
		// `before`.
		TrackDbHelper.insertTrack(new Track("second", new Date()));
		assertEquals(before + 1, TrackDbHelper.loadAllTracks(false, false).size());

		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_TRACKS);
		pref(c, "rest_bkup").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox first = dialog.findViewById(R.id.cb_1);
		assertTrue(first.getText().toString().startsWith("Backup 1: "));
		// Only one backup exists, so the second slot is disabled.
		assertFalse("no second copy yet", dialog.findViewById(R.id.cb_2).isEnabled());
		first.setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The restore runs asynchronously, so the test polls until the track count returns to the
		// backed-up value.
		waitFor(() -> TrackDbHelper.loadAllTracks(false, false).size() == before);
	}

	@Test
	public void languageOfTheAppSettingsIsAppliedToTheNextScreen() {
		Aplicacion app = app();
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_APP);
		((androidx.preference.ListPreference) pref(c, "app_locale")).setValue("es");
		try {
			ActivityPreferencesXML2 next = open(ActivityPreferencesXML2.TO_UNITS).get();
			assertEquals("es", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
			assertEquals("es", Aplicacion.currentLocale.getLanguage());
		} finally {
			// The stored locale and the JVM default are reset so that later tests do not run in
			// Spanish.
			PreferenceStore.getDefaultPreferences().edit().putString("app_locale", "--").commit();
			java.util.Locale.setDefault(Aplicacion.systemLocale);
		}
	}

	@Test
	public void profilesOpenFromTheSettingsAndImportedProfilesAreListed() throws Exception {
		Aplicacion app = app();
		ActivityController<ActivityPreferencesXML2> c = open(null);
		pref(c, "pref_pref_perfil").performClick();
		Intent started = Shadows.shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ActivityProfiles.class.getName(), started.getComponent().getClassName());

		// the screen queues the download of a profile file...
		ActivityProfiles profiles = Robolectric.buildActivity(ActivityProfiles.class, started).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) profiles.findViewById(android.R.id.content)).getChildAt(0);
		// The second child of the content view is the control that asks for a profile URL.
		content.getChildAt(1).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((android.view.ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("http://127.0.0.1:9/walk.xml");
		WorkManager wm = WorkManager.getInstance(app);
		// The number of queued downloads is counted before and after, so that work left over from
		// other tests does not matter.
		int queued = wm.getWorkInfosByTag("downloader_worker").get().size();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> wm.getWorkInfosByTag("downloader_worker").get().size() == queued + 1);
		// The queued download is cancelled; the import step is instead driven directly with a
		// local file below.
		wm.cancelAllWorkByTag("downloader_worker");

		// ...which the worker imports as a profile the screen lists
		File xml = new File(app.getCacheDir(), "walk.xml");
		// A minimal profile that sets only the altitude unit to feet is enough to show the profile
		// was applied through endScale.
		Files.write(xml.toPath(), "<map><string name=\"units_alt\">ft</string></map>".getBytes(StandardCharsets.UTF_8));
		assertTrue(ProfileImporter.importProfile(Uri.fromFile(xml), "walk.xml", false));
		assertTrue(ActivityProfiles.listProfiles().contains("walk"));
		ActivityProfiles.switchProfile("walk");
		assertEquals(3.2808399, app.config.endScale, 1e-9);
		// switchProfile(null) returns to the default profile so that later tests see metres again.
		ActivityProfiles.switchProfile(null);
	}

	@Test
	public void tileCachesAreListedClearedAndTrimmedFromTheMapSettings() throws Exception {
		Aplicacion app = app();
		File caches = new File(app.getCacheDir(), "mf_cache");
		// Three tiles of 700,000 bytes each are spread over two cache folders, alps256 and
		// rome256.
		File alps = new File(caches, "alps256/10/1/2.tile"), old = new File(caches, "rome256/10/1/1.tile"), recent = new File(caches, "rome256/10/1/2.tile");
		for (File f : new File[]{alps, old, recent}) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[700_000]);
		}
		// The "old" tile is made 100 s older than "recent", so trimming has a clear oldest file.
		old.setLastModified(System.currentTimeMillis() - 100_000);

		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_MAPAS);
		pref(c, "reset_cache").performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists one entry per cache folder, not per tile, so there are 2 entries, with
		// alps256 first.
		assertEquals(2, pick.getListView().getAdapter().getCount());
		assertEquals("alps256", pick.getListView().getAdapter().getItem(0));
		Shadows.shadowOf(pick).clickOnItem(0);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Three getParentFile() calls go from 2.tile up through 1 and 10 to alps256, so the whole
		// folder has been removed.
		assertFalse(alps.getParentFile().getParentFile().getParentFile().exists());

		// a lower maximum (MB) trims the rest, oldest tiles first, on leaving the screen
		androidx.preference.EditTextPreference max = pref(c, "cache_max");
		// callChangeListener runs the validation; setText then stores the value, as the screen
		// itself would.
		assertTrue(max.callChangeListener("1"));
		max.setText("1");
		// Trimming happens when the screen pauses. The remaining two tiles total 1,400,000 bytes,
		// which is over 1 MB; deleting the older one leaves 700,000 bytes, under the limit, so
		// "recent" survives.
		c.pause();
		waitFor(() -> !old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void spokenMessagesAreOrderedSwitchedAndSpokenWhileRecording() throws Exception {
		Aplicacion app = app();
		ActivityTTSSorted screen = startFrom(open(ActivityPreferencesXML2.TO_TTS), "scr_msgs", ActivityTTSSorted.class);
		// average speed dragged before the distance, average pace switched off
		assertEquals(DashboardMetric.velocidadMedia, screen.items.get(4));
		// Moving from position 4 to position 2 shifts only rows 2 to 4, so average pace stays at
		// index 5.
		screen.onItemMoved(4, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(DashboardMetric.ritmoMedio, screen.items.get(5));
		((CheckBox) screen.recyclerView.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.cb_visible)).performClick();
		// Menu item 2 saves the order and visibility and finishes the screen with RESULT_OK.
		Shadows.shadowOf(screen).clickMenuItem(2);
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		PreferenceStore.refresh();
		// After the refresh, the new order and switch are read back from the stored preferences
		// into DashboardMetric.
		assertEquals(2, DashboardMetric.velocidadMedia.slot);
		assertFalse(DashboardMetric.ritmoMedio.enabled);

		// voice messages on, every 1000 m: a recorded kilometre speaks them
		app.config.transparent = true;
		app.config.delayMs = 1000;
		TrackLogger logger = TrackLogger.getInstance();
		// Any recording or location service left from another test is stopped first, so
		// startRecording begins from a clean state.
		logger.stopLogging(0, null, true);
		unnamed.LocationService.getInstance().stop();
		// The permission is granted and GPS is enabled so that startRecording can succeed; 0 is
		// its success result here.
		Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		assertEquals(0, logger.startRecording(false, 0));
		try {
			logger.addFix(-3.7, 40.40, 650, 1_000_000);
			logger.addFix(-3.7, 40.405, 650, 1_100_000);
			// Fixes 0.005° of latitude apart are about 556 m apart. After the second fix the
			// distance is under 1000 m, so nothing has been spoken yet.
			assertTrue(TtsSpeaker.getInstance().pending.isEmpty());
			// The third fix brings the total to about 1112 m, passing the 1000 m step set above.
			logger.addFix(-3.7, 40.41, 650, 1_200_000);
			java.util.List<String> said = TtsSpeaker.getInstance().pending;
			// The spoken messages follow the order saved above: average speed before distance, and
			// no average pace because it was switched off.
			assertTrue(said.get(0), said.get(0).startsWith("Average speed "));
			assertTrue(said.get(1), said.get(1).startsWith("Distance 1"));
			for (String t : said) assertFalse(t, t.startsWith("Average pace"));
		} finally {
			// Recording, location and speech are shut down even if an assertion fails, because
			// they are shared singletons.
			logger.stopLogging(0, null, true);
			unnamed.LocationService.getInstance().stop();
			TtsSpeaker.getInstance().shutdown();
		}
	}

	@Test
	public void keyGivenToAMapActionRunsItOnTheMainScreen() {
		Aplicacion app = app();
		ActivityKeyMapManager screen = startFrom(open(ActivityPreferencesXML2.TO_APP), "screen_keymaps", ActivityKeyMapManager.class);
		int night = 0;
		while (MapDefaults.BUTTONS[night].viewId != R.id.nav_twk_night) night++;
		android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// Tapping a row opens a dialog that waits for a key; the key then dispatched to it is
		// bound to that action.
		list.performItemClick(null, night, night);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The row label shows the bound key as its KeyEvent name in brackets.
		assertTrue(list.getAdapter().getItem(night).toString(), list.getAdapter().getItem(night).toString().endsWith("[" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_UP) + "]"));

		ActivityController<ActivityMap2> map = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		boolean night0 = app.config.xRequired;
		assertTrue(map.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The bound key toggles the night flag, so the test compares against the value read before
		// pressing it instead of assuming a starting value.
		assertEquals(!night0, app.config.xRequired);
		// a long tap frees the key again
		list.getOnItemLongClickListener().onItemLongClick(list, null, night, night);
		// Once the binding is removed by the long tap, the map screen no longer handles the key.
		assertFalse(map.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		map.pause().stop().destroy();
	}

	@Test
	public void interfaceWizardWritesTheChosenSettings() {
		Aplicacion app = app();
		ActivityUIConfigurator wizard = startFrom(open(ActivityPreferencesXML2.TO_UI), "ui_wizard", ActivityUIConfigurator.class);
		android.view.View root = wizard.getWindow().getDecorView();
		// The wizard is driven by the visible texts; ">" moves to the next page and needs a looper
		// idle before the next page's views exist.
		find(root, "Dark").performClick();
		find(root, ">").performClick();
		ShadowLooper.idleMainLooper();
		find(root, "1.5").performClick();
		find(root, ">").performClick();
		ShadowLooper.idleMainLooper();
		find(root, app.getString(android.R.string.ok)).performClick();
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(wizard).getResultCode());
		assertTrue(wizard.isFinishing());
		// The theme and line-width choices land in these two config fields.
		assertEquals(1, app.config.numStops);
		assertEquals(1.5f, app.config.lineMultiplier, 0);
	}

	@Test
	public void coordinateFormatChosenInTheUnitsScreenIsTheOneShown() {
		Aplicacion app = app();
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_UNITS);
		androidx.preference.ListPreference system = pref(c, "units_coord_new");
		system.setValue("2");
		((androidx.preference.ListPreference) pref(c, "units_coord_geo")).setValue("1");
		PreferenceStore.refresh();
		// "2" selects UTM as the coordinate system and "1" selects the degrees-and-decimal-minutes
		// format for latitude. Index 2 of the result holds the system's text and index 0 holds the
		// latitude.
		String[] shown = CoordinateFormatter.formatCoordinates(40.4, -3.7, app.config.coordinateFormat, MapSource.getCurrentDatum(), null);
		assertEquals("UTM", system.getEntry());
		// At longitude −3.7 the UTM zone is floor((−3.7 + 180) / 6) + 1 = 30, and latitude 40.4
		// falls in band T, followed by a 6-digit easting and a 7-digit northing.
		assertTrue(shown[2], shown[2].matches("30T \\d{6} \\d{7}"));
		// 0.4° × 60 = 24.000 minutes.
		assertEquals("40°24.000'N", shown[0]);
		// plus codes, 8 digits
		system.setValue("8");
		((androidx.preference.ListPreference) pref(c, "uni_plus")).setValue("8");
		PreferenceStore.refresh();
		assertEquals("Plus codes", system.getEntry());
		// In the Open Location Code scheme, 40.4,−3.7 starts with 8CGR: (40.4 + 90) / 20 gives
		// digit 6, '8'; (−3.7 + 180) / 20 gives digit 8, 'C'; then G and R follow. Four more
		// digits and '+' make 8 digits.
		assertTrue(CoordinateFormatter.formatCoordinates(40.4, -3.7, app.config.coordinateFormat, MapSource.getCurrentDatum(), null)[2].matches("8CGR[2-9CFGHJMPQRVWX]{4}\\+"));
	}

	@Test
	public void datumDefinedInTheDatumManagerBecomesTheMapDatum() {
		app();
		ActivityDatumManager screen = startFrom(open(ActivityPreferencesXML2.TO_MAPAS), "cust_dats", ActivityDatumManager.class);
		android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		content.getChildAt(0).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
		// Form fields are matched by position: index 2 is the ellipsoid spinner (null means it is
		// not typed), and the fifth field, −20, comes back as dy.
		String[] typed = {"Local 1990", "Test", null, "10", "-20", "5"};
		for (int i = 0; i < typed.length; i++) if (typed[i] != null) ((EditText) form.getChildAt(i)).setText(typed[i]);
		android.widget.Spinner ellipsoid = (android.widget.Spinner) form.getChildAt(2);
		// The spinner is assumed to list ellipsoids in the registry's key order, so the name's
		// index in that order is its position in the spinner.
		ellipsoid.setSelection(new java.util.ArrayList<Object>(Ellipsoid.registry.keySet()).indexOf("International 1924"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		android.widget.ListView list = (android.widget.ListView) content.getChildAt(1);
		int row = 0;
		while (!"Local 1990 (Test)".equals(list.getAdapter().getItem(row))) row++;
		list.performItemClick(null, row, row);
		unnamed.CoordinateSystem datum = MapSource.getCurrentDatum();
		assertEquals("Local 1990", datum.name);
		assertEquals(-20, datum.dy, 0);
		assertEquals("International 1924", datum.ellipsoid.getEllipsoidName());
	}

	@Test
	public void gisCalculatorStartsFromTheGivenPosition() {
		app();
		Intent given = new Intent(RuntimeEnvironment.getApplication(), ActivityGisCalculator.class).putExtra("lat", 40.4168).putExtra("lon", -3.7038)
				.putExtra("ret", true).putExtra("cre", false);
		// The position is passed as extras, and each fragment is expected to fill in its start
		// fields from them.
		ActivityGisCalculator calc = Robolectric.buildActivity(ActivityGisCalculator.class, given).setup().get();
		ShadowLooper.idleMainLooper();
		int seen = 0;
		for (androidx.fragment.app.Fragment f : calc.getSupportFragmentManager().getFragments()) {
			if (f instanceof EpsgTransformFragment) {
				seen++;
				EpsgTransformFragment epsg = (EpsgTransformFragment) f;
				// EPSG 4326 is WGS 84 longitude/latitude, so x takes the longitude and y the
				// latitude.
				assertEquals("4326", epsg.fromCode.getText().toString());
				assertEquals("-3.7038", epsg.x.getText().toString());
				assertEquals("40.4168", epsg.y.getText().toString());
			} else if (f instanceof DistanceFragment) {
				seen++;
				assertEquals("40.4168", ((DistanceFragment) f).lat1.getText().toString());
				// Only the first point of the distance fragment is prefilled; the second is left
				// for the user.
				assertEquals("", ((DistanceFragment) f).lat2.getText().toString());
			}
		}
		// Both fragments must be present; the counter catches either one being missing.
		assertEquals(2, seen);
	}

	@Test
	public void gisCalculatorOverlayWithNoTrackClosesTheProgress() throws Exception {
		app();
		Intent given = new Intent(RuntimeEnvironment.getApplication(), ActivityGisCalculator.class).putExtra("lat", 40.4168).putExtra("lon", -3.7038);
		ActivityGisCalculator calc = Robolectric.buildActivity(ActivityGisCalculator.class, given).setup().get();
		ShadowLooper.idleMainLooper();
		DistanceFragment distance = null;
		for (androidx.fragment.app.Fragment f : calc.getSupportFragmentManager().getFragments()) {
			if (f instanceof DistanceFragment) distance = (DistanceFragment) f;
		}
		// The supplier returns no track. After confirming, the progress dialog must be cleared
		// while the activity stays open.
		distance.askShareOverlay(() -> null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> calc.progressDialog == null);
		assertFalse(calc.isFinishing());
	}

	@Test
	public void voiceAndAlarmSettingsReachTheAlarms() {
		Aplicacion app = app();
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_TTS);
		for (String on : new String[]{"enable_tts", "enable_tts_wpts_desc", "app_vibrate"}) ((androidx.preference.CheckBoxPreference) pref(c, on)).setChecked(true);
		((androidx.preference.CheckBoxPreference) pref(c, "enable_tts_wpts_name")).setChecked(false);
		// the geofence sound picked in the ringtone picker
		PreferenceFragmentCompat tts = (PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentById(R.id.content2);
		// The ringtone picker's result is replayed straight into the fragment after the click that
		// launches the picker.
		tts.onPreferenceTreeClick(pref(c, "app_ringtone_geo"));
		tts.onActivityResult(44, android.app.Activity.RESULT_OK, new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/geo")));
		PreferenceStore.refresh();
		assertEquals("content://media/geo", app.config.geofenceAlertSound);

		MapOverlayItem spring = new MapOverlayItem(null, 0, 0, 40.4, -3.7, 0, null, 0, "Spring", "Fresh water");
		AlarmNotifier.show(spring, 120);
		try {
			String said = TtsSpeaker.getInstance().pending.get(0);
			// With waypoint descriptions switched on and names switched off, the spoken text ends
			// with the description and leaves out "Spring".
			assertTrue(said, said.endsWith(". Fresh water") && !said.contains("Spring"));
			assertTrue(Shadows.shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
		} finally {
			TtsSpeaker.getInstance().shutdown();
		}
	}

	@Test
	public void wrongInputChangesNothing() throws Exception {
		Aplicacion app = app();
		// a profile file with a value of the wrong type is not imported
		File bad = new File(app.getCacheDir(), "broken.xml");
		Files.write(bad.toPath(), "<map><int name=\"zoom\" value=\"high\" /></map>".getBytes(StandardCharsets.UTF_8));
		// A value that cannot be parsed as an int makes the whole import fail, and no profile is
		// listed.
		assertFalse(ProfileImporter.importProfile(Uri.fromFile(bad), "broken.xml", false));
		assertFalse(ActivityProfiles.listProfiles().contains("broken"));
		// a cache limit that is not a number is refused
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_MAPAS);
		// A non-numeric limit is rejected by the change listener, so it never reaches storage.
		assertFalse(((androidx.preference.EditTextPreference) pref(c, "cache_max")).callChangeListener("lots"));
		// a datum whose shift is not a number is not stored
		ActivityDatumManager screen = startFrom(c, "cust_dats", ActivityDatumManager.class);
		((android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("Bad");
		((EditText) form.getChildAt(3)).setText("east");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(unnamed.DatumRegistry.getAllPreferences().containsKey("Bad"));
		// back is not given to a map action, and a key given to none is left to the screen
		ActivityKeyMapManager keys = startFrom(open(ActivityPreferencesXML2.TO_APP), "screen_keymaps", ActivityKeyMapManager.class);
		((android.widget.ListView) ((android.view.ViewGroup) keys.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		// Back pressed in the key dialog does not create a binding, so the key map stays empty.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, ButtonActions.readKeyMap().size());
		// A key with no binding returns false, which leaves it for the screen to handle.
		assertFalse(new ButtonActions(v -> { }).handleKey(KeyEvent.KEYCODE_VOLUME_DOWN));
	}

	@Test
	public void settingFoundByTheSearchOpensInItsScreen() {
		app();
		ActivityController<ActivityPreferencesXML2> c = open(null);
		pref(c, "searchPreference").performClick();
		ShadowLooper.idleMainLooper();
		android.view.ViewGroup search = (android.view.ViewGroup) c.get().getSupportFragmentManager().findFragmentById(R.id.content2).getView();
		((EditText) search.getChildAt(0)).setText("login");
		android.widget.ListView results = (android.widget.ListView) search.getChildAt(1);
		// "login" matches exactly one setting. Tapping it opens that setting's screen with the key
		// passed along in the fragment arguments.
		assertEquals(1, results.getCount());
		results.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		android.os.Bundle shown = c.get().getSupportFragmentManager().findFragmentById(R.id.content2).getArguments();
		assertEquals("osm_login", shown.getString("_key"));
		assertEquals("screen_osm", shown.getString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT));
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.content2) instanceof FragmentPreferencesIntegration);
	}

	@Test
	public void basicModeChosenInTheSettingsOutlivesARestart() {
		Aplicacion app = app();
		ActivityController<ActivityPreferencesXML2> c = open(null);
		assertTrue(pref(c, "app_mode").callChangeListener("1"));
		// the restart that leaving the settings runs starts from a new configuration
		app.config.killed = false;
		PreferenceStore.refresh();
		ActivityMapSelector3 maps = Robolectric.buildActivity(ActivityMapSelector3.class).setup().get();
		ShadowLooper.idleMainLooper();
		// In the chosen mode the map selector shows 2 tabs.
		assertEquals(2, maps.tabLayout.getTabCount());
	}

	@Test
	public void mapSettingsReachTheCoordinatesTheStatusBarAndTheDashboard() {
		app();
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_MAPAS);
		((ListPreference) pref(c, "force_utm")).setValue("31");
		((CheckBoxPreference) pref(c, "relief_map_mf")).setChecked(true);
		PreferenceStore.refresh();
		// UTM coordinates in the zone set
		assertTrue(CoordinateFormatter.formatCoordinates(40.4, -3.7, 2, MapSource.getCurrentDatum(), null)[2].startsWith("31T "));
		// relief on vector maps does not make the distance to a target available without navigation
		assertFalse(DashboardMetric.targetDistanceAvailable());
		// the slope and aspect layers show in the status bar
		int icons = statusIcons();
		for (String on : new String[]{"slopes_over", "aspect_over"}) ((CheckBoxPreference) pref(c, on)).setChecked(true);
		PreferenceStore.refresh();
		// Each of the two overlays switched on adds one icon, so the count grows by exactly 2.
		assertEquals(icons + 2, statusIcons());
	}

	@Test
	public void trackSettingsShowTheirValuesAndReachFileNamesAndTheMeasuringLine() {
		app();
		Track walk = new Track("Walk", new Date(0));
		// With the date suffix on, the name carries the date of new Date(0).
		assertTrue(walk.buildFileName(".gpx").startsWith("Walk__19700101_"));
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_TRACKS);
		DoubleEditTextPreferenceX minDist = pref(c, "app_autodist"), speed = pref(c, "app_avgspeed");
		assertTrue(minDist.callChangeListener("0.5") && speed.callChangeListener("3.6"));
		((CheckBoxPreference) pref(c, "app_use_avgspeed")).setChecked(true);
		((CheckBoxPreference) pref(c, "append_date")).setChecked(false);
		PreferenceStore.refresh();
		assertEquals("Walk.gpx", walk.buildFileName(".gpx"));
		// The screen is reopened so the summary and title are built from the stored values: the
		// distance is shown with three decimals, and the speed title carries its unit.
		c = open(ActivityPreferencesXML2.TO_TRACKS);
		assertEquals("0.500", ((DoubleEditTextPreferenceX) pref(c, "app_autodist")).getText());
		assertTrue(pref(c, "app_avgspeed").getTitle().toString().endsWith("(km/h)"));

		// the measuring line: bearing to the east, time at the average speed set (1 m/s)
		MapLineOverlay line = new MapLineOverlay(0xFF0000FF);
		line.startLocation.setLatitude(40);
		line.startLocation.setLongitude(-3);
		line.endLocation.setLatitude(40);
		line.endLocation.setLongitude(-2.99);
		// the label shown, as the route planner shows it
		line.setFlags(false, true, true, true, null);
		line.updateLabel();
		// The end point lies 0.01° due east at the same latitude, so the bearing is 090°; the time
		// part follows the 3.6 km/h (1 m/s) average speed set above.
		assertTrue(line.labelText, line.labelText.contains("(090°)") && line.labelText.contains("->"));

		// a track read from GPX takes the colour of loaded tracks
		PreferenceStore.getEditor().putInt("color_trk_old_", 0xFF00FF00).commit();
		PreferenceStore.refresh();
		String gpx = "<gpx><trk><name>T</name><trkseg><trkpt lat=\"40\" lon=\"-3\"/><trkpt lat=\"40.1\" lon=\"-3\"/></trkseg></trk></gpx>";
		Track read = (Track) new GpxReaderSAX().parseTrack("t.gpx", new ByteArrayInputStream(gpx.getBytes())).get(0);
		assertEquals(0xFF00FF00, read.getCurrentSegment().strokeColor);
	}

	@Test
	public void heartRateZonesOfTheVoiceScreenAreShownAgain() {
		Aplicacion app = app();
		UserProfiles.saveUserProfile(new Credentials(1L, "ana@example.org", "pw", "Ana", "", new Date(0), 0, 70f, 175f, true, 0L));
		app.loadAccount(true);
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_TTS);
		pref(c, "kv_zones").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] fields = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5};
		// Five zone fields are filled with 50, 60, 70, 80 and 90.
		for (int i = 0; i < 5; i++) ((EditText) dialog.findViewById(fields[i])).setText(String.valueOf(50 + 10 * i));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		PreferenceStore.refresh();
		pref(c, "kv_zones").performClick();
		// Reopening the dialog shows the second zone as "60.0", so the values are read back from
		// storage as decimals.
		assertEquals("60.0", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et2)).getText().toString());
	}
}
