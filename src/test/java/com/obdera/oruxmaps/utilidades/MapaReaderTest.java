/*
 * Builds a calibrated image map on disk and checks what MapaReader.extrae reads from its XML
 * calibration. Two chunk files and a calibration file are written into a temporary folder, and the
 * calibration is read as an OTRK map. The test then compares the root map's name, version, folder,
 * datum, projection and image extension, followed by the single layer's size, chunk count, bounds
 * and two of its corner points. Finally it checks that a file whose root element is not the
 * calibration root makes extrae throw.
 */
package com.obdera.oruxmaps.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A calibrated image map: its calibration file is read into the map's layer and corners. */
@RunWith(RobolectricTestRunner.class)
public class MapaReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8, creating the file or replacing whatever it held before.
	 */
	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsTheCalibrationOfAnImageMap() throws Exception {
		File dir = folder.newFolder("valley");
		// the image, cut in two chunks of 512 x 512
		write(new File(dir, "valley_0_0.omc2"), "chunk");
		write(new File(dir, "valley_1_0.omc2"), "chunk");
		File cal = new File(dir, "valley.otrk2.xml");
		write(cal, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<OruxTracker xmlns=\"http://oruxtracker.com/app/res/calibration\" versionCode=\"2.0\">\n"
				+ "<MapCalibration layers=\"false\" layerLevel=\"12\">\n"
				+ "<MapName><![CDATA[valley]]></MapName>\n"
				+ "<MapChunks xMax=\"2\" yMax=\"1\" datum=\"WGS84\" projection=\"Latitude/Longitude\" img_height=\"512\" img_width=\"512\" file_name=\"valley\" />\n"
				+ "<MapDimensions height=\"512\" width=\"1024\" />\n"
				+ "<MapBounds minLat=\"41.0\" maxLat=\"41.5\" minLon=\"2.0\" maxLon=\"3.0\" />\n"
				+ "<CalibrationPoints>\n"
				+ "<CalibrationPoint corner=\"TL\" lon=\"2.0\" lat=\"41.5\" />\n"
				+ "<CalibrationPoint corner=\"BR\" lon=\"3.0\" lat=\"41.0\" />\n"
				+ "<CalibrationPoint corner=\"TR\" lon=\"3.0\" lat=\"41.5\" />\n"
				+ "<CalibrationPoint corner=\"BL\" lon=\"2.0\" lat=\"41.0\" />\n"
				+ "</CalibrationPoints>\n"
				+ "</MapCalibration>\n"
				+ "</OruxTracker>\n");

		MapaRaiz map = MapaReader.extrae(cal, MapaReader.TIPO_MAPAS.OTRK);
		assertEquals("valley", map.mapName);
		assertEquals("2.0", map.calVersion);
		// The map's folder is the calibration's folder with the separator appended at the end.
		assertEquals(dir.getAbsolutePath() + File.separator, map.dirMap);
		assertEquals("WGS84", map.datum);
		assertEquals("Latitude/Longitude", map.projection);
		assertEquals(".omc2", map.extensionFicheroImagen);
		assertEquals(1, map.capasMapa.length);
		Mapa layer = map.capasMapa[0];
		// The calibrated width of 1024 matches MapDimensions and equals two chunks of 512 across,
		// the xMax of 2.
		assertEquals(1024, layer.anchoPuntosCalibracion);
		assertEquals(512, layer.altoPuntosCalibracion);
		assertEquals(2, layer.numeroImagenesX);
		assertEquals(512, layer.anchoImagen);
		// Only two bounds are checked: index 1 holds maxLat (41.5) and index 2 holds minLon (2.0).
		assertEquals(41.5, layer.limites[1], 0);
		assertEquals(2.0, layer.limites[2], 0);
		// corners in the order top-left, bottom-right, top-right, bottom-left, at the image's pixels
		PuntoMapa br = layer.puntos[1];
		// Bottom-right sits at (width, height) = (1024, 512); bottom-left at (0, 512).
		assertEquals(1024, br.x);
		assertEquals(512, br.y);
		assertEquals(41.0, br.lat, 0);
		assertEquals(3.0, br.lon, 0);
		assertEquals(0, layer.puntos[3].x);
		assertEquals(512, layer.puntos[3].y);

		// a file that is not a calibration
		File other = new File(dir, "other.otrk2.xml");
		write(other, "<?xml version=\"1.0\"?><gpx><MapName>x</MapName></gpx>");
		// Any exception passes, so only that reading fails is checked, not how it fails.
		try {
			MapaReader.extrae(other, MapaReader.TIPO_MAPAS.OTRK);
			fail("not a calibration file");
		} catch (Exception expected) {
		}
	}
}
