/*
 * Round-trips track files through the importer, the track database and the exporter. The GPX and
 * KML samples are parsed, stored, exported and parsed again, with the points, names and waypoints
 * compared at each step. Other cases cover a file with no extension, KML timestamps with fractions
 * and offsets, Garmin route sub-points, and empty, broken, unknown or missing files. Every test
 * waits for app startup first, because the importer and database depend on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Track files: imported into tracks and waypoints, stored, and exported back with the same points. */
@RunWith(RobolectricTestRunner.class)
public class TrackImporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Start time of the GPX sample in epoch milliseconds; every expected time is an offset from
	 * it.
	 */
	private static final long T = 1714550400000L; // 2024-05-01T08:00:00Z

	/** lat, lon, elevation, time of each point, a row of nulls between segments. */
	private static final double[][][] SEGMENTS = {
			{{42.5, -3.5, 900, T}, {42.501, -3.5, 910, T + 60_000}, {42.502, -3.501, 925.5, T + 120_000}},
			{{42.51, -3.51, 950, T + 3_600_000}, {42.511, -3.51, 955, T + 3_660_000}}};

	/**
	 * One waypoint plus a track of two segments matching SEGMENTS. For example, the time 08:01:00Z
	 * is T + 60 000 and 09:00:00Z is T + 3 600 000.
	 */
	private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<wpt lat=\"42.5\" lon=\"-3.5\"><ele>900</ele><name>Spring</name><desc>water</desc></wpt>\n"
			+ "<trk><name>Ridge walk</name><trkseg>\n"
			+ "<trkpt lat=\"42.5\" lon=\"-3.5\"><ele>900</ele><time>2024-05-01T08:00:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"42.501\" lon=\"-3.5\"><ele>910</ele><time>2024-05-01T08:01:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"42.502\" lon=\"-3.501\"><ele>925.5</ele><time>2024-05-01T08:02:00Z</time></trkpt>\n"
			+ "</trkseg><trkseg>\n"
			+ "<trkpt lat=\"42.51\" lon=\"-3.51\"><ele>950</ele><time>2024-05-01T09:00:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"42.511\" lon=\"-3.51\"><ele>955</ele><time>2024-05-01T09:01:00Z</time></trkpt>\n"
			+ "</trkseg></trk></gpx>\n";

	/**
	 * KML lists coordinates as lon,lat,alt, and has a Point placemark that becomes a waypoint and
	 * a LineString that becomes a single segment without times.
	 */
	private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Valley</name>\n"
			+ "<Placemark><name>Hut</name><Point><coordinates>-3.6,42.6,1200</coordinates></Point></Placemark>\n"
			+ "<Placemark><name>Valley</name><LineString><coordinates>\n"
			+ "-3.6,42.6,1200 -3.601,42.601,1210 -3.602,42.603,1225\n"
			+ "</coordinates></LineString></Placemark>\n"
			+ "</Document></kml>\n";

	private File write(String name, String text) throws Exception {
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Compares segment and point counts, then lat and lon to 1e-7 and altitude to 0.01 m. Times
	 * are compared exactly only when times is true, because the KML sample has none.
	 */
	private static void assertPoints(double[][][] expected, Track track, boolean times) {
		List<PolylineShape> segs = track.getSegments();
		assertEquals(expected.length, segs.size());
		for (int s = 0; s < expected.length; s++) {
			List pts = segs.get(s).copyPoints();
			assertEquals(expected[s].length, pts.size());
			for (int i = 0; i < pts.size(); i++) {
				TrackPoint p = (TrackPoint) pts.get(i);
				assertEquals(expected[s][i][0], p.lat, 1e-7);
				assertEquals(expected[s][i][1], p.lon, 1e-7);
				assertEquals(expected[s][i][2], p.altitude, 0.01);
				if (times) assertEquals((long) expected[s][i][3], p.time);
			}
		}
	}

	/**
	 * Export picks its own file name, so the result is found as the only file with that extension
	 * in the folder.
	 */
	private static File only(File dir, String ext) {
		File[] files = dir.listFiles((d, n) -> n.endsWith(ext));
		assertNotNull(files);
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void gpxIsImportedStoredAndExportedWithTheSamePoints() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		File gpx = write("walk.gpx", GPX);

		ArrayList<Track> imported = TrackImporter.loadFromFilePath(gpx.getPath(), null);
		assertEquals(1, imported.size());
		Track track = imported.get(0);
		assertEquals("Ridge walk", track.getBaseName());
		assertPoints(SEGMENTS, track, true);
		assertEquals(1, track.getMarkers().size());
		MapOverlayItem spring = track.getMarkers().get(0);
		assertEquals("Spring", spring.getTitle());
		assertEquals(42.5, spring.lat, 1e-9);
		assertEquals(-3.5, spring.lon, 1e-9);

		// The test treats an id of 0 or more as a successful insert.
		long id = TrackDbHelper.insertTrack(track);
		assertTrue(id >= 0);
		Track stored = TrackDbHelper.loadTrack(id, true, true, false);
		assertNotNull(stored);
		assertEquals("Ridge walk", stored.getBaseName());
		assertPoints(SEGMENTS, stored, true);
		assertEquals(1, stored.getMarkers().size());
		assertEquals("Spring", stored.getMarkers().get(0).getTitle());

		File out = folder.newFolder("export");
		// Format 0 writes a .gpx file; a null return would mean the export failed.
		assertNotNull(ExportUtils.exportTrackFile(stored, 0, out.getPath() + File.separator, false, false, false, false));
		ArrayList<Track> again = TrackImporter.loadFromFilePath(only(out, ".gpx").getPath(), null);
		assertEquals(1, again.size());
		assertEquals("Ridge walk", again.get(0).getBaseName());
		assertPoints(SEGMENTS, again.get(0), true);
		assertEquals(1, again.get(0).getMarkers().size());
		assertEquals("Spring", again.get(0).getMarkers().get(0).getTitle());
	}

	@Test
	public void kmlIsImportedAndExportedWithTheSamePoints() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		// The times are zero placeholders; the comparison ignores them for KML.
		double[][][] line = {{{42.6, -3.6, 1200, 0}, {42.601, -3.601, 1210, 0}, {42.603, -3.602, 1225, 0}}};
		ArrayList<Track> imported = TrackImporter.loadFromFilePath(write("valley.kml", KML).getPath(), null);
		assertEquals(1, imported.size());
		assertPoints(line, imported.get(0), false);
		assertEquals(1, imported.get(0).getMarkers().size());
		assertEquals("Hut", imported.get(0).getMarkers().get(0).getTitle());

		File out = folder.newFolder("kml");
		// Format 1 writes a .kml file, which is then found by extension and read back.
		assertNotNull(ExportUtils.exportTrackFile(imported.get(0), 1, out.getPath() + File.separator, false, false, false, false));
		ArrayList<Track> again = TrackImporter.loadFromFilePath(only(out, ".kml").getPath(), null);
		assertEquals(1, again.size());
		assertPoints(line, again.get(0), false);
		assertEquals("Hut", again.get(0).getMarkers().get(0).getTitle());
	}

	@Test
	public void aFileWithoutExtensionKeepsTheRenamedPathAsChecksum() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		File fin = write("valley", KML);
		// The file has no extension, yet it is still parsed as KML, and its checksum is expected
		// to be the path with .kml added.
		ArrayList<Track> imported = TrackImporter.parseFileByTypes(null, fin.getPath(), fin, null);
		assertEquals(1, imported.size());
		assertEquals(new File(folder.getRoot(), "valley.kml").getAbsolutePath(), imported.get(0).checksum);
	}

	@Test
	public void kmlTimeWithFractionAndOffsetKeepsItsSeconds() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		// Adds a timestamp to the Hut placemark only. 10:00:30.250 at +02:00 is 08:00:30.250 UTC,
		// which is T + 30 250 ms, so both the fraction and the offset must survive parsing.
		String kml = KML.replace("<Point>", "<TimeStamp><when>2024-05-01T10:00:30.250+0200</when></TimeStamp><Point>");
		ArrayList<Track> imported = TrackImporter.loadFromFilePath(write("timed.kml", kml).getPath(), null);
		assertEquals(1, imported.size());
		assertEquals(T + 30_250, imported.get(0).getMarkers().get(0).date.getTime());
	}

	/** Nothing to show: no track, or only tracks without points or waypoints. */
	private static boolean nothing(ArrayList<Track> tracks) {
		// Returns false at the first track that has either a point or a waypoint; an empty list
		// gives true.
		for (Track t : tracks) if (t.getFirstPoint() != null || !t.getMarkers().isEmpty()) return false;
		return true;
	}

	@Test
	public void aRoutePointWithSubPointsKeepsItsOwnPointFirst() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		// The first route point carries a Garmin sub-point, so the route should become rtept, its
		// rpt, then the next rtept: three points with the route point first.
		String rte = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\""
				+ " xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\n"
				+ "<rte><name>Detour</name>\n"
				+ "<rtept lat=\"42.5\" lon=\"-3.5\"><ele>900</ele><extensions><gpxx:RoutePointExtension>"
				+ "<gpxx:rpt lat=\"42.501\" lon=\"-3.5\"/></gpxx:RoutePointExtension></extensions></rtept>\n"
				+ "<rtept lat=\"42.502\" lon=\"-3.501\"><ele>925.5</ele></rtept>\n"
				+ "</rte></gpx>\n";
		ArrayList<Track> imported = TrackImporter.loadFromFilePath(write("detour.gpx", rte).getPath(), null);
		assertEquals(1, imported.size());
		List pts = imported.get(0).getCurrentSegment().copyPoints();
		assertEquals(3, pts.size());
		assertEquals(42.5, ((TrackPoint) pts.get(0)).lat, 1e-7);
		assertEquals(900, ((TrackPoint) pts.get(0)).altitude, 0.01);
		assertEquals(42.501, ((TrackPoint) pts.get(1)).lat, 1e-7);
		assertEquals(42.502, ((TrackPoint) pts.get(2)).lat, 1e-7);
	}

	@Test
	public void emptyBrokenAndUnknownFilesGiveNothing() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		// Empty or garbled files may still return tracks, but none with points or waypoints; an
		// unknown extension or a missing file must return an empty list.
		assertTrue(nothing(TrackImporter.loadFromFilePath(write("empty.gpx", "").getPath(), null)));
		assertTrue(nothing(TrackImporter.loadFromFilePath(write("text.gpx", "this is not xml").getPath(), null)));
		assertTrue(nothing(TrackImporter.loadFromFilePath(write("empty.kml", "").getPath(), null)));
		assertTrue(nothing(TrackImporter.loadFromFilePath(write("broken.kml", "<kml><Document><Placemark>").getPath(), null)));
		assertTrue(TrackImporter.loadFromFilePath(write("walk.xyz", GPX).getPath(), null).isEmpty());
		assertTrue(TrackImporter.loadFromFilePath(new File(folder.getRoot(), "missing.gpx").getPath(), null).isEmpty());
		// a file cut short keeps at most what was read before the break, once
		String cut = GPX.substring(0, GPX.indexOf("</trkseg><trkseg>"));
		ArrayList<Track> partial = TrackImporter.loadFromFilePath(write("cut.gpx", cut).getPath(), null);
		assertTrue(partial.size() <= 1);
		for (Track t : partial) {
			// Whatever is kept cannot exceed what came before the cut: one segment of at most
			// three points and one waypoint.
			assertTrue(t.getSegments().size() <= 1 && t.getCurrentSegment().size() <= 3);
			assertTrue(t.getMarkers().size() <= 1);
		}
	}
}
