package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/** The user profile: saved to its own file, read back, and the fitness model built from it. */
@RunWith(RobolectricTestRunner.class)
public class UserProfilesTest {

	@Test
	public void savedProfileLoadsBackAndLeavesTheSettingsFileBlank() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		Credentials prof = new Credentials(42L, "ana@example.org", "secret", "Ana", "http://a/img.png",
				new Date(0), 1, 60f, 170f, true, 99L);
		prof.setVo2Max(50f);
		UserProfiles.saveUserProfile(prof);
		// the saved profile, not the blank one written to the settings file, builds the fitness model
		assertTrue(app.config.energyModel instanceof EnergyCalculator);

		Credentials back = UserProfiles.loadUserProfile();
		assertEquals(42L, back.userId);
		assertEquals("ana@example.org", back.userName);
		assertEquals("secret", back.password);
		assertEquals("Ana", back.nick);
		assertEquals(60f, back.weight, 0);
		assertEquals(50f, back.getVo2Max(), 0);
		assertTrue(back.userOk);
		assertEquals("", PreferenceStore.getDefaultPreferences().getString("multitrack_user2", null));

		// the account reloaded with the settings builds the fitness model from it: a VO2max selects the energy calculator
		app.loadAccount(true);
		assertTrue(app.hasAccount());
		assertTrue(app.config.energyModel instanceof EnergyCalculator);
	}

	@Test
	public void profileLeftInTheSettingsFileIsMovedToItsOwnFile() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		PreferenceStore.getDefaultPreferences().edit().putString("multitrack_user2", "old@example.org")
				.putLong("multitrack_userid2", 7L).commit();

		Credentials user = UserProfiles.loadUserProfile();
		assertEquals("old@example.org", user.userName);
		assertEquals(7L, app.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE).getLong("multitrack_userid2", -1));
		assertFalse(app.config.energyModel instanceof EnergyCalculator);
	}

	@Test
	public void energyWithoutHeartRateCountsAWalkUnderAMinute() {
		ZoneTrend model = new ZoneTrend(40f, 70f, 180f, 60f, false, 0.049f, null, true);
		assertTrue(model.calculateEnergy(30000L, 0f, 2f) > 0);
	}
}
