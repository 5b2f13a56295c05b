/*
 * Reads map tiles by x, y and z from a read-only OruxMapsImages.db inside the folder given to the
 * constructor. open must run before getImagen, otherwise getImagen returns null. Each stored blob
 * passes through process before it is decoded, which gives subclasses a hook to transform the
 * bytes.
 */
package com.obdera.oruxmaps.utilidades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MapasImagenDBAdapter {
	private static final String KEY_X = "x=";
	private static final String KEY_Y = " AND y=";
	private static final String KEY_Z = " AND z=";
	private static final String[] consultaXYZS = new String[]{"image"};
	private SQLiteDatabase db;
	private String path;
	private static final String DATABASE_NAME = "OruxMapsImages.db";
	private static final String DATABASE_TABLE_MAPS = "tiles";

	public MapasImagenDBAdapter(String path) {
		this.path = path;
	}

	public void  close() {		
		if (db != null) {
			try{db.close();} catch (SQLiteException e) {} 
			db = null;			
		}		
	}
	
	public void  open() throws SQLiteException {
		db = SQLiteDatabase.openDatabase(path+DATABASE_NAME, null ,SQLiteDatabase.OPEN_READONLY );
		return;		
	}


	/**
	 * A missing row, a query error or a failed decode all give null; the cursor is closed in
	 * finally on every path.
	 */
	public Bitmap getImagen(int x, int y, int z) {
		Bitmap bmp = null;
		if (db != null) {
			StringBuilder sb = new StringBuilder(64);
			sb.append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z);
			Cursor result = null;
			try {
				result = db.query(DATABASE_TABLE_MAPS, consultaXYZS, sb.toString(), null, null, null, null);
				int cont = result.getCount();
				if (cont > 0) {
					result.moveToNext();										
					byte[] bm = result.getBlob(0);
					bm = process(bm);
					bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
				}
			} catch (Exception e) {
			} finally {
				if (result!=null) try {result.close();}catch (Exception ex){}
			}
		}
		return (bmp);
	}

	/**
	 * Returns the bytes unchanged; subclasses override this to transform each blob before
	 * decoding.
	 */
	protected byte[] process(byte[] buf) {
		return buf;
	}
}
