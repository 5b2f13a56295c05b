/*
 * Serves map tiles from an MBTiles SQLite database, optionally recoloring them before handing the
 * bytes on. loadTile fetches the blob for a tile's x, y and zoom via queryTileData. When a
 * transparent color or alpha is set, it decodes the image, clears pixels of that color, fades the
 * whole image and re-encodes it as PNG. The data, then SUCCESS or FAILED, go to the consumer.
 * close and cancel both just close the database when it is open.
 */
package unnamed;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class MbTilesTileSource extends TileSource
{
	public static final Logger LOGGER = Logger.getLogger(MbTilesTileSource.class.getName());

	public static final List<String> SUPPORTED_FORMATS = Arrays.asList("png", "jpg", "jpeg");
	public final Integer alpha;
	public final Integer transparentColor;

	public MbTilesTileSource(String dbFile, Integer alpha, Integer transparentColor)
	{
		super(dbFile);
		this.alpha = alpha;
		this.transparentColor = transparentColor;
		try
		{
			openDatabase();
		}
		catch (TileSourceException e)
		{
			// A failed open is only logged, so construction still succeeds and the error shows up
			// here only as log output.
			LOGGER.severe("Invalid MBTiles database" + e);
		}
	}

	public static Bitmap applyAlpha(Bitmap bitmap, int newAlpha)
	{
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		// Paint alpha ranges 0 to 255 and scales the drawn pixels' alpha, so 128 draws an opaque
		// source at about half opacity.
		paint.setAlpha(newAlpha);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	public static Bitmap makeColorTransparent(Bitmap image, int color)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

		for (int i = 0; i < pixels.length; i++)
		{
			// Matches the exact ARGB value, alpha included; Color.alpha(0) is 0, so a hit becomes
			// fully transparent black, e.g. 0xFFFFFFFF turns into 0x00000000 when color is white.
			if (pixels[i] == color)
				pixels[i] = Color.alpha(0);
		}

		Bitmap newImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		newImage.setPixels(pixels, 0, newImage.getWidth(), 0, 0, newImage.getWidth(), newImage.getHeight());

		return newImage;
	}

	@Override
	public void close()
	{
		if (database != null && database.isOpen())
		{
			database.close();
		}
	}

	@Override
	public void loadTile(Tile2 tile, TileConsumer consumer)
	{
		TileResult result;
		try
		{
			byte[] data = queryTileData(tile.x, tile.y, tile.zoom);
			if (transparentColor != null || alpha != null)
			{
				Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Transparency is applied before alpha so the color comparison sees the source's
				// original pixel values.
				if (transparentColor != null)
					image = makeColorTransparent(image, transparentColor);
				if (alpha != null)
					image = applyAlpha(image, alpha);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG keeps the alpha channel the steps above introduced, even when the stored
				// tile was JPEG.
				image.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, baos);
				data = baos.toByteArray();
			}
			consumer.setData(StreamUtils.readStream(new ByteArrayInputStream(data)));
			result = TileResult.SUCCESS;
		}
		catch (Throwable e)
		{
			LOGGER.severe(e.toString());
			consumer.setResult(TileResult.FAILED);
			return;
		}
		consumer.setResult(result);
	}

	@Override
	public void cancel()
	{
		if (database != null && database.isOpen())
		{
			database.close();
		}
	}

	@Override
	public List<String> getFormats()
	{
		return SUPPORTED_FORMATS;
	}

	public final byte[] queryTileData(int x, int y, byte z)
	{
		String sql;
		Cursor cursor = null;
		sql = "SELECT zoom_level, tile_column, tile_row, tile_data FROM tiles WHERE %s ORDER BY zoom_level DESC LIMIT 1";
		String whereClause = "zoom_level=? AND tile_column=? AND tile_row=?";
		// The row number is converted with TileMath.toTmsRow from y and the zoom before matching
		// tile_row.
		long row = TileMath.toTmsRow(y, z);
		// Only the fixed clause is formatted into the SQL; tile coordinates are bound as query
		// arguments.
		sql = String.format(sql, whereClause);
		String[] whereArgs = new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(row)};
		try
		{
			cursor = database.rawQuery(sql, whereArgs);
			if (cursor.moveToFirst())
			{
				int columnIndex = cursor.getColumnIndexOrThrow("tile_data");
				return cursor.getBlob(columnIndex);
			}
			// null when no tile exists at these coordinates; the finally block closes the cursor
			// on every path.
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
}
