package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsbeta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import unnamed.NavMenu;

/** The main screen's drawer, its bars of buttons and the actions of both. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {

	private ActivityController<ActivityMap2> screen;

	private ActivityMap2 startScreen() {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	@After
	public void closeScreen() {
		if (screen != null) screen.pause().stop().destroy();
	}

	private static int row(ActivityMap2 activity, int id) {
		return activity.drawerIds.indexOf(id);
	}

	private static Intent started(ActivityMap2 activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void drawerGroupsOpenTheirSettingsFoldAndListEachEntryOnce() {
		Aplicacion.instance.config.sosAvailable = false;
		ActivityMap2 activity = startScreen();
		activity.fillDrawer();
		assertFalse("no SOS warning while the drawer is filled", activity.getString(R.string.err_sos3).equals(ShadowToast.getTextOfLatestToast()));
		ListView list = activity.findViewById(R.id.nav_list);
		int tracksGroups = 0;
		for (int i = 0; i < list.getCount(); i++) if ("Pref tracks".equals(list.getItemAtPosition(i))) tracksGroups++;
		assertEquals(1, tracksGroups);
		// the waypoints' group of WaypointMenuFactory, with its searches and switches
		assertTrue(row(activity, R.id.button_cluster) > row(activity, R.id.nav_wpts));
		assertTrue(row(activity, R.id.nav_wpts_name) > 0);

		// a group's settings icon opens its settings; the live group's, the integration settings
		View tracks = list.getAdapter().getView(row(activity, R.id.nav_traks), null, list);
		tracks.findViewById(R.id.drawer_settings).performClick();
		assertEquals(ActivityPreferencesXML2.TO_TRACKS, started(activity).getAction());
		View live = list.getAdapter().getView(row(activity, R.id.nav_live), null, list);
		live.findViewById(R.id.drawer_settings).performClick();
		assertEquals(ActivityPreferencesXML2.TO_INTEGRATION, started(activity).getAction());
		assertEquals(View.GONE, list.getAdapter().getView(row(activity, R.id.inmersion), null, list)
				.findViewById(R.id.drawer_settings).getVisibility());

		// "other tools" folds away its entries
		int tools = activity.drawerGroups.indexOf(activity.drawerGroups.get(row(activity, R.id.inmersion)));
		assertEquals(R.string.qa_other_tools, activity.drawerGroups.get(tools).title);
		activity.onDrawerItem(tools);
		assertEquals(-1, row(activity, R.id.inmersion));

		// the SOS entry says why it can't start
		activity.onDrawerItem(row(activity, R.id.nav_start_sos));
		assertEquals(activity.getString(R.string.err_sos3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barsHoldTheChosenButtonsAndTheEditorSavesThem() {
		ActivityMap2 activity = startScreen();
		MapViewController map = activity.getMapController();
		map.switchMap(map.getCurrentMap(), 10, 1f, true, true, null);
		ShadowLooper.idleMainLooper();
		ViewGroup left = activity.findViewById(R.id.Ll_izq);
		assertEquals(4, left.getChildCount());
		left.findViewById(R.id.zoom_mas_button).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("a level closer", 11, map.getCurrentLevel().zoom + Math.log(map.getSpeed()) / Math.log(2), 0.01);

		// the editor: the top bar gets the sharing button, the left one loses the measure
		ActivityBotonator editor = Robolectric.buildActivity(ActivityBotonator.class).setup().get();
		ListView buttons = editor.list;
		int share = -1, measure = -1;
		for (int i = 0; i < editor.buttons.length; i++) {
			if (editor.buttons[i].viewId == R.id.nav_map_share) share = i;
			if (editor.buttons[i].viewId == R.id.button_measurement) measure = i;
		}
		buttons.performItemClick(null, share, share);
		editor.showBar(2);
		assertTrue(buttons.isItemChecked(measure));
		buttons.performItemClick(null, measure, measure);
		editor.save();
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
		assertEquals("3,4,5", ActivityBotonator.prefs().getString("botonesIzquierda", ""));

		try {
			screen.pause().resume();
			assertEquals(3, left.getChildCount());
			ViewGroup top = activity.findViewById(R.id.Ll_sup);
			top.getChildAt(0).performClick();
			assertNotNull("the share dialog", ShadowDialog.getLatestDialog());
		} finally {
			ActivityBotonator.prefs().edit().remove("botonesArriba").remove("botonesIzquierda").apply();
		}
	}
}
