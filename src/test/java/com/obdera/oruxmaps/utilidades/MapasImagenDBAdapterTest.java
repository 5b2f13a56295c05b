/*
 * Builds a one-row SQLite tile table by hand, then reads it back through MapasImagenDBAdapter,
 * which is given the folder that holds the database file. The adapter has to be opened before
 * reads. Before open, getImagen returns null; after it, a tile comes back only for the exact x, y
 * and zoom it was stored under.
 */
package com.obdera.oruxmaps.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** An offline map's tile store: tiles are read back by x, y and zoom. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapasImagenDBAdapterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheTileStoredAtItsCoordinates() throws Exception {
		File dir = folder.newFolder("map");
		// The file name and the table layout (x, y, z and an image BLOB) are what the adapter is
		// expected to read, and the PNG bytes go in the image column.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "OruxMapsImages.db"), null);
		db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, image BLOB)");
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues row = new ContentValues();
		row.put("x", 3);
		row.put("y", 5);
		row.put("z", 4);
		row.put("image", png.toByteArray());
		db.insert("tiles", null, row);
		db.close();

		// The adapter is handed the folder path with a trailing separator, not the database file
		// itself.
		MapasImagenDBAdapter adapter = new MapasImagenDBAdapter(dir.getAbsolutePath() + File.separator);
		assertNull("closed store", adapter.getImagen(3, 5, 4));
		adapter.open();
		Bitmap read = adapter.getImagen(3, 5, 4);
		assertNotNull(read);
		assertEquals(256, read.getWidth());
		// NATIVE graphics mode makes real PNG encoding and decoding run, so the solid red 256×256
		// tile must decode with the same size and colour.
		assertEquals(Color.RED, read.getPixel(10, 10));
		assertNull("other zoom", adapter.getImagen(3, 5, 5));
		adapter.close();
	}
}
