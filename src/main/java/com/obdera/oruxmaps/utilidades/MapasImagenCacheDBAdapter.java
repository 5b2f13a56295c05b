/*
 * Caches map tile images across two stores: a folder of pending tile files under the app's .cache
 * directory and an SQLite "tiles" table keyed by (s,x,y,z). The public insertTile only writes a
 * file named s_x_y_z and wakes a background thread, which reads each file into the writable
 * connection dbIns and then deletes it. getImagen looks for a pending file first and otherwise
 * queries the read-only connection db. open and close are reference-counted: the first open opens
 * both connections and starts the drainer, and the last close stops it and closes both
 * connections. The string constant DATABASE_TABLE_MAPS also serves as the shared lock for every
 * tile file write, read and delete.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MapasImagenCacheDBAdapter
{
	private static final String DATABASE_TABLE_MAPS = "tiles";
	/**
	 * The composite primary key rejects a second row with the same (s,x,y,z), so insertOrThrow
	 * throws on duplicates instead of replacing them.
	 */
	private static final String TABLE_TILES_DDL = "CREATE TABLE IF NOT EXISTS tiles (s int, x int, y int, z int, last int, image blob, PRIMARY KEY (s,x,y,z))";
	private static final String INDEX_DDL = "CREATE INDEX IF NOT EXISTS IND on tiles (s,x,y,z)";

	private static final String KEY_IDY = "y";
	private static final String KEY_IDX = "x";
	private static final String KEY_IDZ = "z";
	private static final String KEY_IDS = "s";
	private static final String KEY_LAST = "last";
	private static final String KEY_IMAGE = "image";
	private static final String[] consultaXYZS = new String[]{KEY_IMAGE};

	/**
	 * These pieces are joined into a where clause, for example s=1, x=2, y=3, z=4 gives "s=1 AND
	 * x=2 AND y=3 AND z=4".
	 */
	private static final String KEY_S = KEY_IDS+"=";
	private static final String KEY_X = " AND "+KEY_IDX+"=";
	private static final String KEY_Y = " AND "+KEY_IDY+"=";
	private static final String KEY_Z = " AND "+KEY_IDZ+"=";

	public static final String DATABASE_NAME = "OruxMapsCacheImages.db";

	/**
	 * The pending-tile folder, set lazily by insertTile and getImagen; it is left null while the
	 * folder is missing, so the next call checks again.
	 */
	private File cache;

	/**
	 * The number of open() calls not yet matched by close(); the connections and the drainer
	 * thread are set up only when it rises from zero.
	 */
	private int conexionesAbiertas;
	private SQLiteDatabase db;
	private SQLiteDatabase dbIns;
	private String path;
	private MyThread insertador;
	private static final boolean DEBUG = false;



	/**
	 * Returns the pending-tile folder, creating it when absent; returns null if mkdir fails, which
	 * includes the case of a missing parent because mkdir creates only the last level.
	 */
	private File checkDir() {
		File cache = new File(AppStatus.getInstance().sdcard+"/oruxmaps/.cache/");
		if (!cache.exists())
			if (!cache.mkdir())
				cache = null;
		return cache;
	}


	/**
	 * Stops any running drainer by setting its stop flag and interrupting it, then starts a fresh
	 * one; open calls this only when the count goes from zero to one.
	 */
	private void init() {		
		if (insertador !=null && insertador.isAlive()) {
			insertador.stop = true;
			insertador.interrupt();
		}
		insertador = new MyThread("insertadorDB");
		insertador.start();
	}

	// Moves the tiles written to the cache folder into the database
	private class MyThread extends Thread {
		/**
		 * Set by init and close just before interrupt(); run checks it after each moved file and
		 * around each wait.
		 */
		public boolean stop;

		public MyThread(String name) {
			super(name);				
		}

		@Override
		public synchronized void run() {
			while(true) {
				File cache = checkDir();				
				if (cache != null && dbIns != null) {

						FileInputStream fis = null;						
						File[] files = cache.listFiles();
						while (files != null && files.length>0) {
							boolean movido = false;
							for (File img: files) {
								try {
									// A name such as "3_10_20_5" gives s=3, x=10, y=20, z=5. Names
									// without exactly four parts are skipped. A non-numeric part
									// throws NumberFormatException, which is logged below, and
									// that file stays in the folder.
									String[] vals = img.getName().split("_");
									if (vals.length!=4) continue;
									int s = Integer.parseInt(vals[0]);
									int x = Integer.parseInt(vals[1]);
									int y = Integer.parseInt(vals[2]);
									int z = Integer.parseInt(vals[3]);
									long l = System.currentTimeMillis();
									byte[] b;
									// The file is read under the shared lock so the read does not
									// overlap insertTile writing the same file or getImagen
									// reading it; the buffer is sized from the file length at that
									// moment.
									synchronized (DATABASE_TABLE_MAPS) {
										b = new byte[(int)img.length()];
										fis = new FileInputStream(img);
										int offset = 0;
										while (offset < b.length ) {
											int numRead = fis.read(b, offset, b.length - offset);
											if (numRead < 0) break;
											offset += numRead;
										}
									}
									// Insert failures, such as a duplicate key, are ignored and
									// the file is still deleted below, so a tile that is already
									// stored is dropped rather than retried.
									try { insertTile(dbIns, s, x, y, z, l, b);} catch (Exception e) {}
									fis.close();
									synchronized (DATABASE_TABLE_MAPS) {
										if (img.delete()) movido = true;
									}
									if (stop) {
										files = null;
										break;
									}
								} catch (Exception e) {
									if (fis != null) try { fis.close(); } catch (Exception e2) {}
									String ms = e.getMessage();
									if (ms==null) ms="";
									Log.e("oruxmaps-->",ms);
								}
							}
							// The folder is listed again because tiles can arrive while a pass
							// runs. Draining ends when it is empty, stop is set or a pass removes
							// nothing.
							if (stop || !movido)
								files = null;
							else
								files = cache.listFiles();
						}
				}
				// wait() has no timeout, so only interrupt() wakes the thread.
				try {
					if (stop) break;
					wait();
				} catch (InterruptedException e) {
					if (stop) break;
				}
			}
		}
	}

	/**
	 * Inserts one row; because insertOrThrow throws on failure instead of returning -1, ok is
	 * false only when db is null.
	 */
	private boolean insertTile(SQLiteDatabase db, int s, int x, int y, int z, long ultimo, byte[] buf) throws Exception {
		long del = System.currentTimeMillis();
		boolean ok = false;
		if (db!=null) {
			ContentValues newTaskValues = new ContentValues();			
			newTaskValues.put(KEY_IDS, s);
			newTaskValues.put(KEY_IDX, x);
			newTaskValues.put(KEY_IDY, y);
			newTaskValues.put(KEY_IDZ, z);
			newTaskValues.put(KEY_LAST, ultimo);
			newTaskValues.put(KEY_IMAGE, buf);
			ok = (db.insertOrThrow(DATABASE_TABLE_MAPS, null, newTaskValues)>-1);				
		}
		return (ok);
	}


	public String getPath() {
		return path;
	}

	private MapasImagenCacheDBAdapter(String path){ 			
		this.path = path;
	}

	private static MapasImagenCacheDBAdapter Db_Adapter = null;

	/**
	 * The single shared instance is created lazily, with its read-only database under
	 * sdcard/oruxmaps/mapfiles/.
	 */
	public static MapasImagenCacheDBAdapter getMapasImagenCacheDBAdapter() {			
		if(Db_Adapter == null) {
			Db_Adapter = new MapasImagenCacheDBAdapter(AppStatus.getInstance().sdcard+"/oruxmaps/mapfiles/");
		}
		return Db_Adapter;
	}

	/**
	 * Only the close that brings the count to zero stops the drainer. The handles are copied to
	 * locals so that a later open() assigning new connections is unaffected. They are then closed
	 * on a separate thread that takes this adapter's lock, so that thread runs only after close()
	 * returns.
	 */
	synchronized public void close() {
		if (conexionesAbiertas>0) conexionesAbiertas--;
		if (conexionesAbiertas==0) {

			final SQLiteDatabase _db = db;
			final SQLiteDatabase _dbIns = dbIns;
			if (insertador !=null && insertador.isAlive()) {
				insertador.stop = true;
				insertador.interrupt();
			}
			new Thread(){
				public void run() {
					synchronized (MapasImagenCacheDBAdapter.this) {
						long inic = System.currentTimeMillis();
						try {_db.close();}catch (Exception ex){}
						try {_dbIns.close();}catch (Exception ex){}
					}
				}
			}.start();
		}
	}

	/**
	 * On the first open, db is opened read-only at path and dbIns read-write in the mapfiles
	 * folder; 0x4 is passed as given. If either open fails, the database file and its journal at
	 * path are deleted and recreated with the table and index, and dbIns is reopened. If that also
	 * fails, both handles are nulled and SQLiteException is thrown. Because the exception leaves
	 * before the increment, a failed open does not raise the count.
	 */
	synchronized public void  open() throws SQLiteException {
		if (conexionesAbiertas==0) {
			long inic = System.currentTimeMillis();
			try {
				db = SQLiteDatabase.openDatabase(path+DATABASE_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | 0x4 | SQLiteDatabase.OPEN_READONLY);
				dbIns = SQLiteDatabase.openDatabase(AppStatus.getInstance().sdcard+"/oruxmaps/mapfiles/"+DATABASE_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | 0x4);
			} catch (SQLiteException ex) {
				try {
					if (db != null) try { db.close(); } catch (Exception ex3) {}
					File fe = new File(path+DATABASE_NAME); 
					if (fe.exists()) {
						try {
							fe.delete(); 
							fe = new File(path+DATABASE_NAME+"-journal"); 
							if (fe.exists()) fe.delete();
						} catch (Exception ex2){}
					}
					db = SQLiteDatabase.openDatabase(path+DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | 0x4);					
					// The table is dropped before it is created, so the recreated file always gets
					// the schema from TABLE_TILES_DDL.
					db.execSQL("DROP TABLE IF EXISTS tiles");
					db.execSQL(TABLE_TILES_DDL);
					db.execSQL(INDEX_DDL);
					dbIns = SQLiteDatabase.openDatabase(AppStatus.getInstance().sdcard+"/oruxmaps/mapfiles/"+DATABASE_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | 0x4);					
				} catch (SQLiteException e) {
					db =null;
					dbIns = null;
					throw new SQLiteException();
				}
			}
			
			init();
		}
		conexionesAbiertas++;
	}

	/**
	 * Evicts the oldest tiles by last so that roughly sizeAllow/sizeOcupada of the rows remain.
	 * For example, cont=1000, sizeAllow=300 and sizeOcupada=1000 give elim=700. The cursor, sorted
	 * ascending by last, moves to row 700, and every row whose last is at most that row's value is
	 * deleted, which is at least 701 rows. vacuum then shrinks the file. A zero sizeOcupada or an
	 * elim outside the rows throws; the error is logged and 0 is returned.
	 */
	public int resetDB(long sizeOcupada, long sizeAllow) {
		int del = 0;		
		if (dbIns!=null) {
			Cursor result = null;
			try {
				result=dbIns.query(DATABASE_TABLE_MAPS,new String[] {KEY_IDS,KEY_IDX,KEY_IDY,KEY_IDZ,KEY_LAST}, null,null,null,null,KEY_LAST);
				int cont = result.getCount();

				int elim = (int) (cont - cont*sizeAllow/sizeOcupada);				

				result.moveToPosition(elim);					
				long lastEl = result.getLong(4);

				del = dbIns.delete(DATABASE_TABLE_MAPS, KEY_LAST+"<="+lastEl,null);

				result.close();
				dbIns.execSQL("vacuum");			
			} catch (Exception e) {
				if (result != null && !result.isClosed()) result.close();
				String m = e.getMessage();
				if (m==null)m="";
				Log.e("oruxmaps-->",m);
			}
		}

		return del;
	}

	/**
	 * Writes buf to a file named s_x_y_z under the shared lock, then interrupts the drainer to
	 * wake it. Unlike checkDir, this does not create the folder, so it returns false and writes
	 * nothing when the folder is missing. The stored last value comes from the drainer's clock
	 * when it moves the file.
	 */
	public boolean insertTile(int s, int x, int y, int z, long ultimo, byte[] buf) throws Exception {		
		long del = System.currentTimeMillis();
		boolean ok = false;

		if (cache==null) {
			cache = new File(AppStatus.getInstance().sdcard+"/oruxmaps/.cache/");
			if (!cache.exists()) cache = null;
		}
		if (cache!=null && cache.exists()) {
			File f = new File(cache, String.valueOf(s)+"_"+x+"_"+y+"_"+z);
			synchronized (DATABASE_TABLE_MAPS) {
				FileOutputStream fos = new FileOutputStream(f);
				try {
					fos.write(buf);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			insertador.interrupt();
			ok = true;			
		}
		
		if (DEBUG) {
			long del2 = System.currentTimeMillis();
			Log.e("oruxmaps",(del2-del)+"");
		}
		return(ok);
	}

	/**
	 * Deletes tiles with source s and zoom z whose x and y lie strictly within radio of the
	 * centre; for example, x=100 and radio=3 matches x from 98 to 102. Errors are swallowed and
	 * give 0.
	 */
	public int deleteTiles(int s, int x, int y, int z, int radio) {		
		int res = 0;
		try {
			if (dbIns!=null) {
				res = dbIns.delete(DATABASE_TABLE_MAPS, KEY_S+s+" AND x<"+(x+radio)+" AND x>"+(x-radio)+" AND y<"+(y+radio)+" AND y>"+(y-radio)+KEY_Z+z, null);
			}
		} catch (Exception e) {}
		return res;
	}

	/**
	 * Pending files are checked first because they hold tiles not yet moved into the database; if
	 * there is no file, or it cannot be read or decoded, the read-only database is queried. The
	 * result is null when neither store has the tile.
	 */
	public Bitmap getImagen(int s, int x, int y, int z) {	
		long del = System.currentTimeMillis();
		byte[] bm = null;
		Bitmap bmp = null;
		if (cache==null) {
			cache = new File(AppStatus.getInstance().sdcard+"/oruxmaps/.cache/");
			if (!cache.exists()) cache = null;
		}
		if (cache!=null && cache.exists()) {			
			synchronized (DATABASE_TABLE_MAPS) {
				File f = new File(cache, String.valueOf(s)+"_"+x+"_"+y+"_"+z);
				if (f.exists()) {				

					try {
						InputStream is = new FileInputStream(f);          
						try {
							bm = new byte[(int)f.length()];
							int offset = 0;
							while (offset < bm.length ) {
								int numRead = is.read(bm, offset, bm.length-offset);
								if (numRead < 0) break;
								offset += numRead;
							}
						} finally {
							is.close();
						}
					} catch (Exception ex) {
						bm = null;
					}
				}
			}
			if (bm!=null) {
				try {
					bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
					if (DEBUG) {
						long del2 = System.currentTimeMillis();
						Log.e("oruxmaps","encontrado ->"+(del2-del)+" "+bm.length);
					}
					return (bmp);
				} catch (Exception e) {
					bm = null;
				}				
			}
		}



		if (db != null) {
			StringBuilder sb = new StringBuilder(64);
			String con = sb.append(KEY_S).append(s).append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z).toString();
			Cursor result = null;
			try {
				result = db.query(DATABASE_TABLE_MAPS, consultaXYZS, con , null, null, null, null);
				int cont = result.getCount();
				if (cont > 0) {
					result.moveToNext();
					bm = result.getBlob(0);					
					bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
				}
				result.close();
			} catch (Exception e) {
			}
		}
		if (DEBUG) {
			long del2 = System.currentTimeMillis();
			Log.e("oruxmaps","recuperado->"+(del2-del));
		}
		return (bmp);
	}

	/**
	 * Queries only the read-only database, so a tile still waiting in the folder is not found
	 * here.
	 */
	public byte[] getImagenByte(int s, int x, int y, int z) {	
		byte[] bm = null;

		if (db != null) {
			StringBuilder sb = new StringBuilder(64);
			String con = sb.append(KEY_S).append(s).append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z).toString();
			Cursor result = null;
			try {
				result = db.query(DATABASE_TABLE_MAPS, consultaXYZS, con , null, null, null, null);
				int cont = result.getCount();
				if (cont > 0) {
					result.moveToNext();
					bm = result.getBlob(0);									
				}
				result.close();
			} catch (Exception e) {}
		}
		return (bm);
	}

	/**
	 * Removes every stored row whose source number equals cache.
	 */
	public int deleteCache(int cache) {
		int res = 0;
		try {
			if (dbIns!=null) {
				res = dbIns.delete(DATABASE_TABLE_MAPS, KEY_S+cache, null);
			}
		} catch (Exception e) {}
		return res;
	}
}
