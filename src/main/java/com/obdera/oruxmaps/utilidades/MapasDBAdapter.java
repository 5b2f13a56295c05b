/*
 * Keeps a SQLite database of stored map descriptions with their layers, WMS server definitions and
 * a list of inactive directories. One shared adapter is handed out by getMapasDBAdapter, and
 * open() must be called before any query method, with close() after; a counter lets nested users
 * share one connection. Each maps row owns the layers rows whose layermap holds its id. insertMap
 * writes a map and its layers in one transaction, and getMapa rebuilds them in the same order.
 * Inactive directory names are also cached in a static set that is loaded lazily from its table.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * All methods other than open and close use the shared db field directly, so each caller must hold
 * an open() that it has not yet closed.
 */
public class MapasDBAdapter {
	/**
	 * The primary key column in all four tables; it is always column 0 in the projections below.
	 */
	public static final String KEY_ID = "_id";

	public static final String KEY_MAPNAME = "mapname";
	/**
	 * The COL_ values are positions in the column arrays that getMapa passes to query, which list
	 * the columns in this same order. Reorder that projection and these indices must change with
	 * it.
	 */
	public static final int COL_MAPNAME = 1;

	/**
	 * The string is the stored column name. Changing it alters the schema of existing databases,
	 * which only onUpgrade rebuilds, after DATABASE_VERSION is raised.
	 */
	public static final String KEY_MAPVERSION = "mapverion";
	public static final int COL_MAPVERSION = 2;

	public static final String KEY_MAPLAYERS = "maplayers";
	public static final int COL_MAPLAYERS = 3;
	public static final String KEY_MAPLAYERSFIRST = "maplayersfirst";
	public static final int COL_MAPLAYERSFIRST = 4;

	public static final String KEY_MAPDIR = "mapdir";
	public static final int COL_MAPDIR = 5;

	public static final String KEY_MAPDATUMORI = "mapdatumori";
	public static final int COL_MAPDATUMORI = 6;

	public static final String KEY_MAPPROJ = "mapproj";
	public static final int COL_MAPPROJ = 7;

	public static final String KEY_MAPPROJPARAM = "maprojparam";
	public static final int COL_MAPPROJPARAM = 8;

	public static final String KEY_MAPEXTIMG = "extimg";
	public static final int COL_MAPEXTIMG = 9;

	public static final String KEY_MAPTIPO = "topomapa";
	public static final int COL_MAPTIPO = 10;

	// Campos para las tablas de las capas de los mapas
	public static final String KEY_LAYERMAP = "layermap"; // id del mapa al que
															// pertenece
	public static final int COL_LAYERMAP = 1;
	/**
	 * Layer indices start at 2 because getMapa's layer projection puts KEY_ID at 0 and layermap at
	 * 1.
	 */
	public static final String KEY_LAYERTLLAT = "layertllat";
	public static final int COL_LAYERTLLAT = 2;
	public static final String KEY_LAYERTLLON = "layertllon";
	public static final int COL_LAYERTLLON = 3;
	public static final String KEY_LAYERBRLAT = "layerbrlat";
	public static final int COL_LAYERBRLAT = 4;
	public static final String KEY_LAYERBRLON = "layerbrlon";
	public static final int COL_LAYERBRLON = 5;
	public static final String KEY_LAYERTRLAT = "layertrlat";
	public static final int COL_LAYERTRLAT = 6;
	public static final String KEY_LAYERTRLON = "layertrlon";
	public static final int COL_LAYERTRLON = 7;
	public static final String KEY_LAYERBLLAT = "layerbllat";
	public static final int COL_LAYERBLLAT = 8;
	public static final String KEY_LAYERBLLON = "layerbllon";
	public static final int COL_LAYERBLLON = 9;
	public static final String KEY_LAYERWIDTH = "layerwidth";
	public static final int COL_LAYERWIDTH = 10;
	public static final String KEY_LAYERHEIGHT = "layerheight";
	public static final int COL_LAYERHEIGHT = 11;
	public static final String KEY_LAYERIMGWIDTH = "layerimgwidth";
	public static final int COL_LAYERIMGWIDTH = 12;
	public static final String KEY_LAYERIMGHEIGHT = "layerimgheight";
	public static final int COL_LAYERIMGHEIGHT = 13;
	public static final String KEY_LAYERXMAX = "layerxmax";
	public static final int COL_LAYERXMAX = 14;
	public static final String KEY_LAYERYMAX = "layerymax";
	public static final int COL_LAYERYMAX = 15;
	public static final String KEY_LAYERFILENAME = "layerfilename";
	public static final int COL_LAYERFILENAME = 16;
	public static final String KEY_LAYERFILEDIR = "layerfiledir";
	public static final int COL_LAYERFILEDIR = 17;
	public static final String KEY_LAYERLEVEL = "layerlevel";
	public static final int COL_LAYERLEVEL = 18;
	public static final String KEY_LAYERNAME = "layername";
	public static final int COL_LAYERNAME = 19;

	
	/**
	 * insertMap stores limites[1] as max latitude, limites[0] as min latitude, limites[3] as max
	 * longitude and limites[2] as min longitude, and getMapa reads them back into the same slots.
	 */
	public static final String KEY_LAYERMAXLAT = "layermaxlat";
	public static final int COL_LAYERMAXLAT = 20;
	
	public static final String KEY_LAYERMAXLON = "layermaxlon";
	public static final int COL_LAYERMAXLON = 21;
	
	public static final String KEY_LAYERMINLAT = "layerminlat";
	public static final int COL_LAYERMINLAT = 22;
	
	public static final String KEY_LAYERMINLON = "layerminlon";
	public static final int COL_LAYERMINLON = 23;
	
	
	// Campos tablas de WMS
	public static final String KEY_WMSDESCR = "descr";
	/**
	 * WMS indices follow the projection order used in getWms (name 1, descr 2, url 3 ... maxtiles
	 * 13), not the order of these declarations.
	 */
	public static final int COL_WMSDESCR = 2;
	public static final String KEY_WMSFORMAT = "format";
	public static final int COL_WMSFORMAT = 7;
	public static final String KEY_WMSLAYERS = "layers";
	public static final int COL_WMSLAYERS = 11;
	public static final String KEY_WMSMAXZ = "maxz";
	public static final int COL_WMSMAXZ = 4;
	public static final String KEY_WMSMINZ = "minz";
	public static final int COL_WMSMINZ = 5;
	public static final String KEY_WMSNAME = "name";
	public static final int COL_WMSNAME = 1;
	public static final String KEY_WMSSRS = "srs";
	public static final int COL_WMSSRS = 8;
	public static final String KEY_WMSURL = "url";
	public static final int COL_WMSURL = 3;
	public static final String KEY_WMSADDONS = "addons";
	public static final int COL_WMSADDONS = 6;
	public static final String KEY_WMSCACHE = "cache";
	public static final int COL_WMSCACHE = 9;
	public static final String KEY_WMSDOWN = "down";
	public static final int COL_WMSDOWN = 10;
	public static final String KEY_WMSVERSION = "version";
	public static final int COL_WMSVERSION = 12;
	private static final String KEY_WMSMAXTILESDAY = "maxtiles";
	private static final int COL_WMSMAXTILESDAY = 13;

	/**
	 * Offset added to a WMS row id to build its uid in getWms and subtracted again in removeWms;
	 * row 3 becomes uid 18003.
	 */
	public static final int WMS_ID = 18000;

	
	private static final String DATABASE_NAME = "oruxmapsmaps.db";
	private static final String DATABASE_TABLE_MAPS = "maps";
	private static final String DATABASE_TABLE_LAYERS = "layers";	// capas de cada mapa
	private static final String DATABASE_TABLE_WMS = "wms";			// tabla de servidores a usar
	private static final String DATABASE_TABLE_INAC = "inactivos";	// directorios inactivos

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops every table
	 * and its data.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * maplayers holds 1 or 0 from insertMap's tieneCapas flag, and maplayersfirst holds the
	 * starting layer number.
	 */
	private static final String DATABASE_CREATEMAPS =
	// Tabla de mapas
		"create table " + DATABASE_TABLE_MAPS
			+ " (" 
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_MAPNAME + " text, "
			+ KEY_MAPVERSION + " text, " 
			+ KEY_MAPLAYERS + " integer, " 
			+ KEY_MAPLAYERSFIRST + " integer, " 
			+ KEY_MAPDIR + " text, "
			+ KEY_MAPDATUMORI + " text, " 
			+ KEY_MAPPROJ + " text, " 
			+ KEY_MAPPROJPARAM + " text, " 
			+ KEY_MAPEXTIMG + " text, " 
			+ KEY_MAPTIPO + " text" 
			+ " );";
	// Fin tabla de mapas
	private static final String DATABASE_CREATELAYERS =
	// tabla de capas
		"create table " + DATABASE_TABLE_LAYERS
			+ " (" 
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_LAYERMAP + " integer, " 
			+ KEY_LAYERTLLAT + " real, "
			+ KEY_LAYERTLLON + " real, " 
			+ KEY_LAYERBRLAT + " real, " 
			+ KEY_LAYERBRLON + " real, " 
			+ KEY_LAYERTRLAT + " real, "
			+ KEY_LAYERTRLON + " real, " 
			+ KEY_LAYERBLLAT + " real, " 
			+ KEY_LAYERBLLON + " real, " 
			+ KEY_LAYERWIDTH + " integer, " 
			+ KEY_LAYERHEIGHT + " integer, "
			+ KEY_LAYERIMGWIDTH + " integer, " 
			+ KEY_LAYERIMGHEIGHT + " integer, " 
			+ KEY_LAYERXMAX + " integer, "
			+ KEY_LAYERYMAX + " integer, " 
			+ KEY_LAYERFILENAME + " text, " 
			+ KEY_LAYERFILEDIR + " text, "
			+ KEY_LAYERLEVEL + " integer, " 
			+ KEY_LAYERNAME + " text, "
			+ KEY_LAYERMAXLAT + " real, "
			+ KEY_LAYERMAXLON + " real, "
			+ KEY_LAYERMINLAT + " real, "
			+ KEY_LAYERMINLON + " real"
			+ " );";

	// Fin Tabla de capas

	// Tabla de directorios inactivos
	private static final String DATABASE_CREATEINAC = 
		"create table " + DATABASE_TABLE_INAC 
			+ " (" 
			+ KEY_ID + " integer primary key autoincrement, " 
			+ KEY_MAPNAME + " text"
			+ " );";
	

	// Tabla wms
	private static final String DATABASE_CREATEWMS = "create table " + DATABASE_TABLE_WMS + " (" + KEY_ID
			+ " integer primary key autoincrement, " + KEY_WMSNAME + " text, " + KEY_WMSDESCR + " text, " + KEY_WMSURL + " text, "
			+ KEY_WMSMAXZ + " integer, " + KEY_WMSMINZ + " integer, " + KEY_WMSADDONS + " text, " + KEY_WMSFORMAT + " text, " + KEY_WMSSRS
			+ " text, " + KEY_WMSCACHE + " boolean, " + KEY_WMSDOWN + " boolean, " + KEY_WMSLAYERS + " text, " + KEY_WMSVERSION + " text, "
			+ KEY_WMSMAXTILESDAY + " text" + " );";


	private static MapasDBAdapter instance;
	private OruxMapsDBOpenHelper dbHelper;
	/**
	 * Null until the first open(). After the final close() it still points to the closed database,
	 * and the next open() replaces it.
	 */
	private SQLiteDatabase db;

	/**
	 * Number of open() calls not yet matched by a close(); the database is actually closed only
	 * when this returns to zero.
	 */
	private int conexionesAbiertas;

	/**
	 * Static cache of the inactive directory table. It stays null until getDirInactivos first
	 * fills it, and after that it is kept in step only by anyadeDirInactivo and
	 * eliminaDirInactivo.
	 */
	private static HashSet<String> dirInactivos; 

	/**
	 * Only creates the helper; the database file is created or opened later, in open().
	 */
	private MapasDBAdapter(Context _context) {
		dbHelper = new OruxMapsDBOpenHelper(_context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static MapasDBAdapter getMapasDBAdapter() {
		if (instance == null) {
			// Built with the context returned by AppStatus.getInstance(), and never replaced once
			// created.
			instance = new MapasDBAdapter(AppStatus.getInstance());
		}
		return instance;
	}

	/**
	 * With open, open, close the count drops to 1 and db stays open; the next close brings it to 0
	 * and closes db. A close at count 0 leaves the count at 0 and calls db.close again.
	 */
	public synchronized void close() {
		if (conexionesAbiertas>0)
			conexionesAbiertas--;
		if (db != null && conexionesAbiertas == 0)
			db.close();
	}

	/**
	 * Only the first open of a cycle fetches the database, which may run onCreate or onUpgrade. If
	 * that throws, the counter is not incremented, so a failed open needs no close.
	 */
	public synchronized void open() throws SQLiteException {
		if (conexionesAbiertas == 0)
			db = dbHelper.getWritableDatabase();
		conexionesAbiertas++;
	}
	
	/**
	 * Reads the table only on the first call, which needs an open database; later calls return the
	 * cached set. Column 1 of the cursor is mapname.
	 */
	public HashSet<String> getDirInactivos() {
		if (dirInactivos==null) {
			dirInactivos=new HashSet<String>();
			Cursor c = db.query(DATABASE_TABLE_INAC, new String[] { KEY_ID,
					KEY_MAPNAME }, null, null, null, null, null);
			int cont=c.getCount();
			for (int i=0;i<cont;i++) {
				c.moveToNext();
				dirInactivos.add(c.getString(1));
			}
			c.close();
		}
		return dirInactivos;
	}
	
	/**
	 * Adds the directory to both the cache and the table, then deletes every stored map whose
	 * directory starts with the given string. Adding the same name twice leaves one entry in the
	 * set but two rows in the table.
	 */
	public void anyadeDirInactivo(String nuevos) {
		getDirInactivos().add(nuevos);
		ContentValues newTaskValues = new ContentValues();
		newTaskValues.clear();
		newTaskValues.put(KEY_MAPNAME, nuevos);
		db.insert(DATABASE_TABLE_INAC, null, newTaskValues);
		
		// ahora elimina los mapas que estén dentro de ese directorio
		Cursor c = db.query(DATABASE_TABLE_MAPS,new String[] {KEY_ID,KEY_MAPDIR},null,null,null,null,null);
		int cont=0;
		String dir;
		if (c !=null)
			cont=c.getCount();
		for (int i=0;i<cont;i++) {
			c.moveToNext();
			dir=c.getString(1);
			// A plain prefix match: adding "/sd/maps" also removes maps in "/sd/maps2/x". Maps
			// with a null directory are kept.
			if (dir!=null && dir.startsWith(nuevos)) 
				removeMap(c.getLong(0));
		}
		if (c!=null)
			c.close();
			
	}
	
	/**
	 * Works on the static set directly rather than through getDirInactivos. The delete removes
	 * every table row with exactly this name, including duplicates.
	 */
	public void eliminaDirInactivo(String nuevos) {
		dirInactivos.remove(nuevos); 
		db.delete(DATABASE_TABLE_INAC, KEY_MAPNAME + "=?", new String[] { nuevos });
	}
	
	/**
	 * Returns the row id of the new map. Layer rows carry that id in layermap. The file name, file
	 * directory and layer name columns are not written here, so they stay NULL.
	 */
	public long insertMap(MapaRaiz _mapa) {
		ContentValues newTaskValues = new ContentValues();
		newTaskValues.put(KEY_MAPNAME, _mapa.mapName);
		newTaskValues.put(KEY_MAPVERSION, _mapa.calVersion);
		// Stored as 1 or 0, and getMapa treats any nonzero value as true.
		if (_mapa.tieneCapas) {
			newTaskValues.put(KEY_MAPLAYERS, 1);
		} else {
			newTaskValues.put(KEY_MAPLAYERS, 0);
		}
		newTaskValues.put(KEY_MAPLAYERSFIRST, _mapa.capaInicio);
		newTaskValues.put(KEY_MAPDIR, _mapa.dirMap);
		newTaskValues.put(KEY_MAPDATUMORI, _mapa.datum);
		newTaskValues.put(KEY_MAPPROJ, _mapa.projection);
		newTaskValues.put(KEY_MAPPROJPARAM, _mapa.projectionData);
		newTaskValues.put(KEY_MAPEXTIMG, _mapa.extensionFicheroImagen);
		newTaskValues.put(KEY_MAPTIPO, _mapa.tipoMapa);
		// If anything throws before setTransactionSuccessful, endTransaction in the finally block
		// rolls back the map row and any layer rows already inserted.
		db.beginTransaction();
		try {
			long map=db.insert(DATABASE_TABLE_MAPS, null, newTaskValues);
			for (int i = 0; i < _mapa.capasMapa.length; i++) {
				newTaskValues.clear();
				newTaskValues.put(KEY_LAYERMAP, map);
				// puntos[0..3] are written to the TL, BR, TR and BL columns in that order, and
				// getMapa reads them back with the same mapping.
				newTaskValues.put(KEY_LAYERTLLAT, _mapa.capasMapa[i].puntos[0].lat);
				newTaskValues.put(KEY_LAYERTLLON, _mapa.capasMapa[i].puntos[0].lon);
				newTaskValues.put(KEY_LAYERBRLAT, _mapa.capasMapa[i].puntos[1].lat);
				newTaskValues.put(KEY_LAYERBRLON, _mapa.capasMapa[i].puntos[1].lon);
				newTaskValues.put(KEY_LAYERTRLAT, _mapa.capasMapa[i].puntos[2].lat);
				newTaskValues.put(KEY_LAYERTRLON, _mapa.capasMapa[i].puntos[2].lon);
				newTaskValues.put(KEY_LAYERBLLAT, _mapa.capasMapa[i].puntos[3].lat);
				newTaskValues.put(KEY_LAYERBLLON, _mapa.capasMapa[i].puntos[3].lon);
				newTaskValues.put(KEY_LAYERWIDTH, _mapa.capasMapa[i].anchoPuntosCalibracion);
				newTaskValues.put(KEY_LAYERHEIGHT, _mapa.capasMapa[i].altoPuntosCalibracion);
				newTaskValues.put(KEY_LAYERIMGWIDTH, _mapa.capasMapa[i].anchoImagen);
				newTaskValues.put(KEY_LAYERIMGHEIGHT, _mapa.capasMapa[i].altoImagen);
				newTaskValues.put(KEY_LAYERXMAX, _mapa.capasMapa[i].numeroImagenesX);
				newTaskValues.put(KEY_LAYERYMAX, _mapa.capasMapa[i].numeroImagenesY);
				newTaskValues.put(KEY_LAYERLEVEL, _mapa.capasMapa[i].nivelCapa);
				
				newTaskValues.put(KEY_LAYERMAXLAT, _mapa.capasMapa[i].limites[1]);
				newTaskValues.put(KEY_LAYERMINLAT, _mapa.capasMapa[i].limites[0]);
				
				newTaskValues.put(KEY_LAYERMAXLON, _mapa.capasMapa[i].limites[3]);
				newTaskValues.put(KEY_LAYERMINLON, _mapa.capasMapa[i].limites[2]);

				db.insert(DATABASE_TABLE_LAYERS, null, newTaskValues);
			}
			// Must come before the return so that endTransaction in the finally block commits
			// instead of rolling back.
			db.setTransactionSuccessful();
			return map;
		}
		finally {
			db.endTransaction();
		}
		
	}

	/**
	 * Deletes the map's layers first, then the map row, outside any transaction. Returns true only
	 * if a map row was removed, so an unknown id gives false even if orphan layers were deleted.
	 */
	public boolean removeMap(long _rowIndex) {
		db.delete(DATABASE_TABLE_LAYERS, KEY_LAYERMAP+"=" + _rowIndex, null);
		return db.delete(DATABASE_TABLE_MAPS, KEY_ID+"=" + _rowIndex, null) > 0;
	}
	
	/**
	 * The result reflects only the layers delete: it is true when at least one layer row existed.
	 * Inactive directories and WMS rows are left untouched.
	 */
	public boolean removeAllMap() {
		db.delete(DATABASE_TABLE_MAPS, null, null);
		return db.delete(DATABASE_TABLE_LAYERS, null, null) > 0;
	}
	
	/**
	 * Runs one getMapa per map id and appends results to dest, returning that same list. Maps with
	 * no layers, or that getMapa cannot find, are skipped.
	 */
	public ArrayList<MapaRaiz> getAllMapas(ArrayList<MapaRaiz> dest) {
		Cursor c = db.query(DATABASE_TABLE_MAPS, new String[] { KEY_ID }, null, null, null, null, null);
		int cont=c.getCount();
		for (int i=0;i<cont;i++){
			c.moveToNext();
			MapaRaiz mr = getMapa(c.getLong(0));
			if (mr!=null && mr.capasMapa!=null && mr.capasMapa.length>0)
				dest.add(mr);
		}
		c.close();
		return dest;
	}
	
	/**
	 * Returns null when no map row has this id. Layers come back in the order the query yields
	 * them, because no ordering is given. The code relies on new Mapa() already allocating puntos
	 * and limites arrays with at least four slots.
	 */
	public MapaRaiz getMapa(long _id) { 
		MapaRaiz mapa = new MapaRaiz();
		Cursor result = db.query(true, DATABASE_TABLE_MAPS, new String[] { KEY_ID, KEY_MAPNAME, KEY_MAPVERSION, KEY_MAPLAYERS,
				KEY_MAPLAYERSFIRST, KEY_MAPDIR, KEY_MAPDATUMORI, KEY_MAPPROJ, KEY_MAPPROJPARAM, KEY_MAPEXTIMG, KEY_MAPTIPO }, KEY_ID + "=" + _id, null,
				null, null, null, null);
		if (result.getCount() > 0) {
			result.moveToNext();
			mapa.calVersion = result.getString(COL_MAPVERSION);
			mapa.id = _id;
			mapa.datum = result.getString(COL_MAPDATUMORI);
			mapa.dirMap = result.getString(COL_MAPDIR);
			mapa.mapName = result.getString(COL_MAPNAME);
			mapa.projection = result.getString(COL_MAPPROJ);
			mapa.projectionData = result.getString(COL_MAPPROJPARAM);
			mapa.tieneCapas = result.getInt(COL_MAPLAYERS) != 0;
			mapa.capaInicio = result.getInt(COL_MAPLAYERSFIRST);
			mapa.extensionFicheroImagen = result.getString(COL_MAPEXTIMG);
			mapa.tipoMapa = result.getString(COL_MAPTIPO);

			// result.getLong(0) is the map's own id, so this selects the layer rows that insertMap
			// linked to it.
			Cursor result2 = db.query(true, DATABASE_TABLE_LAYERS, new String[] { KEY_ID, KEY_LAYERMAP, KEY_LAYERTLLAT, KEY_LAYERTLLON,
					KEY_LAYERBRLAT, KEY_LAYERBRLON, KEY_LAYERTRLAT, KEY_LAYERTRLON, KEY_LAYERBLLAT, KEY_LAYERBLLON, KEY_LAYERWIDTH,
					KEY_LAYERHEIGHT, KEY_LAYERIMGWIDTH, KEY_LAYERIMGHEIGHT, KEY_LAYERXMAX, KEY_LAYERYMAX, KEY_LAYERFILENAME, KEY_LAYERFILEDIR,
					KEY_LAYERLEVEL, KEY_LAYERNAME,KEY_LAYERMAXLAT,KEY_LAYERMAXLON,KEY_LAYERMINLAT,KEY_LAYERMINLON }, KEY_LAYERMAP + "=" + result.getLong(0), null, null, null, null, null);
			int cont=result2.getCount();
			mapa.capasMapa=new Mapa[cont];
			for (int i=0;i<cont;i++) {
				result2.moveToNext();
				mapa.capasMapa[i]=new Mapa();
				mapa.capasMapa[i].altoImagen = result2.getInt(COL_LAYERIMGHEIGHT);
				mapa.capasMapa[i].altoPuntosCalibracion = result2.getInt(COL_LAYERHEIGHT);
				mapa.capasMapa[i].anchoImagen = result2.getInt(COL_LAYERIMGWIDTH);
				mapa.capasMapa[i].anchoPuntosCalibracion = result2.getInt(COL_LAYERWIDTH);
				mapa.capasMapa[i].nivelCapa = result2.getInt(COL_LAYERLEVEL);
				mapa.capasMapa[i].numeroImagenesX = result2.getInt(COL_LAYERXMAX);
				mapa.capasMapa[i].numeroImagenesY = result2.getInt(COL_LAYERYMAX);
				mapa.capasMapa[i].puntos[0]=new PuntoMapa();
				mapa.capasMapa[i].puntos[1]=new PuntoMapa();
				mapa.capasMapa[i].puntos[2]=new PuntoMapa();
				mapa.capasMapa[i].puntos[3]=new PuntoMapa();
				mapa.capasMapa[i].puntos[0].lat=result2.getDouble(COL_LAYERTLLAT);
				mapa.capasMapa[i].puntos[0].lon=result2.getDouble(COL_LAYERTLLON);
				mapa.capasMapa[i].puntos[1].lat=result2.getDouble(COL_LAYERBRLAT);
				mapa.capasMapa[i].puntos[1].lon=result2.getDouble(COL_LAYERBRLON);
				mapa.capasMapa[i].puntos[2].lat=result2.getDouble(COL_LAYERTRLAT);
				mapa.capasMapa[i].puntos[2].lon=result2.getDouble(COL_LAYERTRLON);
				mapa.capasMapa[i].puntos[3].lat=result2.getDouble(COL_LAYERBLLAT);
				mapa.capasMapa[i].puntos[3].lon=result2.getDouble(COL_LAYERBLLON);
				
				mapa.capasMapa[i].limites[1]=result2.getDouble(COL_LAYERMAXLAT);
				mapa.capasMapa[i].limites[3]=result2.getDouble(COL_LAYERMAXLON);
				mapa.capasMapa[i].limites[0]=result2.getDouble(COL_LAYERMINLAT);
				mapa.capasMapa[i].limites[2]=result2.getDouble(COL_LAYERMINLON);
				
				// Only calibration versions beginning with "3.9" or "4.1" mark layer limits as
				// true. For example, "4.1.2" sets trueLimits, while "4.0" leaves it at its
				// default.
				if (mapa.calVersion.startsWith("3.9")||mapa.calVersion.startsWith("4.1")) 
					mapa.capasMapa[i].trueLimits=true;
				
			}
			result2.close();
		} else
			mapa = null;
		result.close();

		return mapa;
	}
	
	/**
	 * Same pattern as getAllMapas: one getWms per row id, appended to dest. A row that getWms
	 * cannot read is skipped.
	 */
	public ArrayList<MapaUrlManager2.Wms> getAllWms(ArrayList<MapaUrlManager2.Wms> dest) {
		Cursor c = db.query(DATABASE_TABLE_WMS, new String[] { KEY_ID }, null, null, null, null, null);
		int cont=c.getCount();
		for (int i=0;i<cont;i++){
			c.moveToNext();
			MapaUrlManager2.Wms mr = getWms(c.getLong(0));
			if (mr!=null)
				dest.add(mr);
		}
		c.close();
		return dest;
	}
	
	/**
	 * Returns null when no row has this id. insertWms stores cache and down as booleans, which
	 * come back as 1 or 0, so only 1 reads as true.
	 */
	public MapaUrlManager2.Wms getWms(long id) {
		MapaUrlManager2.Wms res= null;
		Cursor result = db.query(true, DATABASE_TABLE_WMS, new String[] { KEY_ID, KEY_WMSNAME, KEY_WMSDESCR, KEY_WMSURL,
				KEY_WMSMAXZ, KEY_WMSMINZ, KEY_WMSADDONS, KEY_WMSFORMAT, KEY_WMSSRS, KEY_WMSCACHE, KEY_WMSDOWN, KEY_WMSLAYERS, KEY_WMSVERSION, KEY_WMSMAXTILESDAY }, KEY_ID + "=" + id, null,
				null, null, null, null);
		if (result.getCount() > 0) {
			result.moveToNext();
			res = new MapaUrlManager2.Wms();
			res.descr = result.getString(COL_WMSDESCR);
			res.format = result.getString(COL_WMSFORMAT);
			res.layers = result.getString(COL_WMSLAYERS);
			res.maxz = result.getInt(COL_WMSMAXZ);
			res.minz = result.getInt(COL_WMSMINZ);
			res.name = result.getString(COL_WMSNAME);
			res.down = result.getInt(COL_WMSDOWN)==1;
			res.cache = result.getInt(COL_WMSCACHE)==1;
			res.srs = result.getString(COL_WMSSRS);
			res.style = result.getString(COL_WMSADDONS);
			res.maxTilesDay = result.getInt(COL_WMSMAXTILESDAY);
			// A missing addons value becomes an empty string, so callers never see a null style.
			if (res.style == null) res.style = "";
			// Row 5 gives uid 18005; removeWms expects this uid, not the raw row id.
			res.uid = result.getInt(0)+WMS_ID;
			res.url = result.getString(COL_WMSURL);
			res.version = result.getString(COL_WMSVERSION);
		}
		result.close();
		return res;
	}
	
	/**
	 * Returns the raw row id, not the uid, or -1 when the insert throws; the exception is only
	 * logged.
	 */
	public long insertWms(MapaUrlManager2.Wms _mapa) {
		long map=-1;
		ContentValues newTaskValues = new ContentValues();
		newTaskValues.put(KEY_WMSNAME, _mapa.name);
		newTaskValues.put(KEY_WMSDESCR, _mapa.descr);
		newTaskValues.put(KEY_WMSURL, _mapa.url);
		newTaskValues.put(KEY_WMSMAXZ, _mapa.maxz);
		newTaskValues.put(KEY_WMSMINZ, _mapa.minz);
		newTaskValues.put(KEY_WMSADDONS, _mapa.style);
		newTaskValues.put(KEY_WMSFORMAT, _mapa.format);
		newTaskValues.put(KEY_WMSSRS, _mapa.srs);
		newTaskValues.put(KEY_WMSCACHE, _mapa.cache);
		newTaskValues.put(KEY_WMSDOWN, _mapa.down);
		newTaskValues.put(KEY_WMSLAYERS, _mapa.layers);
		newTaskValues.put(KEY_WMSVERSION, _mapa.version);
		newTaskValues.put(KEY_WMSMAXTILESDAY, _mapa.maxTilesDay);
		try {
			map=db.insert(DATABASE_TABLE_WMS, null, newTaskValues);
		}
		catch (Exception e) {Log.e("oruxmaps-->", "insertando wms");}
		return map;
	}
	
	/**
	 * Takes a uid (row id + WMS_ID). The uid goes unchanged to the image cache adapter, and the
	 * row removed is the uid minus the offset, so uid 18003 deletes row 3. Cache errors are
	 * ignored, so the WMS row is still deleted.
	 */
	public boolean removeWms(int _rowIndex) {
		MapasImagenCacheDBAdapter dbc=MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
		try {
			dbc.open();
			dbc.deleteCache(_rowIndex);
		}
		catch (Exception e) {}
		finally {
			if (dbc!=null) 
				dbc.close();
		}
		return db.delete(DATABASE_TABLE_WMS, KEY_ID + "=" + (_rowIndex-WMS_ID), null) > 0;
		
		
	}
	/**
	 * Supplies the schema to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade
	 * when the stored version is below DATABASE_VERSION.
	 */
	private static class OruxMapsDBOpenHelper extends SQLiteOpenHelper {
		public OruxMapsDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Creates the four tables on a fresh database file.
			_db.execSQL(DATABASE_CREATEMAPS);
			_db.execSQL(DATABASE_CREATELAYERS);
			_db.execSQL(DATABASE_CREATEINAC);
			_db.execSQL(DATABASE_CREATEWMS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			Log.w("TaskDBAdapter", "Upgrading from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MAPS);
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LAYERS);
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_INAC);
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WMS);
			onCreate(_db);
		}
	}

}
