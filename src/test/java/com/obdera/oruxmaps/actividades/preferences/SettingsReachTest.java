package com.obdera.oruxmaps.actividades.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmaps.utilidades.trackutils.GpxReaderSAX;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.Date;

import unnamed.CoordinateFormatter;
import unnamed.Credentials;
import unnamed.DashboardMetric;
import unnamed.MapLineOverlay;
import unnamed.MapSource;
import unnamed.PreferenceStore;
import unnamed.StatusBarIcons;
import unnamed.Track;
import unnamed.UserProfiles;

/** Settings of the screens reach the code that uses them (they were loaded into fields nothing read). */
@RunWith(RobolectricTestRunner.class)
public class SettingsReachTest {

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

	private static int statusIcons() {
		LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
		new StatusBarIcons(bar, false).updateIcons(false, false, false, false, false, false, false);
		return bar.getChildCount();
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
		assertEquals(icons + 2, statusIcons());
	}

	@Test
	public void trackSettingsShowTheirValuesAndReachFileNamesAndTheMeasuringLine() {
		app();
		Track walk = new Track("Walk", new Date(0));
		assertTrue(walk.buildFileName(".gpx").startsWith("Walk__19700101_"));
		ActivityController<ActivityPreferencesXML2> c = open(ActivityPreferencesXML2.TO_TRACKS);
		DoubleEditTextPreferenceX minDist = pref(c, "app_autodist"), speed = pref(c, "app_avgspeed");
		assertTrue(minDist.callChangeListener("0.5") && speed.callChangeListener("3.6"));
		((CheckBoxPreference) pref(c, "app_use_avgspeed")).setChecked(true);
		((CheckBoxPreference) pref(c, "append_date")).setChecked(false);
		PreferenceStore.refresh();
		assertEquals("Walk.gpx", walk.buildFileName(".gpx"));
		c = open(ActivityPreferencesXML2.TO_TRACKS);
		assertEquals("0.500", ((DoubleEditTextPreferenceX) pref(c, "app_autodist")).getText());
		assertTrue(pref(c, "app_avgspeed").getTitle().toString().endsWith("(km/h)"));

		// the measuring line: bearing to the east, time at the average speed set (1 m/s)
		MapLineOverlay line = new MapLineOverlay(0xFF0000FF);
		line.startLocation.setLatitude(40);
		line.startLocation.setLongitude(-3);
		line.endLocation.setLatitude(40);
		line.endLocation.setLongitude(-2.99);
		line.updateLabel();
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
		for (int i = 0; i < 5; i++) ((EditText) dialog.findViewById(fields[i])).setText(String.valueOf(50 + 10 * i));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		PreferenceStore.refresh();
		pref(c, "kv_zones").performClick();
		assertEquals("60.0", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et2)).getText().toString());
	}
}
