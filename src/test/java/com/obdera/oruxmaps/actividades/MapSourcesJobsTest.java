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

import java.io.File;
import java.util.function.BooleanSupplier;

import unnamed.OfflineMapsFragment;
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
}
