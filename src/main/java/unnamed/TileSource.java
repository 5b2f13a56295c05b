package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * A tile source read from an SQLite file (MBTiles): opening the file, the tile format of its
 * metadata, and loading tiles into consumers.
 */
public abstract class TileSource {

    public final String dbFile;
    public SQLiteDatabase database;

    public TileSource(String dbFile) {
        this.dbFile = dbFile;
    }

    public void openDatabase() throws TileSourceException {
        try {
            database = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            throw new TileSourceException("cannot open " + dbFile, e);
        }
    }

    /** The "format" value of the metadata table (png, jpg, pbf...), or null. */
    public String getTileFormat() {
        if (database == null || !database.isOpen()) {
            return null;
        }
        try (Cursor c = database.rawQuery("SELECT value FROM metadata WHERE name='format'", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public abstract List<String> getFormats();

    public abstract void loadTile(Tile2 tile, TileConsumer consumer);

    public abstract void cancel();

    public abstract void close();
}
