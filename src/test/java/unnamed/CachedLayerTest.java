/*
 * Starts a local tile server, points the tile-URL setting at it and checks that a Mapnik layer
 * built by the factory is a cached layer. The first request is queued and the listener is notified
 * when the tile arrives. The fetched bitmap is then returned, and a repeat look-up is answered
 * without a second request. The finally block stops the layer and the server and removes the
 * setting, so later tests see the default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.TileServer;

/** An online map's tiles are fetched from the server the "tile_server_url" setting names and kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachedLayerTest {

	@Test
	public void onlineTileIsFetchedFromTheTileServerAndCached() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		TileServer server = new TileServer();
		server.start();
		MapLayer2 layer = null;
		try {
			// The setting is committed before the map source and the layer are created, so the
			// layer is built while it names the local server.
			PreferenceStore.getDefault().edit().putString(TileUrlFactory.SERVER_PREF, server.url()).commit();
			MapSource mapnik = MapDefaults.createMapnikSource();
			layer = MapLayerFactory.createLayer(mapnik, false, false);
			assertTrue(layer instanceof CachedLayer);
			CountDownLatch arrived = new CountDownLatch(1);
			layer.setListener(tile -> arrived.countDown());

			// The first call starts the fetch and returns null. The listener counts the latch down
			// when the tile arrives, and the test waits up to 10 seconds for that.
			assertNull("queued, not read yet", layer.getTile(3, 5, 4, 256));
			assertTrue(arrived.await(10, TimeUnit.SECONDS));
			Bitmap tile = layer.getTile(3, 5, 4, 256);
			assertNotNull(tile);
			// This is the server's colour for zoom 4, x 3, y 5. The OR with black sets the alpha
			// byte to 255.
			assertEquals(Color.BLACK | TileServer.colourOf(4, 3, 5), tile.getPixel(100, 100));
			// the second look-up is answered from the layer's cache
			assertSame(tile, layer.getTile(3, 5, 4, 256));
			// A single request served shows that the second look-up made no fetch.
			assertEquals(1, server.served.get());
		} finally {
			if (layer != null) layer.stop();
			server.stop();
			PreferenceStore.getDefault().edit().remove(TileUrlFactory.SERVER_PREF).commit();
		}
	}
}
