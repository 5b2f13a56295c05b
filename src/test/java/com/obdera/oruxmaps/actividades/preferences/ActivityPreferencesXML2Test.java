/*
 * Opens the units settings screen and changes the altitude unit. It then checks three things: the
 * value is written to the preference store at once; leaving the screen reloads app.config, so
 * endScale moves from 1 to the feet-per-metre factor and the label becomes the feet string; and a
 * restart is launched through the package's launch intent. The fragment is looked up in the
 * content2 container, and the preference by its key.
 */
package com.obdera.oruxmaps.actividades.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.preferences.MyListPreferenceX;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import unnamed.PreferenceStore;

/** A value changed in a settings screen is stored, reaches AppConfig and the app restarts on it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesXML2Test {

	@Test
	public void altitudeUnitSetInUnitsScreenReachesConfig() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		// This is the baseline before the change, so the later value of 3.2808399 shows that the
		// new unit was applied.
		assertEquals(1d, app.config.endScale, 0);

		ActivityPreferencesXML2 activity = Robolectric.buildActivity(ActivityPreferencesXML2.class,
				new Intent(ActivityPreferencesXML2.TO_UNITS)).setup().get();
		ShadowLooper.idleMainLooper();
		FragmentPreferencesUnits fragment = (FragmentPreferencesUnits) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content2);
		assertNotNull(fragment);
		MyListPreferenceX alt = fragment.findPreference("units_alt");
		assertNotNull(alt);
		alt.setValue("ft");
		// setValue writes immediately into the preferences named by config.placeholder, before the
		// screen is left.
		assertEquals("ft", PreferenceStore.getPreferences(app.config.placeholder).getString("units_alt", null));

		// leaving the screen reloads the settings and restarts the app on them
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		// 3.2808399 is the number of feet in one metre, checked to within 1e-9.
		assertEquals(3.2808399, app.config.endScale, 1e-9);
		assertEquals(app.getString(R.string.u_ft), app.config.accessibilityLabel);
		Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull(restart);
		// The restart is matched to the package's launch activity by comparing components only.
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
				restart.getComponent());
	}
}
