/*
 * Two tests drive the map selector. The first builds a temporary maps folder holding an MBTiles
 * database and a minimal GeoTIFF, and points the app configuration at that folder. It opens the
 * selector from the main map screen and waits for the offline page's background scan to list both
 * files. It then picks one and hands the result back to the main screen by hand. The second opens
 * the selector with a map link and reads the stored input of the queued download work straight
 * from WorkManager's database. Both tests share the application singleton, its preferences and its
 * WorkManager.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsbeta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.MapSource;
import unnamed.OfflineMapsFragment;
import unnamed.PreferenceStore;
import unnamed.TreeNode;

/** The map selector lists the offline maps of the maps folder, and the one chosen is shown on the main map. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapSelector3Test {

	/**
	 * TemporaryFolder gives each test a new directory that is deleted afterwards, so the scan
	 * finds only the two files written here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An MBTiles map of zooms 5 to 7 named in its metadata. */
	private static void writeMbtiles(File file, String name) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		// The metadata gives minzoom 5 and maxzoom 7, which is why the test later expects three
		// levels (5, 6 and 7) for "Area".
		String[][] meta = {{"name", name}, {"format", "png"}, {"minzoom", "5"}, {"maxzoom", "7"}, {"bounds", "-4.0,40.0,-3.0,41.0"}};
		for (String[] m : meta) {
			ContentValues row = new ContentValues();
			row.put("name", m[0]);
			row.put("value", m[1]);
			db.insert("metadata", null, row);
		}
		// A single tile row at zoom 5, the lowest level named in the metadata.
		ContentValues tile = new ContentValues();
		tile.put("zoom_level", 5);
		tile.put("tile_column", 15);
		tile.put("tile_row", 19);
		tile.put("tile_data", new byte[]{1, 2, 3});
		db.insert("tiles", null, tile);
		// The database is closed before the selector's scan opens the same file.
		db.close();
	}

	/** A GeoTIFF image of 600 x 400 pixels calibrated in latitude/longitude (EPSG:4326), 0.001 degrees a pixel. */
	private static void writeGeoTiff(File file) throws Exception {
		// The 162 bytes are laid out as follows: an 8-byte header, a 2-byte entry count and five
		// 12-byte entries (ending at 70), then a 4-byte next-directory offset (ending at 74).
		// After that come three doubles (to 98), six doubles (to 146) and eight shorts (to 162).
		ByteBuffer b = ByteBuffer.allocate(162).order(ByteOrder.LITTLE_ENDIAN);
		// This is the standard little-endian TIFF header: "II", the value 42, and 8 as the offset
		// of the first directory, which starts right after the header.
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
		// Five directory entries follow, each 12 bytes long: a tag, a type, a count, and then
		// either the value itself or an offset to it.
		b.putShort((short) 5);
		// The width 600 and the height 400 fit inline as single shorts, and the trailing zero
		// short fills out the 4-byte value field.
		b.putShort((short) 256).putShort((short) 3).putInt(1).putShort((short) 600).putShort((short) 0);
		b.putShort((short) 257).putShort((short) 3).putInt(1).putShort((short) 400).putShort((short) 0);
		// These three entries are too large to hold inline, so they point to the offsets 74, 98
		// and 146 worked out above. Their counts of 3, 6 and 8 match the arrays written below.
		b.putShort((short) 33550).putShort((short) 12).putInt(3).putInt(74);
		b.putShort((short) 33922).putShort((short) 12).putInt(6).putInt(98);
		b.putShort((short) 34735).putShort((short) 3).putInt(8).putInt(146);
		// A zero next-directory offset ends the directory chain at byte 74.
		b.putInt(0);
		// Nine doubles are written back to back: three at offset 74 and six at offset 98. The
		// first two are the 0.001-degree pixel size given above.
		for (double d : new double[]{0.001, 0.001, 0, 0, 0, 0, 2.0, 41.6, 0}) b.putDouble(d);
		// Eight shorts fill bytes 146 to 162, which is exactly the end of the buffer.
		for (int k : new int[]{1, 1, 0, 1, 2048, 0, 1, 4326}) b.putShort((short) k);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
	}

	@Test
	public void listsTheOfflineMapsAndOpensTheChosenOne() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		// The app's startup work must finish before its config fields are overwritten, or startup
		// could set them again.
		app.waitForStartup();
		File maps = folder.newFolder("maps");
		writeMbtiles(new File(maps, "area.mbtiles"), "Area");
		writeGeoTiff(new File(maps, "valley.tif"));
		// The maps folder path goes into config.groupName, and it needs its trailing separator.
		// headerText is cleared as well.
		app.config.groupName = maps.getAbsolutePath() + File.separator;
		app.config.headerText = null;
		PreferenceStore.getEditor().putInt("__l_m_sel", 1).commit(); // the offline page

		// setup() runs the screen through create, start and resume. Idling the looper then runs
		// the work it posted.
		ActivityController<ActivityMap2> screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		ActivityMap2 main = screen.get();
		ShadowLooper.idleMainLooper();
		main.onNavAction(R.id.nav_maps);
		// The selector is started for a result. Its intent is reused to build the selector and to
		// deliver the result back.
		ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ActivityMapSelector3.class.getName(), request.intent.getComponent().getClassName());

		ActivityMapSelector3 selector = Robolectric.buildActivity(ActivityMapSelector3.class, request.intent).setup().get();
		ShadowLooper.idleMainLooper();
		OfflineMapsFragment page = null;
		// Every attached fragment is checked, and the last OfflineMapsFragment found is kept.
		for (Fragment f : selector.getSupportFragmentManager().getFragments()) {
			if (f instanceof OfflineMapsFragment) page = (OfflineMapsFragment) f;
		}
		assertNotNull("offline page shown", page);
		// the maps folder is scanned in the background
		Map<String, MapSource> listed = new HashMap<>();
		// The loop polls every 50 ms for up to 15 s and idles the main looper so that scan results
		// posted to it are applied. The map is rebuilt on each pass, and the loop stops once two
		// maps are listed. Only tree rows that carry data are maps; other rows are skipped.
		for (long end = System.currentTimeMillis() + 15000; listed.size() < 2 && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			listed.clear();
			for (Object row : page.listItems()) {
				if (row instanceof TreeNode && ((TreeNode) row).hasData()) {
					MapSource m = (MapSource) ((TreeNode) row).getData();
					listed.put(m.getName(), m);
				}
			}
		}
		// The failure message prints the names that were found.
		assertEquals(listed.keySet().toString(), 2, listed.size());
		assertEquals(MapSource.LayerKind.MAPBOX_MBTILES, listed.get("Area").getType());
		// The GeoTIFF is listed under its file name without the extension, while the MBTiles map
		// uses the name from its metadata.
		assertEquals(MapSource.LayerKind.GEOTIFF, listed.get("valley").getType());
		// Three levels correspond to zooms 5, 6 and 7 from the metadata.
		assertEquals(3, listed.get("Area").levels.length);

		// Selecting a map finishes the selector with a result intent.
		page.selectMap(listed.get("Area"));
		ShadowActivity shadowSelector = Shadows.shadowOf(selector);
		assertTrue(selector.isFinishing());
		Intent result = shadowSelector.getResultIntent();
		// Activities built by separate controllers do not pass results to each other, so the
		// selector's code and intent are fed to the main screen with receiveResult.
		Shadows.shadowOf(main).receiveResult(request.intent, shadowSelector.getResultCode(), result);
		ShadowLooper.idleMainLooper();
		assertEquals("Area", main.getMapController().getCurrentMap().getName());
		// The main screen is taken down so it does not stay alive into later tests.
		screen.pause().stop().destroy();
	}

	@Test
	public void aMapLinkIsDownloadedAsAMapIntoTheMapsFolder() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		WorkManager wm = WorkManager.getInstance(app);
		// Work left over from earlier runs is cancelled first. Cancelled work counts as finished
		// and is skipped by the poll, so only this test's request is read.
		wm.cancelAllWorkByTag("downloader_worker");
		// The link's path ends in ".map". The work queued for it is cancelled before it can run.
		Intent link = new Intent(app, ActivityMapSelector3.class).setData(Uri.parse("http://127.0.0.1:9/area.map"));
		Robolectric.buildActivity(ActivityMapSelector3.class, link).setup();
		// the queued request's stored input, read off the main thread (Room refuses it) by reflection
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// getWorkInfosByTag(...).get() blocks, so it runs on a worker thread. The thread polls
		// every 20 ms for up to 5 s and returns the input of the first unfinished request.
		Future<Data> queued = worker.submit(() -> {
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				for (WorkInfo w : wm.getWorkInfosByTag("downloader_worker").get()) {
					if (w.getState().isFinished()) continue;
					Object db = WorkManagerImpl.class.getMethod("getWorkDatabase").invoke(WorkManagerImpl.getInstance(app));
					Object dao = db.getClass().getMethod("workSpecDao").invoke(db);
					return ((WorkSpec) dao.getClass().getMethod("getWorkSpec", String.class).invoke(dao, w.getId().toString())).input;
				}
			}
			// If nothing is queued in time, the result is null, and the assertNotNull below fails.
			return null;
		});
		// The main looper keeps running while the worker polls, so anything the enqueue posts to
		// it is not held up.
		while (!queued.isDone()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		worker.shutdown();
		Data input = queued.get();
		// The queued download is cancelled so that it never actually runs.
		wm.cancelAllWorkByTag("downloader_worker");
		assertNotNull("download queued", input);
		// The input must name the map download type under "tipo" and give the app's maps directory
		// under "folder".
		assertEquals(DownloadWorker.DownloadType.MAPA.code, input.getInt("tipo", -1));
		assertEquals(app.config.mapsDir, input.getString("folder"));
	}
}
