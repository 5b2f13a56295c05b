package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.MapaReader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.MapsforgeTestMap;

/** An offline Mapsforge map file of the older map code: its tiles are rendered from the file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDownloaderMf03Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The older map code reads the old application object, which this app never creates: started here as the old app did. */
	private static void startOldApplication() throws Exception {
		AppStatus old = new AppStatus();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(old, RuntimeEnvironment.getApplication());
		old.onCreate();
	}

	@After
	public void dropOldApplication() throws Exception {
		Field status = AppStatus.class.getDeclaredField("status");
		status.setAccessible(true);
		status.set(null, null);
	}

	/** Reads the map file as the map list does and asks its downloader for the tile of (41.1, 2.1) at level 12. */
	private static Tile tileOf(File file) throws Exception {
		MapaRaiz map = MapaReader.extrae(file, MapaReader.TIPO_MAPAS.MAP);
		MapDownloaderInterface downloader = map.getDownloader();
		assertTrue(downloader.openSource(map.dirMap));
		try {
			Mapa layer = map.capasMapa[map.bestIndexZoomLevel(12, 41.1, 2.1)];
			assertEquals(12, layer.nivelCapa);
			byte z = (byte) layer.nivelCapa;
			int x = MercatorProjection.longitudeToTileX(2.1, z), y = MercatorProjection.latitudeToTileY(41.1, z);
			Tile tile = downloader.getTile(layer, new int[][]{{x}, {y}}, layer.nivelCapa)[0];
			long end = System.currentTimeMillis() + 30000;
			while (tile.estado != Tile.ESTADO.DOWNLOADED && tile.estado != Tile.ESTADO.ERROR && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			return tile;
		} finally {
			downloader.closeSource();
		}
	}

	/** The colour of the tile's middle, within what an RGB 565 tile keeps. */
	private static void assertMiddle(int rgb, Tile tile) {
		assertEquals(Tile.ESTADO.DOWNLOADED, tile.estado);
		assertNotNull(tile.image);
		int c = tile.image.getPixel(128, 128);
		assertEquals(Color.red(rgb), Color.red(c), 8);
		assertEquals(Color.green(rgb), Color.green(c), 4);
		assertEquals(Color.blue(rgb), Color.blue(c), 8);
	}

	@Test
	public void tileOfAMapFileIsRenderedWithItsArea() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		startOldApplication();
		// a lake over the whole map; the built-in osmarender theme fills natural=water with #b5d6f1
		File file = MapsforgeTestMap.write(folder.newFile("lake.map"), 40.8, 1.8, 41.4, 2.4);
		assertMiddle(0xb5d6f1, tileOf(file));
	}

	@Test
	public void themeFileNamedAfterTheMapDrawsIt() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		startOldApplication();
		File file = MapsforgeTestMap.write(folder.newFile("lake.map"), 40.8, 1.8, 41.4, 2.4);
		File theme = new File(file.getPath() + ".xml");
		Files.write(theme.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#ffffff\">\n"
				+ "<rule e=\"way\" k=\"natural\" v=\"water\"><area fill=\"#ff0000\"/></rule>\n"
				+ "</rendertheme>\n").getBytes(StandardCharsets.UTF_8));
		assertMiddle(0xff0000, tileOf(file));

		// a theme that can't be read gives no image (the tile is asked again later), not a blank one
		Files.write(theme.toPath(), "<rendertheme".getBytes(StandardCharsets.UTF_8));
		Tile tile = tileOf(file);
		assertEquals(Tile.ESTADO.ERROR, tile.estado);
		assertNull(tile.image);
	}
}
