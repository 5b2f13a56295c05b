/*
 * Keeps a local SQLite table that maps integer EPSG codes to proj4 definition lines, loaded from
 * the bundled proj4/nad/epsg asset whenever the database is created or its version rises. One
 * shared adapter counts open and close calls around a single database handle. getEPSG reads that
 * table and, on a miss, downloads the definition, wraps it in the asset's line form and stores it.
 * Proj4Context must hold a Context before the adapter is first used.
 */
package org.obrenix.proj4j.datum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.obrenix.proj4j.Proj4Context;

public class EPSG_DB_Adapter {

    private static final String DATABASE_NAME = "epsg.db";
    private static final String DATABASE_TABLE_EPSG = "epsg";
    /**
     * Raising this number makes the helper call onUpgrade, which drops the table and reloads it
     * from the asset.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * Number of open() calls not yet matched by close(); db is obtained on the step from 0 to 1
     * and closed when the count returns to 0.
     */
    private int conexionesAbiertas;
    private SQLiteDatabase db;

    private final OruxMapsDBOpenHelper dbHelper ;
    // Column Names
    private static final String KEY_ID = "_id";
    /**
     * Each row holds the whole definition line, including the leading <code> tag, not just the
     * parameters.
     */
    private static final String KEY_EPSG = "params";
    // DDL
    private static final String TABLE_TILES_DDL = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_EPSG + " (" +
            KEY_ID + " integer primary key, " +
            KEY_EPSG + " TEXT );";


    public static class OruxMapsDBOpenHelper extends SQLiteOpenHelper {

            public OruxMapsDBOpenHelper(Context context, String name,
                                        SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Dropping first lets onCreate also serve as the upgrade path, so an upgrade
                // rebuilds the table from scratch.
                db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_EPSG );
                db.execSQL(TABLE_TILES_DDL);
                loadEpsgTable(db,Proj4Context.getContext());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }

    }

    private EPSG_DB_Adapter(){
        dbHelper = new OruxMapsDBOpenHelper(Proj4Context.getContext(),
                DATABASE_NAME,
                null,
                DATABASE_VERSION
        );

    }


    public static EPSG_DB_Adapter getDatumDBAdapter(){
        return YoHolder.yo;
    }

    public static final class YoHolder {
        final static EPSG_DB_Adapter yo = new EPSG_DB_Adapter();
        private YoHolder() {}
    }

    // Downloads the proj4 definition of an EPSG code from epsg.io
    private static String getDataRaw(String code0 ) throws IOException {

        // The server can be changed with the preference "epsg_server_url" (default epsg.io).
        String base = android.preference.PreferenceManager.getDefaultSharedPreferences(Proj4Context.getContext())
                .getString("epsg_server_url", "https://epsg.io/");
        URL url = new URL(base+code0+".proj4");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = con.getInputStream();
            try {
                return toString(in);
            } finally {
                in.close();
            }
        } finally {
            con.disconnect();
        }
    }

    private static String toString(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            sb.append(inputLine).append("\n");
        }
        in.close();
        // Lines are rejoined with newlines, then trim removes the trailing one, so a one-line
        // response comes back as exactly that line.
        return sb.toString().trim();
    }

    public static void loadEpsgTable( SQLiteDatabase db , Context context ){
        initTable( db , context );
    }

    private static void insertEPSG( SQLiteDatabase db, int code, String params)
            throws android.database.sqlite.SQLiteException {
        ContentValues args = new ContentValues();
        args.put(KEY_ID, code);
        args.put(KEY_EPSG, params);
        // CONFLICT_REPLACE makes a repeated code overwrite the earlier row, so the last definition
        // read for a code wins.
        db.insertWithOnConflict(DATABASE_TABLE_EPSG, null, args, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void initTable( SQLiteDatabase db, Context context ){
        BufferedReader dataFile = null;
        try {
            // All inserts share one transaction; the rows are kept only if the loop reaches
            // setTransactionSuccessful, otherwise endTransaction rolls them back.
            db.beginTransaction();
            dataFile = new BufferedReader(new InputStreamReader(
                    context.getAssets().open( "proj4/nad/epsg" )));
            String line = dataFile.readLine().trim();
            while (line != null) {
                if (!(line.startsWith("#"))) {
                    // An entry looks like "<4326> +proj=... <>": the first brackets sit at start=0
                    // and end=5, so the code text taken between them is 4326.
                    int start = line.indexOf('<');
                    int end = line.indexOf('>');
                    if ((start >= 0) && (end >= 0) && (end > start)) {
                        try {
                            // Lines whose bracketed text is not an integer are skipped.
                            int code = Integer.parseInt( line.substring(start + 1, end) );
                            insertEPSG( db, code, line );
                        } catch (NumberFormatException _e) {
                        }
                    }
                }
                line = dataFile.readLine();
            }
            db.setTransactionSuccessful();
        } catch (Exception e1) {

        } finally {
            db.endTransaction();
            if (dataFile != null) {
                try {
                    dataFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public synchronized void open() throws SQLiteException {
        try {
            // Only the first opener obtains the database; later callers just raise the count and
            // reuse db.
            if ( conexionesAbiertas == 0 )
                db = dbHelper.getReadableDatabase();
            conexionesAbiertas++;
        } catch (SQLiteException ex) {
        }
    }

    public synchronized void close() {
        if (conexionesAbiertas > 0)
            conexionesAbiertas--;
        if ((db != null) && (conexionesAbiertas == 0)) {
            db.close();
        }
    }

    public String getEPSG( String code ) {
        String resp = null;
        if( db == null ) return null;
        try {
            // The code string is bound as the _id parameter; column 1 of the matching row is the
            // params text.
            Cursor c = db.query(DATABASE_TABLE_EPSG, null, KEY_ID + "=?", new String[]{ code } ,null, null, null );
            try {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    resp =  c.getString(1);
                }
            }  finally {
                c.close();
            }
        } catch ( Exception e ){
        }
        if( resp == null ) {
            try {
                // A miss for "4326" yields "<4326> " + response + " <>", the same shape as lines
                // loaded from the asset.
                resp = "<"+code+"> "+getDataRaw( code )+" <>";
                // A failed download leaves resp null; a non-numeric code still returns the
                // downloaded text, but it is not cached.
                insertEPSG( this.db, Integer.parseInt( code ) , resp);
            } catch ( Exception e){
            }
        }
        return resp;
    }
}
