package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tables of the SAR database (Sar.db). SarDatabase reads rows by column position, so the
 * column order here is part of the contract: every table starts with _id, name, desc.
 */
public abstract class SarSchema {

    private static final String[] TABLES = {
            // 3 start, 4 end, 5 sync, 6 lastupdate, 7 owner
            "CREATE TABLE IF NOT EXISTS searchs (_id TEXT PRIMARY KEY, name TEXT, \"desc\" TEXT, start INTEGER, \"end\" INTEGER, sync INTEGER DEFAULT 0, lastupdate INTEGER DEFAULT 0, owner INTEGER DEFAULT 0)",
            // 5 idzon, 6 idsar
            "CREATE TABLE IF NOT EXISTS sessions (_id TEXT PRIMARY KEY, name TEXT, \"desc\" TEXT, start INTEGER, \"end\" INTEGER, idzon TEXT, idsar TEXT)",
            // 3 start (lost), 4 end (found), 5 lat, 6 lon, 7 pic, 8 idsar
            "CREATE TABLE IF NOT EXISTS targets (_id TEXT PRIMARY KEY, name TEXT, \"desc\" TEXT, start INTEGER, \"end\" INTEGER, lat REAL, lon REAL, pic TEXT, idsar TEXT)",
            // 3 pic, 4 phone, 5 color
            "CREATE TABLE IF NOT EXISTS teams (_id TEXT PRIMARY KEY, name TEXT, \"desc\" TEXT, pic TEXT, phone TEXT, color INTEGER)",
            // 3 idteam, 4 idzon, 5 trackid (not read), 6 idsession, 7 idsar
            "CREATE TABLE IF NOT EXISTS teamsessions (_id TEXT PRIMARY KEY, name TEXT, \"desc\" TEXT, idteam TEXT, idzon TEXT, trackid INTEGER DEFAULT -1, idsession TEXT, idsar TEXT)",
            // 3 trackid, 4 idsar
            "CREATE TABLE IF NOT EXISTS zones (_id TEXT PRIMARY KEY, name TEXT, \"desc\" TEXT, trackid INTEGER DEFAULT -1, idsar TEXT)"
    };

    public static void createTables(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    /** Adds the tables an older file lacks; the rows already stored are kept. */
    public static void upgradeTables(SQLiteDatabase db) {
        createTables(db);
    }
}
