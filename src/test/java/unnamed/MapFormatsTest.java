/*
 * Builds small map files of several kinds in a temporary folder and reads them back under
 * Robolectric with native graphics, so real pixel colours can be compared. writeOtrk writes a
 * SQLite tile database with its XML calibration. writeOzf writes an OziExplorer image, with or
 * without its .map file, and the Mapsforge file comes from MapsforgeTestMap. Each test loads one
 * file, lists a whole folder through MapDatabase.rebuild, or opens an OzfReader, then checks tile
 * pixels against the colours written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.Deflater;

/** Map files of each kind are listed and drawn through their readers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFormatsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Aplicacion app;

	@Before
	public void start() {
		// Startup is finished and the main looper drained first, so tasks queued while starting do
		// not run inside a test.
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
	}

	/** After a Mapsforge tile was drawn, a map refresh (on the main thread) redraws without looping. */
	@Test
	public void mapsforgeTileThenRefresh() throws Exception {
		File file = MapsforgeTestMap.write(new File(folder.newFolder("maps"), "lake.map"), 40.40, -3.72, 40.42, -3.70);
		MapSource map = MapLoaderFactory.load(file, MapSource.LayerKind.MAPSFORGE);
		// The projection gives whole-map pixel coordinates on the level for zoom 13, and dividing
		// them by the tile size gives the tile's column and row.
		int[] px = map.levels[map.indexForZoom(13)].getProjection().getTransformedInts(40.41, -3.71, new int[2]);
		Bitmap tile = map.readTile(px[0] / map.getTileSize(), px[1] / map.getTileSize(), 13, false);
		assertNotNull(tile);
		// The refresh is posted to the main thread and idling the looper runs it; the test passes
		// once that call returns.
		MapRefresher.getInstance().notifyChange(null);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * PNG is lossless, so every pixel read back equals the colour; the quality of 100 is ignored
	 * for PNG.
	 */
	private static byte[] png(int colour, int size) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A calibrated image map as the map creator writes it: one 512 x 256 level of two tiles (red, blue), zoom 12. */
	static File writeOtrk(File dir, String name, double north, double west, double south, double east) throws Exception {
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, ImageMapReader.TILES_DB), null);
		db.execSQL("CREATE TABLE tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
		// Two 256-pixel tiles at columns 0 and 1 of row 0, zoom 12, make up the 512 x 256 image
		// that MapDimensions declares below.
		db.execSQL("INSERT INTO tiles VALUES (0, 0, 12, ?), (1, 0, 12, ?)", new Object[]{png(Color.RED, 256), png(Color.BLUE, 256)});
		db.close();
		String corner = "<CalibrationPoint corner=\"%s\" lon=\"%s\" lat=\"%s\" />\n";
		// An outer calibration for the whole map nests one inner calibration for level 12, whose
		// chunks (two across, one down, 256 pixels each) match the tiles inserted above.
		Files.write(new File(dir, name + ".otrk2.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OruxTracker versionCode=\"3.0\">\n"
				+ "<MapCalibration layers=\"true\" layerLevel=\"0\">\n<MapName><![CDATA[" + name + "]]></MapName>\n"
				+ "<OruxTracker versionCode=\"2.1\">\n<MapCalibration layers=\"false\" layerLevel=\"12\">\n<MapName><![CDATA[" + name + " 12]]></MapName>\n"
				+ "<MapChunks xMax=\"2\" yMax=\"1\" datum=\"WGS84\" projection=\"Lat/Long\" img_height=\"256\" img_width=\"256\" file_name=\"" + name + "\" />\n"
				+ "<MapDimensions height=\"256\" width=\"512\" />\n<MapBounds minLat=\"" + south + "\" maxLat=\"" + north + "\" minLon=\"" + west + "\" maxLon=\"" + east + "\" />\n"
				+ "<CalibrationPoints>\n" + String.format(corner, "TL", west, north) + String.format(corner, "BR", east, south)
				+ String.format(corner, "TR", east, north) + String.format(corner, "BL", west, south)
				+ "</CalibrationPoints>\n</MapCalibration>\n</OruxTracker>\n</MapCalibration>\n</OruxTracker>\n").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** An OziExplorer image of one level, 128 x 64 pixels in two 64-pixel tiles (green, white), and its .map calibration (unless calibrated is false). */
	static File writeOzf(File dir, String name, boolean calibrated) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 30584).putInt(0).putShort((short) 64).putShort((short) 0).putInt(0).putInt(0).putInt(128).putInt(64)
				.putShort((short) 0).putShort((short) 0);
		for (int i = 0; i < 7; i++) b.putInt(0);
		b.putShort((short) 1).putFloat(1f);
		int level = b.position();
		b.putInt(128).putInt(64).putShort((short) 2).putShort((short) 1);
		// Tile pixels are palette indices: index 1 is green and every other entry white, so tile 0
		// filled with 1 draws green and tile 1 filled with 0 draws white.
		for (int i = 0; i < 256; i++) b.putInt(i == 1 ? 0x0000ff00 : 0x00ffffff);
		int table = b.position();
		// Skips 12 bytes for three int offsets (the start of each tile and the end of the last),
		// which are known only after the tiles are written.
		b.position(table + 12);
		int[] offsets = new int[3];
		for (int t = 0; t < 2; t++) {
			offsets[t] = b.position();
			byte[] pixels = new byte[64 * 64];
			java.util.Arrays.fill(pixels, (byte) (t == 0 ? 1 : 0));
			// Each tile is 64 x 64 indices compressed with zlib in one call; a uniform tile needs
			// only a few bytes of the 2000-byte scratch array, and only the count deflate returns
			// is copied.
			Deflater d = new Deflater();
			d.setInput(pixels);
			d.finish();
			byte[] z = new byte[2000];
			b.put(z, 0, d.deflate(z));
		}
		offsets[2] = b.position();
		for (int t = 0; t < 3; t++) b.putInt(table + 4 * t, offsets[t]);
		int end = b.position();
		// Trailer, written after the table is filled: the level record's offset, then the offset
		// where the trailer itself starts.
		b.putInt(level).putInt(end);
		Files.write(new File(dir, name + ".ozf2").toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
		if (calibrated) {
			// The four MMPXY points are the image corners, paired in order with MMPLL corners
			// between longitudes -4 and -3 and latitudes 40.5 and 41.
			Files.write(new File(dir, name + ".map").toPath(), ("OziExplorer Map Data File Version 2.2\r\n" + name + "\r\n" + name + ".ozf2\r\n"
					+ "Map Projection,Latitude/Longitude,PolyCal,No\r\nMMPXY,1,0,0\r\nMMPXY,2,128,0\r\nMMPXY,3,128,64\r\nMMPXY,4,0,64\r\n"
					+ "MMPLL,1,-4.0,41.0\r\nMMPLL,2,-3.0,41.0\r\nMMPLL,3,-3.0,40.5\r\nMMPLL,4,-4.0,40.5\r\nIWH,Map Image Width/Height,128,64\r\n").getBytes(StandardCharsets.US_ASCII));
		}
		return dir;
	}

	/** Calibrated image maps and OziExplorer maps of the maps folder are listed and drawn; an OziExplorer image with no calibration is reported. */
	@Test
	public void imageAndOziMapsListedAndDrawn() throws Exception {
		File maps = folder.newFolder("maps");
		writeOtrk(new File(maps, "north"), "North", 41.0, -4.0, 40.5, -3.0);
		writeOtrk(new File(maps, "south"), "South", 40.5, -4.0, 40.0, -3.0);
		writeOzf(maps, "old", true);
		writeOzf(maps, "older", true);
		writeOzf(maps, "bad", false);
		app.config.groupName = maps.getAbsolutePath() + File.separator;
		app.config.headerText = null;
		LoadStatus.LoadResult result = new LoadStatus.LoadResult();
		MapDatabase.getInstance().rebuild(true, true, result);
		HashMap<String, MapSource> listed = new HashMap<>();
		// Keyed by name, so a later map of the same name replaces an earlier one; containsAll lets
		// other listed maps pass.
		for (Object o : MapDatabase.getInstance().getMaps()) listed.put(((MapSource) o).getName(), (MapSource) o);
		assertTrue(listed.keySet().toString(), listed.keySet().containsAll(java.util.Arrays.asList("North", "South", "old", "older")));
		assertTrue(result.errors.toString(), result.errors.size() == 1 && result.errors.get(0).contains("bad.ozf2"));

		MapSource north = listed.get("North");
		assertEquals(MapSource.LayerKind.OTRK, north.getKind());
		assertTrue(north.levels[0].contains(40.75, -3.5, 0, 0));
		assertEquals(Color.RED, north.readTile(0, 0, 12, false).getPixel(10, 10));
		// With 512-pixel tiles one tile spans both stored tiles, so x 300 falls in the second,
		// blue one.
		assertEquals(Color.BLUE, north.withSize(512).readTile(0, 0, 12, false).getPixel(300, 10));
		MapSource old = listed.get("old");
		assertEquals(MapSource.LayerKind.OZF, old.getKind());
		// The 128 x 64 image fits in tile 0,0: x 10 lies in the first 64-pixel tile and x 100 in
		// the second.
		Bitmap tile = old.readTile(0, 0, 0, false);
		assertEquals(0xFF00FF00, tile.getPixel(10, 10));
		assertEquals(Color.WHITE, tile.getPixel(100, 10));
	}

	/** A broken tile of an OziExplorer image leaves the next tile drawn. */
	@Test
	public void ozfBrokenTileLeavesTheNextDrawn() throws Exception {
		File ozf = new File(writeOzf(folder.newFolder("maps"), "old", false), "old.ozf2");
		byte[] b = Files.readAllBytes(ozf.toPath());
		for (int i = 0; i + 2 < b.length; i++) {
			// the first tile's zlib data: its first block gets an invalid type
			if (b[i] == 0x78 && b[i + 1] == (byte) 0x9c) { b[i + 2] = (byte) 0xff; break; }
		}
		Files.write(ozf.toPath(), b);
		try (OzfReader reader = new OzfReader(ozf)) {
			reader.open();
			// The broken tile yields null instead of throwing, and the next tile still decodes, so
			// each tile is decoded on its own.
			assertEquals(null, reader.tiles[0].decodeBitmap(0, 0));
			assertEquals(Color.WHITE, reader.tiles[0].decodeBitmap(1, 0).getPixel(10, 10));
		}
	}

	/** The relief and shadow layers chosen in the settings are listed and drawn from the DEM folder's heights; a cut elevation file draws nothing. */
	@Test
	public void terrainLayersDrawn() throws Exception {
		File dem = folder.newFolder("dem");
		// 11 x 11 samples rising eastwards by 100 m a sample, and a file too short to be read
		try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(new File(dem, "N40W004.HGT")))) {
			// DataOutputStream writes big-endian shorts: 121 samples form an 11 x 11 grid whose
			// value is 100 times the column, 0 to 1000 m along each row.
			for (int i = 0; i < 121; i++) out.writeShort(100 * (i % 11));
		}
		// Ten bytes cannot hold a grid; the test reads at 42.3 N over this file and expects no
		// tile there.
		Files.write(new File(dem, "N42W004.HGT").toPath(), new byte[10]);
		app.config.message = dem.getAbsolutePath() + File.separator;
		app.config.groupName = folder.newFolder("maps").getAbsolutePath() + File.separator;
		// Both layers are switched on in the preferences; the finally block removes the keys so
		// later tests do not see them.
		Prefs.get(app.config.placeholder).edit().putBoolean("relief_map", true).putBoolean("shadow_map", true).commit();
		try {
			MapDatabase.getInstance().rebuild(true, true, new LoadStatus.LoadResult());
			int drawn = 0;
			for (Object o : MapDatabase.getInstance().getMaps()) {
				MapSource m = (MapSource) o;
				if (m.getKind() != MapSource.LayerKind.RELIEF && m.getKind() != MapSource.LayerKind.SHADOW) continue;
				int z = m.levels[0].zoom;
				int[] px = m.levels[0].getProjection().getTransformedInts(40.5, -3.5, new int[2]);
				Bitmap tile = m.readTile(px[0] / m.getTileSize(), px[1] / m.getTileSize(), z, false);
				// The quotient picks the tile and the remainder the pixel in it; an alpha of 0xFF
				// means the pixel over the heights is drawn opaque.
				assertEquals(0xFF, tile.getPixel(px[0] % m.getTileSize(), px[1] % m.getTileSize()) >>> 24);
				int[] north = m.levels[0].getProjection().getTransformedInts(42.3, -3.5, new int[2]);
				assertEquals(null, m.readTile(north[0] / m.getTileSize(), north[1] / m.getTileSize(), z, false));
				drawn++;
			}
			assertEquals(2, drawn);
		} finally {
			Prefs.get(app.config.placeholder).edit().remove("relief_map").remove("shadow_map").commit();
		}
	}
}
