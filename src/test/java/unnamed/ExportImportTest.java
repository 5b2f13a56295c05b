package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsbeta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Files loaded from the main screen, and tracks and waypoints written in the formats offered. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	private File gpx(String name, double lat) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), ("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>" + name + "</name><trkseg>"
				+ "<trkpt lat=\"" + lat + "\" lon=\"-3.0\"><time>2024-05-01T10:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"" + (lat + 0.01) + "\" lon=\"-3.0\"><time>2024-05-01T10:10:00Z</time></trkpt></trkseg></trk></gpx>")
				.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private Track walk() throws Exception {
		app.waitForStartup();
		return (Track) TrackImporter.loadFromFilePath(gpx("walk.gpx", 42.0).getPath(), null).get(0);
	}

	private static Intent picked(File... files) {
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
		for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
		Intent data = new Intent();
		data.setClipData(clip);
		return data;
	}

	@Test
	public void filesPickedOnTheMapLoadAsRoutesOrOverlaysAndLinksAreDownloaded() throws Exception {
		app.waitForStartup();
		ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		RouteTracker.getInstance().clearRoutes();
		File notes = folder.newFile("notes.doc");
		// two tracks as routes; a file of another kind is left out
		map.onNavAction(R.id.nav_carga_gpx);
		Intent pick = Shadows.shadowOf(map).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(map).receiveResult(pick, -1, picked(gpx("north.gpx", 43.0), gpx("south.gpx", 41.0), notes));
		await(() -> ((List<Track>) RouteTracker.getInstance().getRoutes()).stream().filter(t -> t.getBaseName().matches("(north|south).gpx")).count() == 2);

		int layers = OverlayLayerManager.getInstance().overlays.size();
		map.onNavAction(R.id.nav_overlay_load);
		pick = Shadows.shadowOf(map).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(map).receiveResult(pick, -1, picked(gpx("layer.gpx", 40.0)));
		await(() -> OverlayLayerManager.getInstance().overlays.size() == layers + 1);

		// a web link of a track is queued for download
		WorkManager wm = WorkManager.getInstance(app);
		int queued = wm.getWorkInfosByTag("downloader_worker").get().size();
		Robolectric.buildActivity(ActivityMap2.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/walk.gpx"))).setup();
		await(() -> {
			try {
				return wm.getWorkInfosByTag("downloader_worker").get().size() == queued + 1;
			} catch (Exception e) {
				return false;
			}
		});
		wm.cancelAllWorkByTag("downloader_worker");
	}

	@Test
	public void trackExportWritesTheFormatItsLabelNames() throws Exception {
		Track track = walk();
		String dir = folder.newFolder("out").getAbsolutePath();
		String[] ext = {".gpx", ".kml", ".kmz", ".tcx", ".csv", ".csv", ".geojson"};
		for (int i = 0; i < ExportDialogs.FORMATS.length; i++) {
			Track t = ExportUtils.exportTrackFile(track, i, dir, false, true, false, false);
			assertNotNull(ExportDialogs.FORMATS[i], t);
			File written = new File(dir, track.buildFileName(ext[i]));
			assertTrue(ExportDialogs.FORMATS[i], written.length() > 0 && written.delete());
			assertTrue(ExportDialogs.FORMATS[i].toLowerCase(Locale.US).startsWith(ext[i].substring(1, 4)));
		}
		// the formats of the track lists: TCX writes TCX; FIT, which has no writer, writes nothing
		app.config.exportFolder = dir;
		TrackShareUtils.processTracksAsync(List.of(track), Arrays.asList(ExportUtils.fullExportFormats).indexOf("FIT"), false, false);
		await(() -> app.getString(R.string.error_file_create).equals(ShadowToast.getTextOfLatestToast()));
		new File(dir, track.buildFileName(".tcx")).delete();
		TrackShareUtils.processTracksAsync(List.of(track), Arrays.asList(ExportUtils.fullExportFormats).indexOf("TCX"), false, false);
		await(() -> new File(dir, track.buildFileName(".tcx")).exists());
	}

	@Test
	public void waypointsExportedAsCsvAreWrittenOneARow() throws Exception {
		app.waitForStartup();
		app.config.exportFolder = folder.newFolder("wpts").getAbsolutePath();
		Track container = new Track();
		container.addMarker(new Waypoint(null, 0, 0, -3.7, 42.3, 800, null, 1, "Well", "cold, clear"), false, false);
		container.addMarker(new Waypoint(null, 0, 0, -3.6, 42.4, 900, null, 1, "Hut", ""), false, false);
		container.setBaseName("Two");
		assertTrue(ExportUtils.writeTrackFile(null, container, Arrays.asList(ExportUtils.exportFormats).indexOf("CSV"), false));
		List<String> rows = Files.readAllLines(new File(container.getFilePath()).toPath());
		assertEquals(3, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("Well,42.3,-3.7,800.0") && rows.get(1).endsWith("\"cold, clear\""));
	}

	@Test
	public void aFinishedTrackIsExportedInTheFormatsSet() throws Exception {
		Track track = walk();
		TrackDbHelper.insertTrack(track);
		String dir = folder.newFolder("auto").getAbsolutePath();
		String formats = app.config.autoExportFormats;
		app.config.exportFolder = dir;
		app.config.autoExportFormats = "GPX, KMZ";
		try {
			ExportUtils.autoExportTrack(track);
			await(() -> new File(dir, track.buildFileName(".gpx")).exists() && new File(dir, track.buildFileName(".kmz")).exists());
		} finally {
			app.config.autoExportFormats = formats;
		}
	}
}
