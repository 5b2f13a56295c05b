package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

import unnamed.ExportUtils;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackPoint;

/** Track and route entries of the main screen not covered by TrackScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class TracksLeftTest {

	@Test
	public void theAutomaticExportWritesEachFormatTheSettingsOffer() throws Exception {
		Track track = storedTrack();
		Aplicacion app = Aplicacion.instance;
		String[] offered = app.getResources().getStringArray(R.array.prefs_auto_export_values);
		File dir = new File(app.config.exportFolder);
		app.config.autoExportFormats = String.join(",", offered);
		ExportUtils.exportTrackById(track.trackId);
		TreeSet<String> written = new TreeSet<>(), labels = new TreeSet<>();
		for (File f : dir.listFiles()) written.add(f.getName().substring(f.getName().lastIndexOf('.') + 1));
		for (String label : offered) labels.add(label.toLowerCase(Locale.US));
		assertEquals(labels, written);
	}

	/** A stored track of three points a minute apart; the export folder is a new one. */
	private static Track storedTrack() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		Track track = new Track();
		ArrayList<TrackPoint> points = new ArrayList<>();
		for (int i = 0; i < 3; i++) points.add(new TrackPoint(-3.5, 42.5 + i * 0.001, 800, 1_700_000_000_000L + i * 60_000L));
		track.getCurrentSegment().setPointsWithLength(points);
		track.setBaseName("Ridge");
		TrackDbHelper.insertTrack(track);
		File dir = new File(app.getCacheDir(), "export");
		dir.mkdirs();
		app.config.exportFolder = dir.getAbsolutePath();
		return track;
	}

	@Test
	public void theTrackScreensExportWritesTheFormatEachLabelNames() throws Exception {
		Track track = storedTrack();
		Aplicacion app = Aplicacion.instance;
		ActivityRouteCreation props = Robolectric.buildActivity(ActivityRouteCreation.class,
				new Intent(app, ActivityRouteCreation.class).putExtra("track_id", track.trackId)).setup().get();
		TrackScreensTest.await(() -> props.track != null);
		String[] labels = app.getResources().getStringArray(R.array.entries_list_export_tracks1);
		for (int i = 0; i < 7; i++) {
			ShadowToast.reset();
			props.onExportChosen(null, i);
			TrackScreensTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
			String said = String.valueOf(ShadowToast.getTextOfLatestToast()).toLowerCase(Locale.US);
			// FIT has no writer: nothing is written, and the screen says so
			assertTrue(labels[i] + ": " + said, labels[i].equals("FIT") ? said.equals(app.getString(R.string.error_file_create).toLowerCase(Locale.US))
					: said.endsWith("." + labels[i].toLowerCase(Locale.US)));
		}
	}
}
