/*
 * Renders the synthetic Mapsforge file of MapsforgeTestMap through the layer the map view uses and
 * checks colours at chosen coordinates. With the built-in theme it checks the water fill inside
 * the box and not outside it. With a theme file written by the test, it checks that the style
 * saved for the theme's menu decides whether the water is drawn. Rendering is asynchronous, so
 * readTileOverLake waits for the layer's listener before asking for the tile again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A Mapsforge map file is drawn on the main map with the chosen theme and theme style. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsforgeMapTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final double MIN_LAT = 40.40, MIN_LON = -3.72, MAX_LAT = 40.42, MAX_LON = -3.70;
	private static final byte ZOOM = 13;

	/** The tile at ZOOM over the lake, found on the map's level and read the way the map view reads it. */
	private static Bitmap readTileOverLake(MapSource map) throws Exception {
		// The box centre is projected on the level for ZOOM, and integer division by the tile size
		// gives the tile's column and row.
		int[] px = map.levels[map.indexForZoom(ZOOM)].getProjection().getTransformedInts((MIN_LAT + MAX_LAT) / 2, (MIN_LON + MAX_LON) / 2, new int[2]);
		int x = px[0] / map.getTileSize(), y = px[1] / map.getTileSize();
		MapLayer2 layer = MapLayerFactory.createLayer(map, false, false);
		try {
			CountDownLatch arrived = new CountDownLatch(1);
			// The listener is set before the first request so an arrival is not missed; the first
			// getTile starts rendering and the second, after the latch opens, returns the finished
			// bitmap.
			layer.setListener(tile -> arrived.countDown());
			layer.getTile(x, y, ZOOM, map.getTileSize());
			assertTrue("tile rendered", arrived.await(60, TimeUnit.SECONDS));
			Bitmap tile = layer.getTile(x, y, ZOOM, map.getTileSize());
			assertNotNull(tile);
			// Tiles come out 512 pixels wide, although the file's header declares 256.
			assertEquals(512, tile.getWidth());
			return tile;
		} finally {
			layer.stop();
		}
	}

	private static int colourAt(Bitmap tile, double lat, double lon) {
		// Builds the Mapsforge tile over the box centre at ZOOM, with the bitmap's own width as
		// tile size; this is the tile readTileOverLake chose, so the relative pixel indexes into
		// that bitmap.
		org.mapsforge.core.model.Tile t = new org.mapsforge.core.model.Tile(MercatorProjection.longitudeToTileX((MIN_LON + MAX_LON) / 2, ZOOM),
				MercatorProjection.latitudeToTileY((MIN_LAT + MAX_LAT) / 2, ZOOM), ZOOM, tile.getWidth());
		Point p = MercatorProjection.getPixelRelativeToTile(new LatLong(lat, lon), t);
		assertTrue("point on the tile: " + p, p.x >= 0 && p.y >= 0 && p.x < tile.getWidth() && p.y < tile.getHeight());
		return tile.getPixel((int) p.x, (int) p.y);
	}

	private static boolean near(int expected, int colour) {
		// Compares alpha, red, green and blue one byte at a time, allowing each to differ by 8:
		// 0xFFB3DDFF against 0xFFB0DCFF passes with differences of 3 and 1.
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs((expected >>> shift & 0xff) - (colour >>> shift & 0xff)) > 8) return false;
		}
		return true;
	}

	@Test
	public void mapFileIsDrawnWithTheDefaultTheme() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		File file = MapsforgeTestMap.write(new File(folder.newFolder("maps"), "lake.map"), MIN_LAT, MIN_LON, MAX_LAT, MAX_LON);
		MapSource map = MapLoaderFactory.load(file, MapSource.LayerKind.MAPSFORGE);

		Bitmap tile = readTileOverLake(map);
		// the built-in theme fills natural=water with #B3DDFF (tiles are 16-bit colour)
		assertTrue(Integer.toHexString(colourAt(tile, 40.41, -3.71)), near(0xFFB3DDFF, colourAt(tile, 40.41, -3.71)));
		// -3.73 lies west of the box's edge at -3.72, outside the water.
		assertFalse(near(0xFFB3DDFF, colourAt(tile, 40.41, -3.73)));
	}

	@Test
	public void themeStyleChosenInTheSettingsDecidesWhatIsDrawn() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		File styles = folder.newFolder("styles");
		File theme = new File(styles, "lakes.xml");
		try (Writer w = new FileWriter(theme)) {
			// White background and a style menu whose with_water layer holds the water category
			// and whose dry layer holds only land; the single rule fills water ways pure blue in
			// category water.
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#FFFFFF\">\n"
					+ "  <stylemenu id=\"lakes_menu\" defaultvalue=\"with_water\" defaultlang=\"en\">\n"
					+ "    <layer id=\"with_water\" visible=\"true\"><cat id=\"water\"/></layer>\n"
					+ "    <layer id=\"dry\" visible=\"true\"><cat id=\"land\"/></layer>\n"
					+ "  </stylemenu>\n"
					+ "  <rule e=\"way\" k=\"natural\" v=\"water\" cat=\"water\"><area fill=\"#0000FF\"/></rule>\n"
					+ "</rendertheme>\n");
		}
		// config.name is saved, pointed at the styles folder before themes are reloaded, and
		// restored in finally.
		String savedStyles = app.config.name;
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		try {
			app.config.name = styles.getAbsolutePath();
			MapThemeManager.reloadThemes();
			PreferenceStore.getDefault().edit().putString("mapsforge_style_theme", theme.getAbsolutePath()).commit();
			File maps = folder.newFolder("maps");

			// the theme's default style draws the water
			MapSource wet = MapLoaderFactory.load(MapsforgeTestMap.write(new File(maps, "wet.map"), MIN_LAT, MIN_LON, MAX_LAT, MAX_LON),
					MapSource.LayerKind.MAPSFORGE);
			// Pure blue and white keep their exact values in 16-bit colour, so no tolerance is
			// needed here.
			assertEquals(0xFF0000FF, colourAt(readTileOverLake(wet), 40.41, -3.71));

			// the style saved for this theme file leaves the water's category out
			prefs.edit().putString("lakes.xml" + "lakes_menu", "dry").commit();
			// Loaded anew after the style was saved under the theme file's name followed by the
			// menu id.
			MapSource dry = MapLoaderFactory.load(MapsforgeTestMap.write(new File(maps, "dry.map"), MIN_LAT, MIN_LON, MAX_LAT, MAX_LON),
					MapSource.LayerKind.MAPSFORGE);
			// White is the theme's map background: with dry chosen, the water is not drawn.
			assertEquals(0xFFFFFFFF, colourAt(readTileOverLake(dry), 40.41, -3.71));
		} finally {
			app.config.name = savedStyles;
			MapThemeManager.reloadThemes();
			PreferenceStore.getDefault().edit().remove("mapsforge_style_theme").commit();
			prefs.edit().remove("lakes.xml" + "lakes_menu").commit();
		}
	}
}
