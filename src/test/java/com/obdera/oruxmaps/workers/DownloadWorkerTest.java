/*
 * Serves a folder of files from a local FileServer and queues five downloads of different types
 * through DownloadWorker.enqueue. It then runs the queued WorkManager requests by hand and checks
 * where each result ended up. A map goes to the folder passed with it, a theme to
 * config.themesDir, a DEM zip is unpacked into config.demDir, and a profile XML becomes a
 * SharedPreferences file. The two config folders are swapped for temporary ones and restored in
 * finally, because the application object is shared across tests.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.FileServer;

/** The download worker's file types: each lands where its type belongs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the queued downloads as WorkManager would: WorkManager's scheduler does not start work
	 * under Robolectric, so each queued request's stored input is handed to a DownloadWorker here.
	 */
	private static void runQueued(Aplicacion app) throws Exception {
		WorkManager wm = WorkManager.getInstance(app);
		// off the main thread, as WorkManager runs its workers (and Room refuses the main thread)
		ExecutorService worker = Executors.newSingleThreadExecutor();
		Future<?> run = worker.submit(() -> {
			// Only requests tagged downloader_worker that have not finished are run, each once, in
			// the order WorkManager lists them.
			for (WorkInfo w : wm.getWorkInfosByTag("downloader_worker").get()) {
				if (w.getState().isFinished()) continue;
				// the stored request (WorkManager's database, read by reflection: Room is not on the test class path)
				Object db = WorkManagerImpl.class.getMethod("getWorkDatabase").invoke(WorkManagerImpl.getInstance(app));
				Object dao = db.getClass().getMethod("workSpecDao").invoke(db);
				// The worker's input Data comes from the stored WorkSpec, because WorkInfo does
				// not carry a request's input.
				Data input = ((WorkSpec) dao.getClass().getMethod("getWorkSpec", String.class).invoke(dao, w.getId().toString())).input;
				// Runnable::run makes the background executor run tasks on the calling thread. The
				// final lambda is the foreground updater, which answers with an already completed
				// future so such a call from the worker returns at once; the progress updater is
				// left null.
				WorkerParameters params = new WorkerParameters(w.getId(), input, w.getTags(), new WorkerParameters.RuntimeExtras(), 0, 0,
						Runnable::run, null, null, null, (context, id, info) -> {
							SettableFuture<Void> done = SettableFuture.create();
							done.set(null);
							return done;
						});
				// Every request is expected to end with success, including the one for the file
				// the server does not have.
				assertEquals(ListenableWorker.Result.success(), new DownloadWorker(app, params).doWork());
			}
			// Cancelling afterwards marks these requests as finished, so a later pass would skip
			// them.
			wm.cancelAllWorkByTag("downloader_worker");
			return null;
		});
		// The main looper is idled while the worker thread runs, so anything the worker posts to
		// the main thread gets executed instead of stalling it.
		while (!run.isDone()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		worker.shutdown();
		// get() rethrows any assertion failure or exception from the worker thread, wrapped in an
		// ExecutionException, so the test fails here.
		run.get();
	}

	@Test
	public void mapThemeDemAndProfileDownloads() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		File site = folder.newFolder("site");
		byte[] map = new byte[200_000];
		// Multiplying the index by 31 gives a varying byte pattern, so a dropped or shifted block
		// would show up in the byte-for-byte comparison.
		for (int i = 0; i < map.length; i++) map[i] = (byte) (i * 31);
		Files.write(new File(site, "alps.map").toPath(), map);
		Files.write(new File(site, "night.xml").toPath(), "<rendertheme/>".getBytes(StandardCharsets.UTF_8));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "galicia.zip")))) {
			zip.putNextEntry(new ZipEntry("N43W009.hgt"));
			// The entry holds 2 × 1201 × 1201 = 2,884,802 zero bytes, and that length is checked
			// after extraction.
			zip.write(new byte[2 * 1201 * 1201]);
			zip.closeEntry();
		}
		// The profile is SharedPreferences-style XML with one string, one boolean and one int, and
		// each is read back after the download.
		Files.write(new File(site, "hiking.xml").toPath(), ("<?xml version='1.0' encoding='utf-8'?><map>"
				+ "<string name=\"units_alt\">ft</string><boolean name=\"hike_mode\" value=\"true\" />"
				+ "<int name=\"zoom\" value=\"14\" /></map>").getBytes(StandardCharsets.UTF_8));
		FileServer server = new FileServer(site);
		server.start();
		File maps = folder.newFolder("maps");
		File themes = folder.newFolder("themes");
		File dem = folder.newFolder("dem");
		String oldThemes = app.config.themesDir, oldDem = app.config.demDir;
		app.config.themesDir = themes.getAbsolutePath();
		app.config.demDir = dem.getAbsolutePath();
		try {
			DownloadWorker.enqueue(server.url() + "alps.map", DownloadWorker.DownloadType.MAPA.code, null, maps.getAbsolutePath(), false);
			DownloadWorker.enqueue(server.url() + "night.xml", DownloadWorker.DownloadType.TEMA.code, null, null, false);
			DownloadWorker.enqueue(server.url() + "galicia.zip", DownloadWorker.DownloadType.DEM.code, null, null, false);
			// Only the profile download passes a file name. hiking.xml is expected to produce the
			// preferences file om_profile_hiking.
			DownloadWorker.enqueue(server.url() + "hiking.xml", DownloadWorker.DownloadType.PROFILE.code, "hiking.xml", null, false);
			DownloadWorker.enqueue(server.url() + "missing.map", DownloadWorker.DownloadType.MAPA.code, null, maps.getAbsolutePath(), false);
			runQueued(app);
			ShadowLooper.idleMainLooper();

			assertArrayEquals(map, Files.readAllBytes(new File(maps, "alps.map").toPath()));
			assertEquals("<rendertheme/>", new String(Files.readAllBytes(new File(themes, "night.xml").toPath()), StandardCharsets.UTF_8));
			assertEquals(2 * 1201 * 1201, new File(dem, "N43W009.hgt").length());
			assertArrayEquals("the archive is removed once extracted", new String[]{"N43W009.hgt"}, dem.list());
			SharedPreferences profile = app.getSharedPreferences("om_profile_hiking", 0);
			assertEquals("ft", profile.getString("units_alt", null));
			assertTrue(profile.getBoolean("hike_mode", false));
			assertEquals(14, profile.getInt("zoom", 0));
			// the missing file (HTTP 404) leaves nothing behind
			String[] left = maps.list();
			assertEquals(1, left.length);
			assertEquals("alps.map", left[0]);
		} finally {
			app.config.themesDir = oldThemes;
			app.config.demDir = oldDem;
			server.stop();
		}
	}
}
