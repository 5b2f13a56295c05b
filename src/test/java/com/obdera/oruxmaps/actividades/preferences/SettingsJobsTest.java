package com.obdera.oruxmaps.actividades.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityProfiles;
import com.obdera.oruxmaps.daos.TrackDBAdapter;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

import unnamed.PreferenceStore;
import unnamed.ProfileImporter;
import unnamed.Track;
import unnamed.TrackDbHelper;

/** The jobs of the settings screens, each started as the main screen starts the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private static Aplicacion app() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		return app;
	}

	private static ActivityController<ActivityPreferencesXML2> open(String screen) {
		ActivityController<ActivityPreferencesXML2> c = Robolectric.buildActivity(ActivityPreferencesXML2.class, new Intent(screen)).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	private static <T extends Preference> T pref(ActivityController<ActivityPreferencesXML2> c, String key) {
		return ((PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentById(R.id.content2)).findPreference(key);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.call());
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
		WorkerParameters params = new WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY, java.util.Collections.emptyList(),
				new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
		assertTrue(new BackupsWorker(app, params).doWork() instanceof androidx.work.ListenableWorker.Result.Success);
		TrackDbHelper.insertTrack(new Track("second", new Date()));
		assertEquals(before + 1, TrackDbHelper.loadAllTracks(false, false).size());

		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_TRACKS);
		pref(c, "rest_bkup").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox first = dialog.findViewById(R.id.cb_1);
		assertTrue(first.getText().toString().startsWith("Backup 1: "));
		assertFalse("no second copy yet", dialog.findViewById(R.id.cb_2).isEnabled());
		first.setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		content.getChildAt(1).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((android.view.ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("http://127.0.0.1:9/walk.xml");
		WorkManager wm = WorkManager.getInstance(app);
		int queued = wm.getWorkInfosByTag("downloader_worker").get().size();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> wm.getWorkInfosByTag("downloader_worker").get().size() == queued + 1);
		wm.cancelAllWorkByTag("downloader_worker");

		// ...which the worker imports as a profile the screen lists
		File xml = new File(app.getCacheDir(), "walk.xml");
		Files.write(xml.toPath(), "<map><string name=\"units_alt\">ft</string></map>".getBytes(StandardCharsets.UTF_8));
		assertTrue(ProfileImporter.importProfile(Uri.fromFile(xml), "walk.xml", false));
		assertTrue(ActivityProfiles.listProfiles().contains("walk"));
		ActivityProfiles.switchProfile("walk");
		assertEquals(3.2808399, app.config.endScale, 1e-9);
		ActivityProfiles.switchProfile(null);
	}

	@Test
	public void tileCachesAreListedClearedAndTrimmedFromTheMapSettings() throws Exception {
		Aplicacion app = app();
		File caches = new File(app.getCacheDir(), "mf_cache");
		File alps = new File(caches, "alps256/10/1/2.tile"), old = new File(caches, "rome256/10/1/1.tile"), recent = new File(caches, "rome256/10/1/2.tile");
		for (File f : new File[]{alps, old, recent}) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[700_000]);
		}
		old.setLastModified(System.currentTimeMillis() - 100_000);

		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_MAPAS);
		pref(c, "reset_cache").performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, pick.getListView().getAdapter().getCount());
		assertEquals("alps256", pick.getListView().getAdapter().getItem(0));
		Shadows.shadowOf(pick).clickOnItem(0);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(alps.getParentFile().getParentFile().getParentFile().exists());

		// a lower maximum (MB) trims the rest, oldest tiles first, on leaving the screen
		androidx.preference.EditTextPreference max = pref(c, "cache_max");
		assertTrue(max.callChangeListener("1"));
		max.setText("1");
		c.pause();
		waitFor(() -> !old.exists());
		assertTrue(recent.exists());
	}
}
