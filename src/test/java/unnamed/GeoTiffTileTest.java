/*
 * Builds a two-directory RGB GeoTIFF with the tiff library and loads it as a GEOTIFF map source.
 * It checks that the source has one level per directory and that a tile read at a level's zoom
 * holds that directory's pixels. Where a tile passes the image edge, its pixels are transparent.
 * Each pixel's colour is computed from its position and the directory width, so the same position
 * gives different colours in the two directories.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import mil.nga.tiff.FieldTagType;
import mil.nga.tiff.FieldType;
import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.Rasters;
import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.TiffWriter;
import mil.nga.tiff.util.TiffConstants;

/** A GeoTIFF map's tiles are the image's pixels, each level read from its own TIFF directory. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoTiffTileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The colour written at (x, y) of the image of the given width. */
	private static int colourAt(int x, int y, int width) {
		// Each channel is masked to 0..255. The width term makes the 600 and 300 pixel images
		// differ at the same (x, y).
		return Color.rgb((x * 7 + width) & 0xff, (y * 3) & 0xff, ((x + y) >> 2) & 0xff);
	}

	private static FileDirectory rgbDirectory(int width, int height) {
		// Three 8-bit samples per pixel, filled row by row from the colour formula.
		Rasters rasters = new Rasters(width, height, 3, FieldType.BYTE);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = colourAt(x, y, width);
				rasters.setPixelSample(0, x, y, (short) Color.red(c));
				rasters.setPixelSample(1, x, y, (short) Color.green(c));
				rasters.setPixelSample(2, x, y, (short) Color.blue(c));
			}
		}
		FileDirectory d = new FileDirectory();
		d.setImageWidth(width);
		d.setImageHeight(height);
		d.setBitsPerSample(Arrays.asList(8, 8, 8));
		d.setCompression(TiffConstants.COMPRESSION_NO);
		d.setPhotometricInterpretation(TiffConstants.PHOTOMETRIC_INTERPRETATION_RGB);
		d.setSamplesPerPixel(3);
		// Chunky planar configuration keeps the three samples of a pixel together, and rows per
		// strip is computed for that same layout.
		d.setRowsPerStrip(rasters.calculateRowsPerStrip(TiffConstants.PLANAR_CONFIGURATION_CHUNKY));
		d.setPlanarConfiguration(TiffConstants.PLANAR_CONFIGURATION_CHUNKY);
		d.setSampleFormat(Arrays.asList(1, 1, 1));
		d.setWriteRasters(rasters);
		return d;
	}

	/**
	 * A 600 x 400 RGB GeoTIFF in latitude/longitude (EPSG:4326), 0.001 degrees a pixel, with a
	 * 300 x 200 overview as its second directory.
	 */
	private static void writeGeoTiff(File file) throws Exception {
		FileDirectory full = rgbDirectory(600, 400);
		full.setModelPixelScale(Arrays.asList(0.001, 0.001, 0.0));
		// The tiepoint ties raster (0, 0) to longitude 2.0, latitude 41.6, the north-west corner.
		// At 0.001 degrees a pixel, the image spans 0.6 degrees east and 0.4 south.
		full.setModelTiepoint(Arrays.asList(0.0, 0.0, 0.0, 2.0, 41.6, 0.0));
		// A GeoKey directory header (version 1, revision 1.0, one key), then key 2048, the
		// geographic type, holding 4326 directly (location 0, count 1).
		full.setUnsignedIntegerListEntryValue(FieldTagType.GeoKeyDirectory, Arrays.asList(1, 1, 0, 1, 2048, 0, 1, 4326));
		TIFFImage image = new TIFFImage();
		image.add(full);
		// The second directory is the half-size overview, added with no georeferencing fields of
		// its own.
		image.add(rgbDirectory(300, 200));
		TiffWriter.writeTiff(file, image);
	}

	@Test
	public void tilesShowTheImagePixelsOfTheirLevel() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		File file = new File(folder.getRoot(), "valley.tif");
		writeGeoTiff(file);
		MapSource map = MapLoaderFactory.load(file, MapSource.LayerKind.GEOTIFF);
		assertEquals(2, map.levels.length);
		// Levels come ordered with the overview first and the full image second.
		ItemVertex overview = map.levels[0], full = map.levels[1];
		assertEquals(300, overview.width);
		assertEquals(600, full.width);

		// the full image's second tile column holds pixels 512..599: partial, transparent past them
		Bitmap edge = map.readTile(1, 0, full.zoom, false);
		assertNotNull(edge);
		assertEquals(512, edge.getWidth());
		assertEquals(colourAt(512, 10, 600), edge.getPixel(0, 10));
		assertEquals(colourAt(599, 399, 600), edge.getPixel(87, 399));
		assertEquals(Color.TRANSPARENT, edge.getPixel(88, 10));
		assertEquals(Color.TRANSPARENT, edge.getPixel(10, 400));

		// the overview's zoom reads the second directory
		Bitmap small = map.readTile(0, 0, overview.zoom, false);
		assertNotNull(small);
		assertEquals(colourAt(120, 150, 300), small.getPixel(120, 150));
	}
}
