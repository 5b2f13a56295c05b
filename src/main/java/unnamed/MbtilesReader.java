package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads tiles of an MBTiles file (SQLite "tiles" table, TMS rows).
 */
public class MbtilesReader {

    private final String path;
    private SQLiteDatabase db;

    public MbtilesReader(String path) {
        this.path = path;
    }

    public synchronized void open() {
        if (db == null) {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    /** The image of tile (x, y) at zoom z (y counted from the top); null when it is missing. */
    public synchronized byte[] readTile(int x, int y, int z) {
        if (db == null) {
            return null;
        }
        int tmsRow = (1 << z) - 1 - y;
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsRow)})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
