package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Schema of the tracks database (tracks, segments, points, waypoints and their extras) with
 * creation, upgrade and version stamping. An upgrade creates missing tables and adds missing
 * columns; existing rows are kept.
 */
public final class DatabaseHelper {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private DatabaseHelper() {
    }

    /** Each table: name, then "column TYPE" pairs after the _id key. */
    private static final String[][] TABLES = {
            {"version"},
            {"tracks", "trackname TEXT", "trackdescr TEXT", "trackfechaini INTEGER", "trackestado INTEGER",
                    "tracktipo INTEGER", "trackdir TEXT", "trackfolder TEXT", "tracklat REAL", "tracklon REAL",
                    "trackciudad TEXT", "trackpais TEXT", "trackidserver INTEGER", "trackdificultad INTEGER",
                    "trackuser TEXT", "trackuserid INTEGER", "trackibpmod TEXT", "trackibp INTEGER",
                    "trackibpref TEXT", "trackcoef REAL", "trackstrav INTEGER", "tracktb BLOB"},
            {"segments", "segname TEXT", "segdescr TEXT", "segfechaini INTEGER", "segfechafin INTEGER",
                    "segtimeup INTEGER", "segtimedown INTEGER", "segmaxalt REAL", "segminalt REAL",
                    "segavgspeed REAL", "segupalt REAL", "segdownalt REAL", "segdist REAL", "segtimemov INTEGER",
                    "segtrack INTEGER", "segmaxspeed REAL", "segcolor INTEGER", "segstroke REAL", "segfill INTEGER",
                    "segfillColor INTEGER", "segmaxaltlat REAL", "segmaxaltlon REAL", "segminaltlat REAL",
                    "segminaltlon REAL", "segmaxvellat REAL", "segmaxvellon REAL", "segstps INTEGER",
                    "segstate TEXT", "segupdist REAL", "segdowndist REAL", "segskmlfold TEXT"},
            {"trackpoints", "trkptlat REAL", "trkptlon REAL", "trkptalt REAL", "trkpttime INTEGER",
                    "trkptseg INTEGER", "trkptsen BLOB"},
            {"pois", "poiname TEXT", "poidescr TEXT", "poilat REAL", "poilon REAL", "poialt REAL",
                    "poitime INTEGER", "poitipo INTEGER", "poiuri TEXT", "poitrack INTEGER", "poicache TEXT",
                    "poifounddate INTEGER", "poinotes TEXT", "poiurl TEXT", "poiurlname TEXT", "poifolder TEXT",
                    "poiciudad TEXT", "poipais TEXT", "poiidserver INTEGER", "poiuser TEXT", "poiuserid INTEGER",
                    "poima_z INTEGER", "poimi_z INTEGER", "poicolor INTEGER", "poix_p REAL", "poiy_p REAL",
                    "poix_a REAL", "poiy_a REAL", "segskmlfold TEXT"},
            {"tracks_wpts", "trk INTEGER", "wpt INTEGER"},
            {"ext", "extpoi INTEGER", "exttipo INTEGER", "extsubtipo INTEGER", "extdata TEXT", "exttrack INTEGER"},
            {"heart", "hrtrack INTEGER", "hrbpm REAL", "hrresp REAL", "hrposi REAL", "hrdate INTEGER", "hrspeed REAL"},
            {"folders", "folname TEXT", "folactive INTEGER"},
            {"track_bun", "tkdata TEXT"},
            {"poi_osm", "osmserv TEXT", "osmver INTEGER", "osmchan INTEGER", "osmedt INTEGER"},
            {"osmtags", "osmtgname TEXT", "osmtagval TEXT"},
    };

    /** Tables keyed by their owner's id (several rows or one row per owner), without AUTOINCREMENT. */
    private static final Set<String> OWNER_KEYED = new HashSet<>();

    static {
        // In createTables, version, track_bun and poi_osm get a plain INTEGER PRIMARY KEY from
        // this set. tracks_wpts and osmtags are caught by the earlier branch first.
        OWNER_KEYED.add("version");
        OWNER_KEYED.add("tracks_wpts");
        OWNER_KEYED.add("track_bun");
        OWNER_KEYED.add("poi_osm");
        OWNER_KEYED.add("osmtags");
    }

    public static void createTables(SQLiteDatabase db) {
        for (String[] t : TABLES) {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t[0]);
            // These two tables get _id without a primary key, so several rows may share one _id.
            // This is checked before OWNER_KEYED, so their membership in that set does not affect
            // this choice.
            if ("tracks_wpts".equals(t[0]) || "osmtags".equals(t[0])) {
                sb.append(" (_id INTEGER");
            } else if (OWNER_KEYED.contains(t[0])) {
                sb.append(" (_id INTEGER PRIMARY KEY");
            } else {
                // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows for new rows.
                sb.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            }
            // Column definitions are appended as written. For example, folders becomes "CREATE
            // TABLE IF NOT EXISTS folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, folname TEXT,
            // folactive INTEGER)".
            for (int i = 1; i < t.length; i++) sb.append(", ").append(t[i]);
            sb.append(")");
            db.execSQL(sb.toString());
        }
        // IF NOT EXISTS makes these statements harmless when upgrade calls createTables again on
        // an existing database.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_trkpt_seg ON trackpoints (trkptseg)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_seg_track ON segments (segtrack)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_poi_track ON pois (poitrack)");
    }

    /** Creates what is missing: tables, then columns of existing tables. */
    public static void upgrade(SQLiteDatabase db, String path) {
        createTables(db);
        for (String[] t : TABLES) {
            Set<String> have = new HashSet<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + t[0] + ")", null)) {
                // table_info returns one row per existing column, and its name column holds the
                // column name.
                int nameIdx = c.getColumnIndex("name");
                while (c.moveToNext()) have.add(c.getString(nameIdx).toLowerCase());
            }
            for (int i = 1; i < t.length; i++) {
                // The column name is the text before the first space. An entry without a space
                // makes indexOf return -1, and substring then throws.
                String col = t[i].substring(0, t[i].indexOf(' '));
                // Compared in lowercase because SQLite column names ignore case, so segfillColor
                // matches an existing segfillcolor.
                if (!have.contains(col.toLowerCase())) {
                    // The new column has no default, so rows that already exist get NULL in it.
                    db.execSQL("ALTER TABLE " + t[0] + " ADD COLUMN " + t[i]);
                }
            }
        }
    }

    /** Leaves a single version row holding the given version. */
    public static void setVersion(SQLiteDatabase db, int version) {
        // All rows are deleted first, so exactly one version row remains afterwards.
        db.delete("version", null, null);
        ContentValues cv = new ContentValues();
        // The version number itself is stored as the row's _id.
        cv.put("_id", version);
        db.insert("version", null, cv);
    }
}
