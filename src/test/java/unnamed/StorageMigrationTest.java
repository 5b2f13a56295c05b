/*
 * Sets an old DEM folder path, runs StorageMigration.warnOnly and checks that it marked the
 * migration done, stored the app folder, and moved the DEM folder setting under that folder, both
 * in the preferences and in app.config.message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Accepting the storage warning records the app folder and moves the data folders under it. */
@RunWith(RobolectricTestRunner.class)
public class StorageMigrationTest {

	@Test
	public void acceptedMigrationStoresTheFolderAndReloadsTheDataFolders() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		SharedPreferences prefs = PreferenceStore.getDefaultPreferences();
		// A path outside the app folder, which ends up rewritten below.
		prefs.edit().putString("dir_dem", "/old/sdcard/oruxmaps/dem").commit();

		StorageMigration.warnOnly(null, 0);

		String folder = FileUtils.getAppDirectory().getAbsolutePath();
		assertTrue(prefs.getBoolean("_a11_mig", false));
		assertEquals(folder, prefs.getString("ma_fo_ap", null));
		assertEquals(folder + AppConstants.DIR_DEM, app.config.message);
		assertEquals(folder + AppConstants.DIR_DEM, prefs.getString("dir_dem", null));
	}
}
