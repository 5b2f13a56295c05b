/*
 * Builds a one-tile MBTiles database in a temporary folder and serves it with TileHttpServer. The
 * test then fetches tiles over a raw socket on port 8998 and checks a hit, a miss and a path that
 * climbs out of the map folder. Stopping the server must leave the static running counter at zero.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The tile server hands out the tiles of an MBTiles map on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TileHttpServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sends a bare HTTP/1.0 GET and reads until the server closes the socket. On a refused
	 * connection it retries every 100 ms, up to 52 attempts, since the server may not be listening
	 * yet right after start.
	 */
	private static String get(String path) throws Exception {
		for (int attempt = 0; ; attempt++) {
			try (Socket s = new Socket("127.0.0.1", 8998)) {
				OutputStream os = s.getOutputStream();
				os.write(("GET /" + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				os.flush();
				InputStream in = s.getInputStream();
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) all.write(buf, 0, n);
				// ISO-8859-1 maps each byte to one char, so the body can be turned back into the
				// exact tile bytes later.
				return all.toString("ISO-8859-1");
			} catch (java.net.ConnectException e) {
				if (attempt > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void servesTheTileAskedFor() throws Exception {
		File dir = folder.newFolder("maps");
		File mbtiles = new File(dir, "area.mbtiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		byte[] tile = "tile 5/3/9".getBytes(StandardCharsets.US_ASCII);
		ContentValues row = new ContentValues();
		row.put("zoom_level", 5);
		row.put("tile_column", 3);
		// MBTiles rows count from the bottom, so the requested row 9 at zoom 5 is stored as 2^5 -
		// 1 - 9 = 22.
		row.put("tile_row", (1 << 5) - 1 - 9); // MBTiles rows count from the bottom
		row.put("tile_data", tile);
		db.insert("tiles", null, row);
		db.close();

		TileHttpServer server = new TileHttpServer(mbtiles.getAbsolutePath());
		server.start();
		try {
			String ok = get("area.mbtiles/5/3/9.png");
			assertTrue(ok, ok.startsWith("HTTP/1.0 200 OK"));
			assertTrue(ok.contains("Content-Type: image/png"));
			// The body is taken as everything after the first "\n\n" in the response.
			String body = ok.substring(ok.indexOf("\n\n") + 2);
			assertArrayEquals(tile, body.getBytes("ISO-8859-1"));

			// Row 10 maps to stored row 21, which has no tile, so the server answers 500.
			String missing = get("area.mbtiles/5/3/10.png");
			assertTrue(missing, missing.startsWith("HTTP/1.0 500"));
			// nothing outside the map folder is served
			String outside = get("../" + folder.getRoot().getName() + "/secret.png");
			assertTrue(outside.startsWith("HTTP/1.0 500"));
		} finally {
			// Stopping in finally frees port 8998 even when an assertion fails.
			server.stop();
		}
		assertEquals(0, TileHttpServer.runningCount);
	}
}
