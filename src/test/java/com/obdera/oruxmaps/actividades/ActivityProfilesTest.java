/*
 * The test starts from the default settings and saves a profile while altitude is set to feet. It
 * then switches the settings back to metres and checks that config.endScale goes back to 1.
 * Picking the profile in the profiles screen must apply feet again, which gives an endScale of
 * 3.2808399, the number of feet in a metre. Deleting the profile while it is in use drops back to
 * the default settings.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.PreferenceStore;

/** Settings profiles: the current settings saved as a profile, switched to in the screen, deleted. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProfilesTest {

	@Test
	public void profileSavedSwitchedToAndDeleted() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		// Starting from the default settings keeps a profile left active by another test from
		// changing the results.
		ActivityProfiles.switchProfile(null);
		PreferenceStore.getDefaultPreferences().edit().putString("units_alt", "ft").commit();
		// The profile captures the current settings, including altitude in feet.
		assertTrue(ActivityProfiles.saveProfile("hike"));
		PreferenceStore.getDefaultPreferences().edit().putString("units_alt", "m").commit();
		// refresh() re-reads the settings into config, so endScale follows the change back to
		// metres.
		PreferenceStore.refresh();
		assertEquals(1d, app.config.endScale, 0);

		// the screen lists the default settings then the profile; a tap on the profile switches to it
		ActivityController<ActivityProfiles> c = Robolectric.buildActivity(ActivityProfiles.class).setup();
		ListView list = findList(c.get());
		// The list shows the default settings first, so a profile's row is its index in
		// listProfiles() plus one. A missing profile gives -1 + 1 = 0, which the next assertion
		// rejects.
		int pos = 1 + ActivityProfiles.listProfiles().indexOf("hike");
		assertTrue(pos > 0);
		assertEquals("hike", list.getAdapter().getItem(pos));
		list.performItemClick(null, pos, pos);
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(c.get()).getResultCode());
		assertTrue(c.get().isFinishing());
		// The active profile's name, with PREFIX in front, is held in config.placeholder.
		assertEquals(ActivityProfiles.PREFIX + "hike", app.config.placeholder);
		assertEquals(3.2808399, app.config.endScale, 1e-9);

		// deleting the profile in use goes back to the default settings
		ActivityProfiles.deleteProfile("hike");
		// Deleting the profile in use also resets placeholder to null and endScale to 1.
		assertFalse(ActivityProfiles.listProfiles().contains("hike"));
		assertNull(app.config.placeholder);
		assertEquals(1d, app.config.endScale, 0);
	}

	/**
	 * The helper only looks at the direct children of the first view under android.R.id.content. A
	 * ListView nested any deeper is not found, and null is returned.
	 */
	private static ListView findList(Activity a) {
		android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ListView) return (ListView) content.getChildAt(i);
		}
		return null;
	}
}
