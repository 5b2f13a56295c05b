/*
 * Exports a SAR search with SarKmzExporter and reads the KML back out of the KMZ archive it
 * writes. One test gives a session's zone a closed ring of limits and checks the KML holds a
 * polygon with those coordinates; the other checks that a session's description reaches the
 * export.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A search exported to KMZ holds its zone's limits as a polygon. */
@RunWith(RobolectricTestRunner.class)
public class SarKmzExporterTest {

	@Test
	public void exportedSearchHoldsTheZonePolygon() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		// Makes sure the configured temp folder exists before exporting.
		new File(app.config.tempDir).mkdirs();

		SarSearch search = new SarSearch("Lost hiker", "");
		SarZone zone = new SarZone(search.getId(), "North", "");
		Track limits = new Track();
		PolylineShape ring = new PolylineShape(limits);
		// Pairs are longitude then latitude; the last repeats the first so the ring closes.
		double[][] lonLat = {{-3.0, 42.0}, {-3.0, 42.1}, {-2.9, 42.1}, {-3.0, 42.0}};
		for (int i = 0; i < lonLat.length; i++) {
			ring.addPoint(new TrackPoint(lonLat[i][0], lonLat[i][1], 0f, i * 1000L), true);
		}
		ring.updateClosed();
		limits.setSegments(Collections.singletonList(ring));
		zone.setZoneLimits(limits);
		SarSession day1 = new SarSession(search.getId(), "Day 1", "");
		day1.setSessionZone(zone);
		search.sessions.add(day1);

		String kml = exportedKml(search);
		assertTrue(kml.contains("Lost hiker"));
		assertTrue(kml.contains("<Polygon>"));
		// (?s) lets the dot span line breaks; the pattern looks for the corner -2.9, 42.1 in KML
		// lon,lat order, with any number of trailing zeros.
		assertTrue(kml.matches("(?s).*-2\\.90+,42\\.10+,.*"));
		assertTrue(kml.matches("(?s).*-3\\.00+,42\\.00+,.*"));
	}

	@Test
	public void exportedSessionFolderHoldsItsDescription() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		new File(app.config.tempDir).mkdirs();

		SarSearch search = new SarSearch("Lost hiker", "");
		search.sessions.add(new SarSession(search.getId(), "Day 1", "North valley sweep"));
		assertTrue(exportedKml(search).contains("<description>North valley sweep</description>"));
	}

	/** The search exported to KMZ, and the text of the KML inside it. */
	private static String exportedKml(SarSearch search) throws Exception {
		String path = new SarKmzExporter().exportSearch(search);
		assertNotNull(path);
		String kml = null;
		// If more than one entry ends in .kml the last one read wins; none at all leaves kml null
		// and fails the check below.
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (e.getName().endsWith(".kml")) kml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		assertNotNull(kml);
		return kml;
	}
}
