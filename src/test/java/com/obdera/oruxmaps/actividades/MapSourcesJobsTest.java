/*
 * End-to-end Robolectric tests, with native graphics so that tiles can be decoded and their pixels
 * read, for the jobs behind the map sources: offline map options, composite maps, the map creator,
 * WMTS creation, image calibration, map providers, the local 3D tile server, legends and Mapsforge
 * themes. Setup points the app's map folder at a fresh temporary folder. Tests write MBTiles,
 * Mapsforge or PNG files there, rebuild the MapDatabase catalogue and reload the app's sources.
 * They open screens through the intents that the main screen or selector starts, and hand results
 * back with receiveResult so the caller refreshes. Stub WMS and WMTS servers count the requests
 * they serve. The map database file, the providers folder and the preferences outlive the
 * temporary folder, so finally blocks delete the rows and keys a test added.
 */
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.WmsServer;
import stubs.server.WmtsServer;
import unnamed.AppConstants;
import unnamed.ExtendedMapItem;
import unnamed.LoadStatus;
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

	/**
	 * Each test gets its own folder, deleted afterwards; the maps subfolder below lives in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Aplicacion app;
	private File maps;

	@Before
	public void start() throws Exception {
		// Startup must finish before config is changed, or startup could overwrite the settings
		// made below.
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		// The app's map folder setting is pointed at this test's folder, with a trailing
		// separator, so only maps written here are catalogued on rebuild.
		maps = folder.newFolder("maps");
		app.config.groupName = maps.getAbsolutePath() + File.separator;
		app.config.headerText = null;
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Polls every 30 ms for up to 15 s, idling the main looper each round so posted callbacks can
	 * make the condition true. The final assert checks the condition once more, so a timeout fails
	 * the test.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** An MBTiles map of zooms 5 to 7 named in its metadata, with one tile. */
	static void writeMbtiles(File file, String name) {
		// Only metadata rows are inserted: name, PNG format, zooms 5 to 7, and bounds in MBTiles
		// order (west, south, east, north), that is lon -4 to -3 and lat 40 to 41.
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
		// The page index is stored before the selector is built, so the selector opens on that
		// page.
		PreferenceStore.getEditor().putInt("__l_m_sel", page).commit();
		ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		ShadowLooper.idleMainLooper();
		// The maps action starts the selector for a result; that recorded intent is what builds
		// the selector.
		main.onNavAction(R.id.nav_maps);
		ActivityMapSelector3 selector = Robolectric.buildActivity(ActivityMapSelector3.class,
				Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ShadowLooper.idleMainLooper();
		return selector;
	}

	/**
	 * Returns the first fragment of the given class among those attached, or null if there is
	 * none.
	 */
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
		// the maps of this test's folder only, not those an earlier test left in the catalogue
		MapDatabase.getInstance().rebuild(true, true, new LoadStatus.LoadResult());
		ActivityMapSelector3 selector = openSelector(1);
		OfflineMapsFragment offline = page(selector, OfflineMapsFragment.class);
		RecyclerView list = (RecyclerView) offline.getView();
		// Waits both for the catalogue to list two items and for the RecyclerView to have laid out
		// two rows, since the long press needs a real row view.
		await(() -> offline.listItems().size() >= 2 && list.getChildCount() >= 2);
		list.getChildAt(list.getChildCount() - 1).performLongClick();
		ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// With no linked watch, only two options are offered, and the second is "Information".
		assertEquals(2, options.getAdapter().getCount());
		assertEquals("Information", options.getAdapter().getItem(1));
	}

	/** Two WMS sources and a WMTS source (numbered like the first WMS) stacked into a composite: saved (after "no name" is refused), listed on the Multimaps page and drawn from all three servers. */
	@Test
	public void compositeSavedListedAndDrawn() throws Exception {
		WmsServer server = new WmsServer("Test WMS", "roads", "Roads", "rivers", "Rivers");
		WmtsServer wmts = new WmtsServer("Test WMTS", "ortho");
		server.start();
		wmts.start();
		try {
			MapDatabase db = MapDatabase.getInstance().open();
			// Sources are written straight into the database; the two reloads below make the
			// composite screen's list offer them.
			db.insertWms(WmsLayer.create("Roads WMS", 0, server.url() + "?", "roads", "&styles=", "image/png", 2, 18, false));
			db.insertWms(WmsLayer.create("Rivers WMS", 0, server.url() + "?", "rivers", "&styles=", "image/png", 2, 18, false));
			db.insertWmts(unnamed.WmtsLayer.create("Ortho WMTS", 0, wmts.url(), "ortho", "default", WmtsServer.MATRIX_SET, "image/png", 2,
					new String[]{"2", "3", "4", "5"}, false));
			db.close();
			app.dataStore.getWmsSources().reload();
			app.dataStore.getWmtsSources().reload();
			ActivityMapSelector3 selector = openSelector(2);
			// The add action opens a dialog; its composite button starts the composite screen for
			// a result.
			Shadows.shadowOf(selector).clickMenuItem(R.id.menu_anyadir);
			ShadowDialog.getLatestDialog().findViewById(R.id.b_comp_on).performClick();
			ShadowActivity.IntentForResult request = Shadows.shadowOf(selector).getNextStartedActivityForResult();
			ActivityCompositeCreationImpl screen = Robolectric.buildActivity(ActivityCompositeCreationImpl.class, request.intent).setup().get();
			// Layers are added in this order, so Roads is the second one: its progress of 40 is
			// checked below as opacity 0.4 at index 1.
			for (String name : new String[]{"Rivers WMS", "Roads WMS", "Ortho WMTS"}) {
				int at = java.util.Arrays.asList(screen.sourceSpinner.items).indexOf(name);
				// The spinner's item is chosen by calling its click listener with the position
				// found by name.
				screen.sourceSpinner.spinner.getOnItemClickListener().onItemClick(null, null, at, 0);
				if (name.startsWith("Roads")) screen.transparencySeekBar.setProgress(40);
				screen.findViewById(R.id.button1).performClick();
			}
			// The first save, with no name typed, must be refused with the "Err noname" toast and
			// must not finish the screen.
			screen.findViewById(R.id.bt_save).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("Err noname", ShadowToast.getTextOfLatestToast());
			((EditText) screen.findViewById(R.id.Et_mapname)).setText("Stacked");
			screen.findViewById(R.id.bt_save).performClick();
			await(screen::isFinishing);
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
			// Giving the result back to the selector makes the Multimaps page reload its list.
			Shadows.shadowOf(selector).receiveResult(request.intent, Activity.RESULT_OK, null);
			ShadowLooper.idleMainLooper();
			ExtendedMapItem listed = null;
			for (Object row : page(selector, MultiMapsFragment.class).listItems()) {
				// Composites are listed with the "MxM: " prefix in front of the typed name.
				if ("MxM: Stacked".equals(((MapSource) row).getName())) listed = (ExtendedMapItem) row;
			}
			assertNotNull("listed on the Multimaps page", listed);
			assertEquals(0.4f, listed.opacities[1], 0.01f);
			// Reading one tile of the composite (x 3, y 5, zoom 4) fetches it from every layer:
			// two WMS requests and one WMTS request, as the counts below check.
			assertNotNull(listed.readTile(3, 5, 4, false));
			assertEquals(2, server.served.get());
			assertEquals(1, wmts.served.get());
		} finally {
			server.stop();
			wmts.stop();
			// These rows live in the app's own map database, not in the temporary folder, so they
			// are deleted here for later tests.
			SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(app.getAppDirectory() + AppConstants.APP_FOLDER, MapDatabase.FILE_NAME).getPath(), null, 0);
			d.delete("wms", null, null);
			d.delete("wmts", null, null);
			d.delete("composites", null, null);
			d.close();
			app.dataStore.getWmsSources().reload();
			app.dataStore.getWmtsSources().reload();
		}
	}

	/** The map creator downloads an area of the online map shown (an offline map is refused) into a map the selector lists. */
	@Test
	public void mapCreatorMakesAnOfflineMap() throws Exception {
		WmsServer server = new WmsServer("Test WMS", "roads", "Roads");
		server.start();
		try {
			writeMbtiles(new File(maps, "a.mbtiles"), "Alpha");
			MapDatabase db = MapDatabase.getInstance().open();
			db.insertWms(WmsLayer.create("Roads WMS", 0, server.url() + "?", "roads", "&styles=", "image/png", 2, 12, false));
			db.close();
			MapDatabase.getInstance().rebuild(true, true, new LoadStatus.LoadResult());
			app.dataStore.reloadMaps();
			ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
			ShadowLooper.idleMainLooper();
			// An offline map is shown first, so the map creator action is refused with "Only
			// online".
			main.mapController.switchMap(app.dataStore.getMapByName("Alpha"), 0, 1f, false, false, null);
			main.onNavAction(R.id.button_mapcreator);
			ShadowLooper.idleMainLooper();
			assertEquals("Only online", ShadowToast.getTextOfLatestToast());
			MapSource wms = app.dataStore.getMapByName("Roads WMS");
			main.mapController.switchMap(wms, 8, 1f, false, false, null);
			// The creator's area is marked by moving the map and pressing add twice: corners 40.2,
			// -3.8 and 40.1, -3.7, whose middle, 40.15, -3.75, is checked below.
			main.mapController.moveTo(40.2, -3.8);
			main.onNavAction(R.id.button_mapcreator);
			main.findViewById(R.id.Bt_add).performClick();
			main.mapController.moveTo(40.1, -3.7);
			main.findViewById(R.id.Bt_add).performClick();
			ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
			ActivityMapDownloader creator = Robolectric.buildActivity(ActivityMapDownloader.class, request.intent).setup().get();
			((EditText) creator.findViewById(R.id.Et_name)).setText("Creek");
			((EditText) creator.findViewById(R.id.Et_minz)).setText("10");
			((EditText) creator.findViewById(R.id.Et_maxz)).setText("11");
			creator.findViewById(R.id.Bt_ok).performClick();
			await(creator::isFinishing);
			// The creator's own result code and intent are passed on, so the main screen registers
			// the new map. The map is then awaited, since it appears asynchronously.
			Shadows.shadowOf(main).receiveResult(request.intent, Shadows.shadowOf(creator).getResultCode(), Shadows.shadowOf(creator).getResultIntent());
			await(() -> app.dataStore.findMap("Creek") != null);
			MapSource made = app.dataStore.findMap("Creek");
			assertEquals(MapSource.LayerKind.OTRK, made.getKind());
			assertEquals(2, made.levels.length);
			assertTrue(made.levels[1].contains(40.15, -3.75, 0, 0));
			assertNotNull(made.readTile(0, 0, 11, false));
		} finally {
			server.stop();
			SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(app.getAppDirectory() + AppConstants.APP_FOLDER, MapDatabase.FILE_NAME).getPath(), null, 0);
			d.delete("wms", null, null);
			d.close();
		}
	}

	/** A WMTS source is made from the add-maps dialog (after an address with no service): layer, format, zooms; listed on the WMTS page and drawn by GetTile. */
	@Test
	public void wmtsSourceMadeListedAndDrawn() throws Exception {
		WmtsServer server = new WmtsServer("Test WMTS", "topo", "ortho");
		server.start();
		try {
			ActivityMapSelector3 selector = openSelector(4);
			Shadows.shadowOf(selector).clickMenuItem(R.id.menu_anyadir);
			ShadowDialog.getLatestDialog().findViewById(R.id.b_wmts).performClick();
			ShadowActivity.IntentForResult request = Shadows.shadowOf(selector).getNextStartedActivityForResult();
			ActivityWmtsCreation2 screen = Robolectric.buildActivity(ActivityWmtsCreation2.class, request.intent).setup().get();
			((EditText) screen.findViewById(R.id.Et_url)).setText("127.0.0.1:1/none");
			screen.findViewById(R.id.Bt_ok_url).performClick();
			await(() -> "No WMTS service at that address".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			((EditText) screen.findViewById(R.id.Et_url)).setText(server.url());
			screen.findViewById(R.id.Bt_ok_url).performClick();
			// The layers button is enabled once the server's capabilities have been read; the
			// layers dialog is then the latest alert.
			await(() -> screen.findViewById(R.id.Bt_selelect_layers).isEnabled());
			android.app.AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("ORTHO", layers.getListView().getAdapter().getItem(1));
			// Picks the second layer; the dialog that follows is answered with its first item.
			Shadows.shadowOf(layers).clickOnItem(1);
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			((EditText) screen.findViewById(R.id.Et_name)).setText("Ortho WMTS");
			((EditText) screen.findViewById(R.id.Et_minz)).setText("2");
			((EditText) screen.findViewById(R.id.Et_maxz)).setText("12");
			screen.findViewById(R.id.Bt_create).performClick();
			await(screen::isFinishing);
			Shadows.shadowOf(selector).receiveResult(request.intent, Activity.RESULT_OK, null);
			ShadowLooper.idleMainLooper();
			MapSource listed = null;
			for (Object row : page(selector, unnamed.WmtsMapsFragment.class).listItems()) {
				if ("Ortho WMTS".equals(((MapSource) row).getName())) listed = (MapSource) row;
			}
			assertNotNull("listed on the WMTS page", listed);
			// Zooms 2 to 12 give 11 levels.
			assertEquals(11, listed.levels.length);
			// The alpha bits are added to the expected colour, so it compares equal to an opaque
			// pixel.
			assertEquals(0xFF000000 | WmtsServer.colourOf(4, 3, 5), listed.readTile(3, 5, 4, false).getPixel(9, 9));
			// Reading a single tile makes exactly one GetTile request.
			assertEquals(1, server.served.get());
		} finally {
			server.stop();
			SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(app.getAppDirectory() + AppConstants.APP_FOLDER, MapDatabase.FILE_NAME).getPath(), null, 0);
			d.delete("wmts", null, null);
			d.close();
			app.dataStore.getWmtsSources().reload();
		}
	}

	/** An image calibrated with two points (one point is refused) becomes a map the offline page lists and draws. */
	@Test
	public void imageCalibratedIntoAMap() throws Exception {
		// A 600x300 picture: red on the left half, blue where x is 300 or more.
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(600, 300, android.graphics.Bitmap.Config.ARGB_8888);
		picture.eraseColor(android.graphics.Color.RED);
		for (int x = 300; x < 600; x++) for (int y = 0; y < 300; y++) picture.setPixel(x, y, android.graphics.Color.BLUE);
		File png = folder.newFile("valley.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityMapSelector3 selector = openSelector(1);
		Shadows.shadowOf(selector).clickMenuItem(R.id.menu_anyadir);
		ShadowDialog.getLatestDialog().findViewById(R.id.b_image).performClick();
		ShadowActivity.IntentForResult request = Shadows.shadowOf(selector).getNextStartedActivityForResult();
		ActivityCalibrator screen = Robolectric.buildActivity(ActivityCalibrator.class, request.intent).setup().get();
		screen.findViewById(R.id.Bt_image).performClick();
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		// The image picker's answer is faked with the PNG's file URI.
		Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
		// Pixel (0, 0) is tied to 41.0, -4.0 and pixel (600, 300) to 40.5, -3.0, so the middle,
		// 40.75, -3.5, must lie inside the map.
		String[][] points = {{"0", "0", "41.0", "-4.0"}, {"600", "300", "40.5", "-3.0"}};
		for (String[] p : points) {
			int[] ids = {R.id.Et_x, R.id.Et_y, R.id.Et_lat, R.id.Et_lon};
			for (int i = 0; i < 4; i++) ((EditText) screen.findViewById(ids[i])).setText(p[i]);
			screen.findViewById(R.id.Bt_add_point).performClick();
			// Saving after the first point only must be refused with a toast asking for two
			// points.
			if (p == points[0]) {
				screen.findViewById(R.id.Bt_save).performClick();
				ShadowLooper.idleMainLooper();
				assertEquals("At least two calibration points are needed", ShadowToast.getTextOfLatestToast());
			}
		}
		((EditText) screen.findViewById(R.id.Et_name)).setText("Valley");
		screen.findViewById(R.id.Bt_save).performClick();
		await(screen::isFinishing);
		Shadows.shadowOf(selector).receiveResult(request.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		MapSource made = null;
		for (Object row : page(selector, OfflineMapsFragment.class).listItems()) {
			// Offline page rows are tree nodes, and only nodes with data carry a map.
			if (row instanceof unnamed.TreeNode && ((unnamed.TreeNode) row).hasData() && "Valley".equals(((MapSource) ((unnamed.TreeNode) row).getData()).getName()))
				made = (MapSource) ((unnamed.TreeNode) row).getData();
		}
		assertNotNull("listed on the offline page", made);
		assertTrue(made.levels[0].contains(40.75, -3.5, 0, 0));
		// Pixel (10, 10) of tile (0, 0) is in the red half; the blue one is read from the next
		// tile to the right.
		assertEquals(android.graphics.Color.RED, made.readTile(0, 0, made.levels[0].zoom, false).getPixel(10, 10));
		assertEquals(android.graphics.Color.BLUE, made.readTile(1, 0, made.levels[0].zoom, false).getPixel(200, 10));
	}

	/** The map providers' folders are listed (one with nothing to offer left out); a provider taken in on its page adds its WMS sources to the WMS page. */
	@Test
	public void providerTakenInListsItsWms() throws Exception {
		File dir = ActivityProveedoresMapas.providersDir();
		// Acme has a page and a WMS list, Beta has a sources file, and Empty has neither, so only
		// two providers are listed.
		String[][] files = {{"Acme/index.html", "<html>Acme maps</html>"}, {"Acme/wms_services.xml", "<wms_services><wms name=\"Acme roads\" url=\"http://127.0.0.1:1/wms?\" layers=\"roads\" minz=\"3\" maxz=\"9\"/></wms_services>"},
				{"Beta/onlinemapsources.xml", "<onlinemapsources/>"}, {"Empty/notes.txt", "nothing"}};
		for (String[] f : files) {
			new File(dir, f[0]).getParentFile().mkdirs();
			Files.write(new File(dir, f[0]).toPath(), f[1].getBytes(StandardCharsets.UTF_8));
		}
		try {
			ActivityMapSelector3 selector = openSelector(3);
			Shadows.shadowOf(selector).clickMenuItem(R.id.menu_anyadir);
			ShadowDialog.getLatestDialog().findViewById(R.id.b_other).performClick();
			ShadowActivity.IntentForResult request = Shadows.shadowOf(selector).getNextStartedActivityForResult();
			ActivityProveedoresMapas providers = Robolectric.buildActivity(ActivityProveedoresMapas.class, request.intent).setup().get();
			ListView list = (ListView) ((android.view.ViewGroup) providers.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("Acme", list.getAdapter().getItem(0));
			Shadows.shadowOf(list).performItemClick(0);
			ShadowActivity.IntentForResult info = Shadows.shadowOf(providers).getNextStartedActivityForResult();
			ActivityMapProviderInfo page = Robolectric.buildActivity(ActivityMapProviderInfo.class, info.intent).setup().get();
			// Taking the provider in shows the second button, which is asserted next.
			page.findViewById(R.id.button1).performClick();
			assertEquals(View.VISIBLE, page.findViewById(R.id.button2).getVisibility());
			// The providers screen is told the info page was cancelled; the WMS source still
			// becomes known, so the test waits for it.
			Shadows.shadowOf(providers).receiveResult(info.intent, Activity.RESULT_CANCELED, null);
			await(() -> app.dataStore.findMap("Acme roads") != null);
			Shadows.shadowOf(selector).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
			ShadowLooper.idleMainLooper();
			assertTrue(page(selector, unnamed.WmsMapsFragment.class).listItems().contains(app.dataStore.findMap("Acme roads")));
		} finally {
			// Both preference lists of taken-in providers are cleared and the maps reloaded, so
			// later tests see no provider.
			PreferenceStore.get().edit().remove("__wmsincorporados").remove("__incorporados").commit();
			app.dataStore.reloadMaps();
		}
	}

	/** A provider whose name is part of one already taken in is offered, and taken in, on its own page. */
	@Test
	public void providerNamedInsideAnotherIsTakenIn() throws Exception {
		File page = new File(ActivityProveedoresMapas.providersDir(), "Acme/index.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<html>Acme maps</html>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(page.getParentFile(), "wms_services.xml").toPath(), ("<wms_services><wms name=\"Acme roads\" "
				+ "url=\"http://127.0.0.1:1/wms?\" layers=\"roads\" minz=\"3\" maxz=\"9\"/></wms_services>").getBytes(StandardCharsets.UTF_8));
		// "AcmeTopo" contains "Acme", yet Acme must still be offered and then appended after a
		// ";".
		PreferenceStore.get().edit().putString("__wmsincorporados", "AcmeTopo").commit();
		try {
			ActivityMapProviderInfo info = Robolectric.buildActivity(ActivityMapProviderInfo.class,
					new android.content.Intent(app, ActivityMapProviderInfo.class).putExtra("url", "file://" + page.getAbsolutePath())).setup().get();
			assertEquals(View.VISIBLE, info.findViewById(R.id.button1).getVisibility());
			info.findViewById(R.id.button1).performClick();
			assertEquals("AcmeTopo;Acme", PreferenceStore.get().getString("__wmsincorporados", ""));
		} finally {
			PreferenceStore.get().edit().remove("__wmsincorporados").commit();
		}
	}

	/** The 3D view of a local vector map (.map.json) serves its MBTiles tiles and styles on this machine while it is open. */
	@Test
	public void localMapTilesServed() throws Exception {
		File vector = new File(maps, "vector");
		vector.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(vector, "area.mbtiles"), null);
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		// For zoom 5, MBTiles rows count from the bottom: row 31 - 9 = 22, which the server must
		// return for y 9.
		db.execSQL("INSERT INTO tiles VALUES (5, 3, 22, ?)", new Object[]{"tile 5/3/9".getBytes(StandardCharsets.US_ASCII)});
		db.close();
		File style = new File(vector, "area.map.json");
		// The style points its tiles at the local server on port 8998, the same port read() uses.
		Files.write(style.toPath(), "{\"sources\":{\"a\":{\"tiles\":[\"http://127.0.0.1:8998/area.mbtiles/{z}/{x}/{y}.pbf\"]}}}".getBytes(StandardCharsets.UTF_8));
		PreferenceStore.getDefault().edit().putString("mb_prf_3d", style.getAbsolutePath()).commit();
		ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		main.onNavAction(R.id.nav_map_mode);
		org.robolectric.android.controller.ActivityController<Activity3DMapbox> view = Robolectric.buildActivity(Activity3DMapbox.class,
				Shadows.shadowOf(main).getNextStartedActivity());
		try {
			// The test goes on if setup throws a NullPointerException, because the served files
			// are checked over HTTP, not on screen.
			view.setup();
		} catch (NullPointerException ignored) {
			// the 3D renderer is a stand-in
		}
		try {
			// Asking for .png under the MBTiles name returns the stored bytes unchanged.
			assertEquals("tile 5/3/9", new String(read("area.mbtiles/5/3/9.png"), StandardCharsets.US_ASCII));
			assertTrue(new String(read("area.map.json"), StandardCharsets.UTF_8).contains("area.mbtiles"));
		} finally {
			// Destroying the 3D view must stop the server, which the count checked after this
			// block confirms.
			view.get().onDestroy();
			PreferenceStore.getDefault().edit().remove("mb_prf_3d").commit();
		}
		assertEquals(0, unnamed.TileHttpServer.runningCount);
	}

	/**
	 * Retries when the connection is refused while the server starts, up to 52 tries with 100 ms
	 * sleeps. A fresh connection is opened each time, and the last error is thrown.
	 */
	private static byte[] read(String path) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8998/" + path).openConnection();
		for (int i = 0; ; i++) {
			try (java.io.InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			} catch (java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
				c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8998/" + path).openConnection();
			}
		}
	}

	/** The legend action opens the legends' list while the map shown has none; the legend set there is then shown. */
	@Test
	public void legendSetAndShown() throws Exception {
		writeMbtiles(new File(maps, "a.mbtiles"), "Alpha");
		writeMbtiles(new File(maps, "b.mbtiles"), "Beta");
		MapDatabase.getInstance().rebuild(true, true, new LoadStatus.LoadResult());
		app.dataStore.reloadMaps();
		ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		main.mapController.switchMap(app.dataStore.getMapByName("Beta"), 0, 1f, false, false, null);
		main.onNavAction(R.id.nav_legend);
		org.robolectric.android.controller.ActivityController<ActivityMapLegendsAdmin> admin = Robolectric.buildActivity(ActivityMapLegendsAdmin.class,
				Shadows.shadowOf(main).getNextStartedActivity()).setup();
		// Measuring and laying out the list creates its view holders; otherwise
		// findViewHolderForAdapterPosition returns null.
		RecyclerView rows = admin.get().recyclerView;
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		int beta = -1;
		// Finds Beta's position in the legends list; it stays -1 if Beta is not there.
		for (int i = 0; i < admin.get().countItems(); i++) if ("Beta".equals(((MapSource) admin.get().legends.get(i)).getName())) beta = i;
		View row = rows.findViewHolderForAdapterPosition(beta).itemView;
		row.performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.et_value)).setText(" http://127.0.0.1/beta-legend.png ");
		((androidx.appcompat.app.AlertDialog) edit).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		admin.pause();
		main.onNavAction(R.id.nav_legend);
		// Now the map has a legend, so the action starts a screen given the legend's URL instead
		// of the legends list.
		assertEquals("http://127.0.0.1/beta-legend.png", Shadows.shadowOf(main).getNextStartedActivity().getStringExtra("url"));
	}

	/** The theme picked on the main screen draws the Mapsforge map shown; its style menu opens the theme's styles. */
	@Test
	public void mapsforgeThemeChosen() throws Exception {
		// The theme's water rule fills areas tagged natural=water with blue, under a style menu
		// that has one layer.
		String savedStyles = themesFolderWith("lakes.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#FFFFFF\">"
				+ "<stylemenu id=\"m\" defaultvalue=\"wet\" defaultlang=\"en\"><layer id=\"wet\" visible=\"true\"><cat id=\"water\"/></layer></stylemenu>"
				+ "<rule e=\"way\" k=\"natural\" v=\"water\" cat=\"water\"><area fill=\"#0000FF\"/></rule></rendertheme>");
		try {
			ActivityMap2 main = mainScreenShowingTheLake();
			java.util.concurrent.Callable<Integer> colour = lakeColour(main.mapController.getCurrentMap());
			// Before any pick, the lake is not drawn opaque blue.
			assertTrue(Integer.toHexString(colour.call()), colour.call() != 0xFF0000FF);
			main.onNavAction(R.id.mapsforge_estilo);
			ShadowLooper.idleMainLooper();
			// The theme in use has no style menu, so the style action is refused with a toast.
			assertEquals("Mf no styles", ShadowToast.getTextOfLatestToast());
			pickTheme(main, "lakes");
			// After picking "lakes", the lake's middle is drawn in the theme's #0000FF fill.
			assertEquals(0xFF0000FF, (int) colour.call());
			main.onNavAction(R.id.mapsforge_estilo);
			MapsforgeThemeSettings styleScreen = Robolectric.buildActivity(MapsforgeThemeSettings.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
			assertTrue(!styleScreen.isFinishing());
		} finally {
			restoreThemes(savedStyles);
		}
	}

	/** A theme that does not parse, picked on the main screen, is reported and the map is drawn with the default theme. */
	@Test
	public void brokenMapsforgeThemeFallsBackToTheDefault() throws Exception {
		// Truncated XML, so parsing ends with an error.
		String savedStyles = themesFolderWith("broken.xml", "<rendertheme><stylemenu id=\"m\"><layer");
		try {
			ActivityMap2 main = mainScreenShowingTheLake();
			java.util.concurrent.Callable<Integer> colour = lakeColour(main.mapController.getCurrentMap());
			// The colour drawn with the current theme, recorded before the broken theme is picked.
			int drawn = colour.call();
			pickTheme(main, "broken");
			// read on another thread: a tile waiting for the theme for ever must not hold the test
			java.util.concurrent.FutureTask<Integer> read = new java.util.concurrent.FutureTask<>(colour);
			Thread reader = new Thread(read);
			reader.setDaemon(true);
			reader.start();
			// Waits at most 20 s; the colour must match the one drawn before the pick.
			assertEquals(drawn, (int) read.get(20, java.util.concurrent.TimeUnit.SECONDS));
			ShadowLooper.idleMainLooper();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unexpected EOF"));
		} finally {
			restoreThemes(savedStyles);
		}
	}

	/** Puts one theme file in a new styles folder, makes it the themes' folder and reloads them; returns the folder it replaced. */
	private String themesFolderWith(String name, String theme) throws Exception {
		// newFolder fails if the folder exists, so each test calls this only once.
		File styles = folder.newFolder("styles");
		Files.write(new File(styles, name).toPath(), theme.getBytes(StandardCharsets.UTF_8));
		// config.name is the themes folder here; its old value is returned so restoreThemes can
		// put it back.
		String savedStyles = app.config.name;
		app.config.name = styles.getAbsolutePath();
		unnamed.MapThemeManager.reloadThemes();
		return savedStyles;
	}

	private void restoreThemes(String savedStyles) {
		app.config.name = savedStyles;
		unnamed.MapThemeManager.reloadThemes();
		// Also forgets the picked theme so later tests draw with the default one.
		PreferenceStore.getDefault().edit().remove("mapsforge_style_theme").commit();
	}

	/** Writes a Mapsforge map of a lake, lists it and shows it on a new main screen. */
	private ActivityMap2 mainScreenShowingTheLake() throws Exception {
		// The lake spans lat 40.40 to 40.42 and lon -3.70 to -3.72; its middle, 40.41, -3.71, is
		// where lakeColour reads.
		unnamed.MapsforgeTestMap.write(new File(maps, "lake.map"), 40.40, -3.72, 40.42, -3.70);
		MapDatabase.getInstance().rebuild(true, true, new LoadStatus.LoadResult());
		app.dataStore.reloadMaps();
		ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		main.mapController.switchMap(app.dataStore.getMapByName("lake"), 0, 1f, false, false, null);
		return main;
	}

	/** Reads the colour drawn at the lake's middle at level 13. */
	private static java.util.concurrent.Callable<Integer> lakeColour(MapSource lake) {
		// Uses the level chosen for zoom 13 and that level's own zoom.
		int z = lake.levels[lake.indexForZoom(13)].zoom;
		// Projects the lake's middle to pixel coordinates at that level.
		int[] px = lake.levels[lake.indexForZoom(13)].getProjection().getTransformedInts(40.41, -3.71, new int[2]);
		// Pixel coordinates split into tile and offset: with tile size 256, x 1000 gives tile 3
		// and pixel 232. The read runs on each call, so the same Callable shows the colour drawn
		// after a theme change.
		return () -> lake.readTile(px[0] / lake.getTileSize(), px[1] / lake.getTileSize(), z, false)
				.getPixel(px[0] % lake.getTileSize(), px[1] % lake.getTileSize());
	}

	/** Picks, in the main screen's theme dialog, the theme whose name holds the given text. */
	private static void pickTheme(ActivityMap2 main, String name) {
		main.onNavAction(R.id.mapsforge_tema);
		androidx.appcompat.app.AlertDialog themes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		int picked = -1;
		for (int i = 0; i < themes.getListView().getAdapter().getCount(); i++)
			if (String.valueOf(themes.getListView().getAdapter().getItem(i)).contains(name)) picked = i;
		themes.getListView().performItemClick(null, picked, 0);
		ShadowLooper.idleMainLooper();
	}
}
