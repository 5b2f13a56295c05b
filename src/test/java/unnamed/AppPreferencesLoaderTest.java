/*
 * Writes settings into a private SharedPreferences file, runs AppPreferencesLoader over it and
 * reads the results from the shared app.config. Each load builds a new loader over the same file,
 * so a test can edit, reload and see the new values. Some rules also write a corrected value back
 * to the file, and the tests read the file to check that.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The loader's rules: each stored setting becomes its AppConfig value, with defaults and fixes. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesLoaderTest {

	private Aplicacion app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		// Runs whatever startup left on the main looper before the first load replaces config
		// values.
		ShadowLooper.idleMainLooper();
		prefs = app.getSharedPreferences("loader_test", Context.MODE_PRIVATE);
	}

	private void load() {
		new AppPreferencesLoader().loadAllPreferences(prefs);
	}

	@Test
	public void unitsGiveTheirFactorsAndConvertStoredValues() {
		load();
		assertEquals("defaults", 1d, app.config.endScale, 0);
		assertEquals(1d, app.config.leftScale, 0);
		assertEquals(0.001d, app.config.topScale, 0);
		assertEquals(4d, app.config.jitterAmount, 0);

		prefs.edit().putString("units_alt", "ft").putString("units_v_speed", "ft/min")
				.putString("barometer_units", "mb").putString("tire_units", "psi")
				.putString("the_alt_val3", "328.08399").commit();
		load();
		// Feet give a factor of 3.2808399. ft/min gives 196.850394, which is 3.2808399 × 60. psi
		// gives 0.000145038.
		assertEquals(3.2808399, app.config.endScale, 1e-9);
		assertEquals(app.getString(R.string.u_ft), app.config.accessibilityLabel);
		assertEquals(196.850394, app.config.leftScale, 1e-9);
		assertEquals(0.000145038, app.config.topScale, 1e-12);
		// legacy "mb" is normalised and written back
		assertEquals("mbar", app.config.glyphText);
		assertEquals("mbar", prefs.getString("barometer_units", null));
		assertEquals(1d, app.config.rightScale, 0);
		// a distance typed in feet is kept in metres
		assertEquals(100d, app.config.jitterAmount, 1e-6);

		prefs.edit().putString("barometer_units", "mmHg").putString("the_alt_val3", "3").commit();
		load();
		assertEquals(0.750061683d, app.config.rightScale, 1e-12);
		// 3 ft is about 0.91 m, which is below the minimum, so the default of 4 comes back.
		assertEquals("below the minimum gives the default", 4d, app.config.jitterAmount, 0);
	}

	@Test
	public void themeChoiceSelectsStylesAndZeroIsRewrittenAsDark() {
		prefs.edit().putString("app_theme", "2").commit();
		load();
		assertEquals(2, app.config.numStops);
		assertTrue(app.config.reversed);
		assertEquals(R.style.AppThemeActionBarLight, app.config.actionBarTheme);
		assertEquals(R.style.AppThemeNoActionBarLight, app.config.pivotX);

		// A stored 0 is treated as 1 and written back as "1", and the expected styles are then
		// those of the dark theme.
		prefs.edit().putString("app_theme", "0").commit();
		load();
		assertEquals(1, app.config.numStops);
		assertEquals("1", prefs.getString("app_theme", null));
		assertFalse(app.config.reversed);
		assertEquals(R.style.AppThemeActionBar, app.config.actionBarTheme);
		assertEquals(R.style.MyThemeDialogCustomD, app.config.pressedIndex);
		assertEquals(0xEE000000, app.config.activeIndex);
	}

	@Test
	public void demMaximumZoomIsRaisedToTheMinimumAndStored() {
		load();
		assertEquals(9, app.config.inset);
		assertEquals(16, app.config.jumpDelay);

		// max_dem_z is stored as an int here but is read back as a string after load, so the
		// loader is expected to rewrite it as text. Its value, 10, is below the minimum of 12 and
		// is raised to 12.
		prefs.edit().putString("min_dem_z", "12").putInt("max_dem_z", 10).commit();
		load();
		assertEquals(12, app.config.inset);
		assertEquals(12, app.config.jumpDelay);
		assertEquals("12", prefs.getString("max_dem_z", null));
	}

	@Test
	public void folderSettingsEndInSeparatorAndPathsOffStorageFallBack() {
		AppPreferencesLoader loader = new AppPreferencesLoader();
		// With false, a set path is kept and only given a trailing separator. With true, as
		// further down, it is replaced by the default directory and written back.
		loader.loadDirectoryPreferences(prefs, false);
		assertEquals(app.getAppDirectory() + AppConstants.DIR_DEM, app.config.message);

		prefs.edit().putString("dir_dem", "/nowhere/dem").commit();
		loader.loadDirectoryPreferences(prefs, false);
		assertEquals("/nowhere/dem/", app.config.message);

		loader.loadDirectoryPreferences(prefs, true);
		String fallback = FileUtils.getDefaultDirectory().getAbsolutePath() + AppConstants.DIR_DEM;
		assertEquals(fallback, app.config.message);
		assertEquals(fallback, prefs.getString("dir_dem", null));
	}
}
