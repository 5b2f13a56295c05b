/*
 * Drives WMS source creation end to end under Robolectric against a local WmsServer stub. The map
 * selector opens the creation screen; the test types the server URL, picks the second layer, sets
 * a name and zoom range, and hands the result back to the selector. It then finds the saved source
 * among the WMS page's rows and in the repository, builds a layer from it, and checks one tile's
 * pixel colour and the server's request count. The await helper polls a condition while idling the
 * main looper so that results posted from background threads are delivered. The finally block
 * stops what was started, deletes the saved row and clears the page preference.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.WmsServer;
import unnamed.AppConstants;
import unnamed.CachedLayer;
import unnamed.MapDatabase;
import unnamed.MapLayer2;
import unnamed.MapLayerFactory;
import unnamed.MapSource;
import unnamed.PreferenceStore;
import unnamed.WmsLayer;
import unnamed.WmsMapsFragment;

/**
 * A WMS source is made from the map selector's "add maps" dialog: its capabilities are read from
 * the server typed, a layer is picked, and the saved source is listed on the WMS page with its
 * tiles fetched from the server by GetMap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WmsCreationTest {

	/**
	 * Polls every 30 ms for up to 15 s, idling the main looper between checks so callbacks posted
	 * from background threads can run; the final assertion fails the test if the deadline passes
	 * first.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Gives the latitude of the north edge of tile row y at zoom z in the Web Mercator tile grid.
	 * For z=4, row 5 gives about 55.78° and row 6 about 40.98°, so row 6's value is also the south
	 * edge of row 5.
	 */
	private static double tileLat(int y, int z) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2d * y / (1 << z)))));
	}

	@Test
	public void wmsSourceIsCreatedListedAndDrawnFromTheServer() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		WmsServer server = new WmsServer("Test WMS", "roads", "Roads", "rivers", "Rivers");
		server.start();
		MapLayer2 layer = null;
		ActivityController<ActivityMapSelector3> selectorScreen = null;
		try {
			// This is set before the selector is built, so the selector opens straight on that
			// page.
			PreferenceStore.getEditor().putInt("__l_m_sel", 3).commit(); // the WMS page
			selectorScreen = Robolectric.buildActivity(ActivityMapSelector3.class).setup();
			ActivityMapSelector3 selector = selectorScreen.get();
			ShadowLooper.idleMainLooper();
			ShadowActivity shadowSelector = Shadows.shadowOf(selector);
			shadowSelector.clickMenuItem(R.id.menu_anyadir);
			ShadowLooper.idleMainLooper();
			Dialog options = ShadowDialog.getLatestDialog();
			// The dialog's WMS button starts the creation screen for a result; the request is kept
			// so its intent can be handed back to the selector later.
			options.findViewById(R.id.b_wms).performClick();
			ShadowActivity.IntentForResult request = shadowSelector.getNextStartedActivityForResult();
			assertEquals(ActivityWmsCreation2.class.getName(), request.intent.getComponent().getClassName());

			ActivityWmsCreation2 screen = Robolectric.buildActivity(ActivityWmsCreation2.class, request.intent).setup().get();
			type(screen, R.id.Et_url, server.url());
			screen.findViewById(R.id.Bt_ok_url).performClick();
			// Capabilities are read off the main thread, and the layer button is enabled only once
			// they have been read; the layer list dialog is then the latest alert.
			await(() -> screen.findViewById(R.id.Bt_selelect_layers).isEnabled());
			AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
			// The server was given name/title pairs, so the list shows titles in order and index 1
			// is "Rivers"; the saved source keeps the layer name "rivers", as checked below.
			assertEquals("Rivers", layers.getListView().getAdapter().getItem(1));
			Shadows.shadowOf(layers).clickOnItem(1);
			layers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(screen.findViewById(R.id.Bt_create).isEnabled());
			type(screen, R.id.Et_name, "Rivers WMS");
			type(screen, R.id.Et_minz, "2");
			type(screen, R.id.Et_maxz, "18");
			screen.findViewById(R.id.Bt_create).performClick();
			await(screen::isFinishing);
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
			// Robolectric does not deliver the result by itself, so it is passed to the selector
			// together with the original request intent.
			shadowSelector.receiveResult(request.intent, Activity.RESULT_OK, null);
			ShadowLooper.idleMainLooper();

			WmsMapsFragment page = null;
			for (Fragment f : selector.getSupportFragmentManager().getFragments()) {
				if (f instanceof WmsMapsFragment) page = (WmsMapsFragment) f;
			}
			assertNotNull("WMS page shown", page);
			MapSource listed = null;
			for (Object row : page.listItems()) {
				if (row instanceof MapSource && "Rivers WMS".equals(((MapSource) row).getName())) listed = (MapSource) row;
			}
			assertNotNull("listed on the WMS page", listed);
			assertTrue(app.dataStore.getWmsRepository().getAll().contains(listed));
			assertEquals(MapSource.LayerKind.WMS, listed.getKind());
			assertEquals("rivers", ((WmsLayer) listed).layers);
			// Zooms 2 to 18 inclusive make 18 − 2 + 1 = 17 levels.
			assertEquals(17, listed.levels.length);

			layer = MapLayerFactory.createLayer(listed, false, false);
			assertTrue(layer instanceof CachedLayer);
			CountDownLatch arrived = new CountDownLatch(1);
			layer.setListener(tile -> arrived.countDown());
			// The first read only queues a fetch from the server and returns null; the listener
			// releases the latch once the tile has arrived.
			assertNull("queued, not read yet", layer.getTile(3, 5, 4, 256));
			assertTrue(arrived.await(10, TimeUnit.SECONDS));
			Bitmap tile = layer.getTile(3, 5, 4, 256);
			assertNotNull(tile);
			assertEquals(256, tile.getWidth());
			// the map of the tile's own box: 112.5 W to 90 W, north edge at the tile's top
			assertEquals(Color.BLACK | WmsServer.colourOf(-112.5, tileLat(6, 4), -90, tileLat(5, 4)), tile.getPixel(100, 100));
			// There were two reads but only one request, because the second read was answered from
			// the layer's cache.
			assertEquals(1, server.served.get());
		} finally {
			// Each cleanup step is null-guarded, so a failure before the layer or the selector
			// existed still reaches server.stop().
			if (layer != null) layer.stop();
			if (selectorScreen != null) selectorScreen.pause().stop().destroy();
			server.stop();
			// The source is stored in the app's map database. Deleting its "wms" row and then
			// reloading the sources keeps a rerun from finding a second "Rivers WMS".
			File db = new File(app.getAppDirectory() + AppConstants.APP_FOLDER, MapDatabase.FILE_NAME);
			if (db.exists()) {
				SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
				d.delete("wms", "name=?", new String[]{"Rivers WMS"});
				d.close();
			}
			app.dataStore.getWmsSources().reload();
			PreferenceStore.getEditor().remove("__l_m_sel").commit();
		}
	}
}
