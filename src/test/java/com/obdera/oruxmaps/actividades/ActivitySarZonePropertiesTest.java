/*
 * The first test sets up an account and saves a zone from the zone screen under a new search id.
 * It then opens the list manager in zone mode for that id and expects exactly that one zone back.
 * The second test stores a target with one picture, opens it read-only, applies a picture option
 * and leaves. The stored target must still hold its picture. Both tests wait on background work by
 * idling the main looper.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import unnamed.Credentials;
import unnamed.SearchRepository;
import unnamed.UserProfiles;

/** A zone created in its screen is stored in the SAR database and listed in the zone list. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySarZonePropertiesTest {

	/**
	 * The helper waits up to 500 times at 10 ms (about 5 s), then idles once more so work posted
	 * by the last pass runs. It does not assert, so callers check the result themselves.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void zoneSavedInItsScreenIsListed() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		// A saved user profile and a loaded account are in place before the SAR screens open.
		// Fields the test never reads are given zeros and an empty string.
		UserProfiles.saveUserProfile(new Credentials(1L, "sar@example.org", "pw", "Sar", "", new Date(0), 0, 70f, 175f, true, 0L));
		app.loadAccount(false);
		// A new random search id keeps zones saved by other runs out of the list, so exactly one
		// item is expected.
		String idSearch = UUID.randomUUID().toString();

		ActivitySarZoneProperties screen = Robolectric.buildActivity(ActivitySarZoneProperties.class,
				new Intent().putExtra("idSearch", idSearch)).setup().get();
		ShadowLooper.idleMainLooper();
		screen.nameEdit.setText("North slope");
		// Menu id 100 is the action that closes the screen with RESULT_OK after saving.
		Shadows.shadowOf(screen).clickMenuItem(100);
		await(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());

		ActivitySarListManager list = Robolectric.buildActivity(ActivitySarListManager.class,
				new Intent().putExtra("isZone", true).putExtra("idSearch", idSearch)).setup().get();
		// The list fills in the background, so the test waits until it is non-empty before
		// counting.
		await(() -> !list.items.isEmpty());
		assertEquals(1, list.items.size());
		assertTrue(list.items.get(0) instanceof SarZone);
		assertEquals("North slope", list.items.get(0).getName());
		assertEquals(idSearch, ((SarZone) list.items.get(0)).getIdSearch());
	}

	@Test
	public void readOnlyTargetKeepsItsPictures() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		SarTarget target = new SarTarget(UUID.randomUUID().toString(), "Hiker", "");
		target.getPictures().add("/sdcard/hiker.jpg");
		SearchRepository.saveTarget(target);

		ActivitySarTargetProperties screen = Robolectric.buildActivity(ActivitySarTargetProperties.class,
				new Intent().putExtra("uuid", target.getId()).putExtra("idSearch", target.getIdSearch()).putExtra("noEditable", true)).setup().get();
		await(() -> screen.target != null);
		// The first picture option is applied to the first picture while the screen is read-only.
		// The target's stored pictures are checked afterwards.
		screen.onPictureOptionSelected(screen.pictures, 0, (ActivitySarTargetProperties.PictureAdapter) screen.pictureList.getAdapter(), null, 0);
		Shadows.shadowOf(screen).clickMenuItem(100);
		await(screen::isFinishing);
		// When read-only, the same menu id 100 closes the screen with RESULT_CANCELED instead.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
		assertEquals(1, SearchRepository.loadSearchTarget(target.getId()).getPictures().size());
	}
}
