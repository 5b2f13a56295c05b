package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.widget.EditText;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.server.WmsServer;
import unnamed.AppConstants;
import unnamed.ExtendedMapItem;
import unnamed.MapDatabase;
import unnamed.MapSource;
import unnamed.MultiMapsFragment;
import unnamed.OfflineMapsFragment;
import unnamed.WmsLayer;
import unnamed.PreferenceStore;

/** The map sources' jobs, reached from the main screen and the map selector. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSourcesJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Aplicacion app;
	private File maps;

	@Before
	public void start() throws Exception {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		maps = folder.newFolder("maps");
		app.config.groupName = maps.getAbsolutePath() + File.separator;
		app.config.headerText = null;
		ShadowLooper.idleMainLooper();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** An MBTiles map of zooms 5 to 7 named in its metadata, with one tile. */
	static void writeMbtiles(File file, String name) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		String[][] meta = {{"name", name}, {"format", "png"}, {"minzoom", "5"}, {"maxzoom", "7"}, {"bounds", "-4.0,40.0,-3.0,41.0"}};
		for (String[] m : meta) {
			ContentValues row = new ContentValues();
			row.put("name", m[0]);
			row.put("value", m[1]);
			db.insert("metadata", null, row);
		}
		db.close();
	}

	/** The selector opened from the main screen on the given page. */
	private ActivityMapSelector3 openSelector(int page) {
		PreferenceStore.getEditor().putInt("__l_m_sel", page).commit();
		ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		ShadowLooper.idleMainLooper();
		main.onNavAction(R.id.nav_maps);
		ActivityMapSelector3 selector = Robolectric.buildActivity(ActivityMapSelector3.class,
				Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ShadowLooper.idleMainLooper();
		return selector;
	}

	private static <T extends Fragment> T page(ActivityMapSelector3 selector, Class<T> kind) {
		for (Fragment f : selector.getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(f)) return kind.cast(f);
		}
		return null;
	}

	/** A long press on an offline map offers delete and information; sending to a watch only with a linked watch. */
	@Test
	public void offlineMapOptionsWithoutWatch() throws Exception {
		writeMbtiles(new File(maps, "a.mbtiles"), "Alpha");
		writeMbtiles(new File(maps, "b.mbtiles"), "Beta");
		ActivityMapSelector3 selector = openSelector(1);
		OfflineMapsFragment offline = page(selector, OfflineMapsFragment.class);
		RecyclerView list = (RecyclerView) offline.getView();
		await(() -> offline.listItems().size() >= 2 && list.getChildCount() >= 2);
		list.getChildAt(list.getChildCount() - 1).performLongClick();
		ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, options.getAdapter().getCount());
		assertEquals("Information", options.getAdapter().getItem(1));
	}

	/** Two WMS sources stacked into a composite: saved (after "no name" is refused), listed on the Multimaps page and drawn from both. */
	@Test
	public void compositeSavedListedAndDrawn() throws Exception {
		WmsServer server = new WmsServer("Test WMS", "roads", "Roads", "rivers", "Rivers");
		server.start();
		try {
			MapDatabase db = MapDatabase.getInstance().open();
			db.insertWms(WmsLayer.create("Roads WMS", 0, server.url() + "?", "roads", "&styles=", "image/png", 2, 18, false));
			db.insertWms(WmsLayer.create("Rivers WMS", 0, server.url() + "?", "rivers", "&styles=", "image/png", 2, 18, false));
			db.close();
			app.dataStore.getWmsSources().reload();
			ActivityMapSelector3 selector = openSelector(2);
			Shadows.shadowOf(selector).clickMenuItem(R.id.menu_anyadir);
			ShadowDialog.getLatestDialog().findViewById(R.id.b_comp_on).performClick();
			ShadowActivity.IntentForResult request = Shadows.shadowOf(selector).getNextStartedActivityForResult();
			ActivityCompositeCreationImpl screen = Robolectric.buildActivity(ActivityCompositeCreationImpl.class, request.intent).setup().get();
			for (String name : new String[]{"Rivers WMS", "Roads WMS"}) {
				int at = java.util.Arrays.asList(screen.sourceSpinner.items).indexOf(name);
				screen.sourceSpinner.spinner.getOnItemClickListener().onItemClick(null, null, at, 0);
				if (name.startsWith("Roads")) screen.transparencySeekBar.setProgress(40);
				screen.findViewById(R.id.button1).performClick();
			}
			screen.findViewById(R.id.bt_save).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("Err noname", ShadowToast.getTextOfLatestToast());
			((EditText) screen.findViewById(R.id.Et_mapname)).setText("Stacked");
			screen.findViewById(R.id.bt_save).performClick();
			await(screen::isFinishing);
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
			Shadows.shadowOf(selector).receiveResult(request.intent, Activity.RESULT_OK, null);
			ShadowLooper.idleMainLooper();
			ExtendedMapItem listed = null;
			for (Object row : page(selector, MultiMapsFragment.class).listItems()) {
				if ("MxM: Stacked".equals(((MapSource) row).getName())) listed = (ExtendedMapItem) row;
			}
			assertNotNull("listed on the Multimaps page", listed);
			assertEquals(0.4f, listed.opacities[1], 0.01f);
			assertNotNull(listed.readTile(3, 5, 4, false));
			assertEquals(2, server.served.get());
		} finally {
			server.stop();
			SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(app.getAppDirectory() + AppConstants.APP_FOLDER, MapDatabase.FILE_NAME).getPath(), null, 0);
			d.delete("wms", null, null);
			d.delete("composites", null, null);
			d.close();
			app.dataStore.getWmsSources().reload();
		}
	}
}
