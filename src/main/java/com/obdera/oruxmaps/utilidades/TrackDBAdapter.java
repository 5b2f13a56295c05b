/*
 * Stores GPS tracks, their segments and points, waypoints with their extensions, and heart-rate
 * samples in one SQLite database on external storage, and reads them back into Track and
 * PuntoInteresMapa objects. Callers use one shared instance. Every public method brackets its work
 * with open() and close(), which keep a count, so methods can call each other while the database
 * stays open until the outermost close(). Saves are incremental: segments and heart logs remember
 * how much has already been written, and later saves append only what is new.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.Track2;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.util.ArrayList;
import java.util.Date;

public class TrackDBAdapter {


    /**
     * Schema version compared at construction with the version stored in AppStatus; a mismatch
     * runs updateDB() once.
     */
    public static final int VERSION = 6;

	/** campos tabla tracks */

	public static final String KEY_ID = "_id";
	/**
	 * Each COL_ constant is a position in the column array passed to the matching query below, not
	 * a position in the table itself. If a projection array is reordered, the constants must
	 * change with it. Index 0 is always the _id column.
	 */
	public static final int COL_TRK=0;
	public static final String KEY_TRACKNAME = "trackname";
	public static final int COL_TRACKNAME=1;
	public static final String KEY_TRACKDESCR = "trackdescr";
	public static final int COL_TRACKDESCR=2;
	public static final String KEY_TRACKFECHAINI = "trackfechaini";
	public static final int COL_TRACKFECHAINI=3;	
	public static final String KEY_TRACKESTADO = "trackestado";
	public static final int COL_TRACKESTADO=4;
	public static final String KEY_TRACKTIPO = "tracktipo";
	public static final int COL_TRACKTIPO=5;
	public static final String KEY_TRACKDIR = "trackdir";
	public static final int COL_TRACKDIR=6;
	/** campos tabla segmentos */	

	public static final String KEY_SEGNAME = "segname";
	public static final int COL_SEGNAME=1;
	public static final String KEY_SEGDESCR = "segdescr";
	public static final int COL_SEGDESCR=2;
	public static final String KEY_SEGFECHAINI = "segfechaini";
	public static final int COL_SEGFECHAINI=3;
	public static final String KEY_SEGFECHAFIN = "segfechafin";
	public static final int COL_SEGFECHAFIN=4;
	public static final String KEY_SEGTIMEUP = "segtimeup";
	public static final int COL_SEGTIMEUP=5;
	public static final String KEY_SEGTIMEDOWN = "segtimedown";
	public static final int COL_SEGTIMEDOWN=6;
	public static final String KEY_SEGMAXALT = "segmaxalt";
	public static final int COL_SEGMAXALT=7;
	public static final String KEY_SEGMINALT = "segminalt";
	public static final int COL_SEGMINALT=8;
	public static final String KEY_SEGAVGSPEED = "segavgspeed";
	public static final int COL_SEGAVGSPEED=9;
	public static final String KEY_SEGUPALT = "segupalt";
	public static final int COL_SEGUPALT=10;
	public static final String KEY_SEGDOWNALT = "segdownalt";
	public static final int COL_SEGDOWNALT=11;
	public static final String KEY_SEGDIST = "segdist";
	public static final int COL_SEGDIST=12;
	public static final String KEY_SEGTIMEMOV = "segtimemov";
	public static final int COL_SEGTIMEMOV=13;
	public static final String KEY_SEGTRACK = "segtrack";
	public static final int COL_SEGTRACK=14;
	public static final String KEY_SEGMAXSPEED = "segmaxspeed";
	public static final int COL_SEGMAXSPEED=15;


	/** campos tabla trackpoints */
	public static final String KEY_TRKPTLON = "trkptlon";
	/**
	 * Latitude comes before longitude here (1, then 2) because the trackpoint query projects {_id,
	 * lat, lon, alt, time}, while the PuntoTrack constructor takes longitude first.
	 */
	public static final int COL_TRKPTLON=2;
	public static final String KEY_TRKPTLAT = "trkptlat";
	public static final int COL_TRKPTLAT=1;
	public static final String KEY_TRKPTALT = "trkptalt";
	public static final int COL_TRKPTALT=3;
	public static final String KEY_TRKPTTIME = "trkpttime";
	public static final int COL_TRKPTTIME=4;
	public static final String KEY_TRKPTTRACK = "trkpttrack";
	public static final int COL_TRKPTTRACK=5;
	public static final String KEY_TRKPTSEG = "trkptseg";
	public static final int COL_TRKPTSEG=6;

	/** campos tabla tracks_wpts */
	public static final String KEY_TRK = "trk";
	public static final String KEY_WPT = "wpt";	

	/** campos tabla pois */
	public static final String KEY_POINAME = "poiname";
	public static final int COL_POINAME=1;
	public static final String KEY_POIDESCR = "poidescr";
	public static final int COL_POIDESCR=2;
	public static final String KEY_POILAT = "poilat";
	public static final int COL_POILAT=3;
	public static final String KEY_POILON = "poilon";
	public static final int COL_POILON=4;
	public static final String KEY_POIALT = "poialt";
	public static final int COL_POIALT=5;
	public static final String KEY_POITIME = "poitime";
	public static final int COL_POITIME=6;
	public static final String KEY_POITIPO = "poitipo";
	public static final int COL_POITIPO=7;
	public static final String KEY_POIURI = "poiuri";
	public static final int COL_POIURI=8;
	public static final String KEY_POITRACK = "poitrack";
	public static final int COL_POITRACK=9;
	public static final String KEY_POICACHE = "poicache";
	public static final int COL_POICACHE=10;
	public static final String KEY_POIFOUNDDATE = "poifounddate";
	public static final int COL_POIFOUNDDATE=11;
	public static final String KEY_POINOTES = "poinotes";
	public static final int COL_POINOTES=12;
	public static final String KEY_POIURL = "poiurl";
	public static final int COL_POIURL=13;
	public static final String KEY_POIURLNAME = "poiurlname";
	public static final int COL_POIURLNAME=14;

	/** campos tabla ext */
	public static final String KEY_EXTPOI = "extpoi";
	public static final int COL_EXTPOI=1;
	public static final String KEY_EXTTIPO = "exttipo";
	public static final int COL_EXTTIPO=2;
	public static final String KEY_EXTSUBTIPO = "extsubtipo";
	public static final int COL_EXTSUBTIPO=3;
	public static final String KEY_EXTDATA = "extdata";
	public static final int COL_EXTDATA=4;
	public static final String KEY_EXTTRACK = "exttrack";
	public static final int COL_EXTTRACK=5;

	/** campos tabla heart */
	public static final String KEY_HEARTTRACK = "hrtrack";
	public static final int COL_HEARTTRACK=2;
	public static final String KEY_HEARTBPM = "hrbpm";
	public static final int COL_HEARTBPM=3;
	public static final String KEY_HEARTPOS = "hrposi";
	public static final int COL_HEARTPOS=4;
	public static final String KEY_HEARTRES = "hrresp";
	public static final int COL_HEARTRES=5;
	public static final String KEY_HEARTTEM = "hrtemp";
	public static final int COL_HEARTTEM=6;
	public static final String KEY_HEARTTIME = "hrdate";
	public static final int COL_HEARTTIME=7;


	/** Nombre de la base de datos y tablas */
	protected static final String DATABASE_NAME = "oruxmapstracks.db";
	private static final String DATABASE_TABLE_TRACKS = "tracks";
	private static final String DATABASE_TABLE_SEGMENTS = "segments"; 
	private static final String DATABASE_TABLE_TRACKPOINTS = "trackpoints";
	private static final String DATABASE_TABLE_TRACKWPT = "tracks_wpts";
	private static final String DATABASE_TABLE_POIS="pois";
	private static final String DATABASE_TABLE_EXT="ext";
	private static final String DATABASE_TABLE_HEART="heart";

	/**
	 * Shared instance, created lazily by getTrackDBAdapter().
	 */
	private static TrackDBAdapter yo;

	/**
	 * Returns the shared adapter, creating it on first use; creation may run the schema upgrade in
	 * the constructor.
	 */
	public static TrackDBAdapter getTrackDBAdapter() {
		if (yo == null) {
			yo = new TrackDBAdapter();
		}
		return yo;
	}    

	// Sentencia SQL para crear la base de datos
	private static final String DATABASE_CREATETRACKS =
			"create table " + DATABASE_TABLE_TRACKS 
			+ " (_id integer primary key autoincrement, " +
			"trackname text, trackdescr text, trackfechaini integer," +
			" trackestado integer, tracktipo integer, trackdir text );";


	private static final String DATABASE_CREATESEGMENTS =
			"create table " + DATABASE_TABLE_SEGMENTS 
			+ " (_id integer primary key autoincrement, " +
			"segname text, segdescr text, segfechaini integer, segfechafin integer, segtimeup integer," +
			" segtimedown integer, segmaxalt real, segminalt real, segavgspeed real, segupalt real, " +
			"segdownalt real, segdist real, segtimemov integer, segtrack integer, segmaxspeed real );";

	private static final String DATABASE_CREATETRKPT =
			"create table " + DATABASE_TABLE_TRACKPOINTS 
			+ " (_id integer primary key autoincrement, " +
			"trkptlat real, trkptlon real, trkptalt real," +
			" trkpttime integer, trkpttrack integer, trkptseg integer" +
			" );";

	/**
	 * Link table for a waypoint shown in a track other than the one that owns it; the composite
	 * primary key (trk, wpt) allows each pair only once.
	 */
	private static final String DATABASE_CREATETRKWPT =
			"create table " + DATABASE_TABLE_TRACKWPT 
			+ " (trk integer, " +
			"wpt integer, PRIMARY KEY (trk,wpt));";

	private static final String DATABASE_CREATEPOIS =
			"create table " + DATABASE_TABLE_POIS 
			+ " (_id integer primary key autoincrement, " +
			"poiname text, poidescr text, poilat real, poilon real," +
			" poialt real, poitime integer, poitipo integer, poiuri text," +
			" poitrack integer, poicache text, poifounddate integer," +
			" poinotes text, poiurl text, poiurlname text" +
			" );";
	private static final String DATABASE_CREATEEXT =
			"create table " + DATABASE_TABLE_EXT 
			+ " (_id integer primary key autoincrement, " +
			"extpoi integer, exttipo integer, extsubtipo integer, extdata text" +
			" ,exttrack integer" + 
			" );";

	private static final String DATABASE_CREATEHEART =
			"create table " + DATABASE_TABLE_HEART 
			+ " (_id integer primary key autoincrement, " +
			"hrtrack integer, hrbpm integer, hrposi integer, hrresp integer, hrtemp integer," +
			" hrdate integer"  +
			" );";



	/**
	 * Single connection shared by all methods; valid only while conexionesAbiertas is above zero.
	 */
	private SQLiteDatabase db;
	/**
	 * Nesting depth of open() calls not yet matched by close(); the database is physically opened
	 * at 0→1 and closed at 1→0.
	 */
	private int conexionesAbiertas;

	protected AppStatus status = AppStatus.getInstance();

	/**
	 * Computed once per instance from status.sdcard; open() rebuilds the same path when it has to
	 * create the file.
	 */
	protected String path = status.sdcard + "/oruxmaps/tracklogs/"+ DATABASE_NAME;
	
	private static final String TAG = "oruxmaps--" +  TrackDBAdapter.class.getSimpleName() +"-->";

	/**
	 * Exceptions from the upgrade are swallowed, so the new version is saved only when updateDB()
	 * finished without throwing; otherwise the upgrade is tried again on the next construction.
	 */
	protected TrackDBAdapter() {
		if (VERSION != status.tracksDBVersion) {
			try {
				updateDB();
				PrefManager.saveTracksDBVersion(VERSION);
			} catch (Exception e) {}
		}       
	}

	/**
	 * A close() without a matching open() leaves the counter at 0 and still closes a non-null
	 * connection.
	 */
	public synchronized void close() {
		if (conexionesAbiertas > 0)
			conexionesAbiertas--;

		if(conexionesAbiertas==0 && db!=null)
			db.close();
	}

	/**
	 * Only the first caller opens the file. Nested callers just raise the counter and reuse db.
	 */
	public synchronized void open() throws SQLiteException {
		boolean dbCreada = false;

		if(conexionesAbiertas == 0) {
			try {
				// A failed read-write open is taken to mean the file does not exist yet, and
				// triggers the creation branch below.
				db = SQLiteDatabase.openDatabase(path, null,
						SQLiteDatabase.OPEN_READWRITE);

			} catch (SQLiteException ex) {
				// Si la base de datos no existe, se crea.	
				dbCreada= true;
			}

			// Creation drops all seven tables before creating them, so a file that exists but
			// cannot be opened normally is rebuilt empty.
			try {
				if(dbCreada){						
					db = SQLiteDatabase.openOrCreateDatabase(status.sdcard
							+ "/oruxmaps/tracklogs/"+ DATABASE_NAME, null);
					db.execSQL("DROP TABLE IF EXISTS tracks");
					db.execSQL("DROP TABLE IF EXISTS segments");
					db.execSQL("DROP TABLE IF EXISTS trackpoints");
					db.execSQL("DROP TABLE IF EXISTS pois");
					db.execSQL("DROP TABLE IF EXISTS ext");
					db.execSQL("DROP TABLE IF EXISTS heart");
					db.execSQL("DROP TABLE IF EXISTS tracks_wpts");

					db.execSQL(DATABASE_CREATETRACKS);
					db.execSQL(DATABASE_CREATESEGMENTS);
					db.execSQL(DATABASE_CREATETRKPT);
					db.execSQL(DATABASE_CREATEPOIS);
					db.execSQL(DATABASE_CREATEEXT);
					db.execSQL(DATABASE_CREATEHEART);
					db.execSQL(DATABASE_CREATETRKWPT);
				}
			}catch (SQLiteException ex) {
				// On failure the connection is closed and cleared, and the counter is not raised,
				// so the caller must not call close() for this open().
				if (db != null && db.isOpen())
					db.close();
				db=null;
				throw new SQLiteException();
			}
		}
		conexionesAbiertas++;	
	}



	/**
	 * Brings an existing database up to the current schema. Missing tables are created after a
	 * lookup in sqlite_master. Missing columns are added by ALTER TABLE, and each step stands
	 * alone so that one failure does not stop the rest.
	 */
	public void updateDB() throws Exception{

		Cursor c = null;

		try{
			open();

			/// comprobamos si existe la tabla de heart
			c = db.rawQuery( 
					"SELECT name FROM sqlite_master WHERE name=?", 
					new String[]{"heart"});

			// Zero rows from sqlite_master means the heart table is absent, as in databases made
			// before it was added.
			if(c.getCount() == 0){
				db.execSQL(DATABASE_CREATEHEART);
			}
			c.close();

			/// comprobamos si existe la tabla de wpt redundantes
			c = db.rawQuery( 
					"SELECT name FROM sqlite_master WHERE name=?", 
					new String[]{"tracks_wpts"});

			if(c.getCount() == 0)
				db.execSQL(DATABASE_CREATETRKWPT);
			
			///intentamos insertar la columna segmaxspeed
			try{
				// SQLite rejects ADD COLUMN when the column already exists. The exception is
				// caught and logged, which makes the step harmless to repeat. The column has no
				// declared type, so SQLite gives it no type affinity.
				db.execSQL("ALTER TABLE " + DATABASE_TABLE_SEGMENTS+" ADD COLUMN " + KEY_SEGMAXSPEED);
				// The same column is added to the ".backup" copy next to the main file. This line
				// runs only if the main ALTER succeeded, because both are in one try block.
				SQLiteDatabase dbAux = SQLiteDatabase.openDatabase(path + ".backup", null,SQLiteDatabase.OPEN_READWRITE);
				dbAux.execSQL("ALTER TABLE " + DATABASE_TABLE_SEGMENTS+" ADD COLUMN " + KEY_SEGMAXSPEED);
				dbAux.close();
			}catch (Exception ex) {
				Log.e(TAG,"error insertando columna");
			}

			///intentamos insertar la columna trackdir
			try{
				db.execSQL("ALTER TABLE " + DATABASE_TABLE_TRACKS+" ADD COLUMN " + KEY_TRACKDIR);
				SQLiteDatabase dbAux = SQLiteDatabase.openDatabase(path + ".backup", null,SQLiteDatabase.OPEN_READWRITE);
				dbAux.execSQL("ALTER TABLE " + DATABASE_TABLE_TRACKS+" ADD COLUMN " + KEY_TRACKDIR);
				dbAux.close();
			}catch (Exception ex) {
				Log.e(TAG,"error insertando columna");
			}
			

		}catch (SQLiteException ex){
			// Any SQLite failure is rethrown as a plain Exception; the constructor catches it and
			// leaves the stored version unchanged.
			throw new Exception();
		}finally{
			close();
			if (c != null)
				c.close();
		}
	}

	/**
	 * Appends heart samples for a track that already has a database id; with trackId -1 nothing is
	 * written.
	 */
	public synchronized void insertHeartLog(HeartLogger.HeartBeatLog hr) {
		if (hr.trackId != -1) {
			open();
			try {
				ContentValues newValue = new ContentValues();

				db.beginTransaction();			
				// Only samples from lastBpmInDB onward are new. Example: lastBpmInDB 3 and 5
				// samples inserts indices 3 and 4, then sets lastBpmInDB to 5, so calling again
				// adds nothing.
				for (int i=hr.lastBpmInDB; i < hr.bpm.size(); i++) {
					newValue.put(KEY_HEARTTRACK, hr.trackId);
					newValue.put(KEY_HEARTBPM, hr.bpm.get(i));
					newValue.put(KEY_HEARTTIME, hr.bpmTime.get(i));
					db.insert(DATABASE_TABLE_HEART, null, newValue);
					newValue.clear();
				}
				db.setTransactionSuccessful();
				db.endTransaction();			
				// Advanced only after the transaction commits; if an insert throws, the same
				// samples are retried next time.
				hr.lastBpmInDB=hr.bpm.size();
			} finally {
				close();
			}
		}

	}

	/**
	 * Rebuilds a heart log from every stored sample of a track and recomputes its max, min and
	 * mean. Returns null when the track has no samples.
	 */
	public synchronized HeartLogger.HeartBeatLog getHeartLog(long trackId){
		HeartLogger.HeartBeatLog resultado = null;
		open();
		try {
			Cursor result = db.query(DATABASE_TABLE_HEART, 
					new String []{ KEY_HEARTBPM,KEY_HEARTTIME},
					KEY_HEARTTRACK + "=" + trackId, null, null,null,null);

			int cont = result.getCount();
			// Example: samples 100, 120, 110 give maxBpm 120, a sum of 330 and a mean of 330 / 3 =
			// 110 (minBpm depends on its starting value in HeartBeatLog).
			if (cont > 0) {
				resultado = new HeartLogger.HeartBeatLog();
				resultado.trackId = trackId;
				for (int j = 0; j < cont; j++){
					result.moveToNext();	
					int bpm =result.getInt(0);
					long time=result.getLong(1);

					resultado.bpm.add(bpm);
					resultado.bpmTime.add(time);
					if (bpm > resultado.maxBpm) resultado.maxBpm = bpm;
					if (bpm < resultado.minBpm) resultado.minBpm = bpm;
					resultado.mediaBpm += bpm;
				}
				if (cont > 0) resultado.mediaBpm = resultado.mediaBpm / cont;
				// Marks every loaded sample as already stored, so a later insertHeartLog() on this
				// log writes only samples added after loading.
				resultado.lastBpmInDB= resultado.bpm.size();
			}
			result.close();	

		}finally{
			close();
		}
		return resultado;
	}


	
	/**
	 * Rewrites only the header columns of an existing track row (name, description, type) and
	 * resets its state to 0. Segments, points and waypoints are not touched.
	 */
	public synchronized void updateTrackSolo(Track tl) throws android.database.SQLException {

		open();
		
		try {
			ContentValues newValue = new ContentValues();
			newValue.put(KEY_TRACKNAME,tl.nombre);
			newValue.put(KEY_TRACKDESCR,tl.descripcion);
			newValue.put(KEY_TRACKTIPO,tl.tipo);
			newValue.put(KEY_TRACKESTADO,0);

			db.update(DATABASE_TABLE_TRACKS, newValue, KEY_ID + "=" 
					+ tl.id,null);		
			
		}finally{
			close();
		}
	}
	
	/**
	 * With deleteOld, the old rows are removed first, waypoints included. The heart log counter is
	 * reset so that insertTrack() writes every sample again. insertTrack() always inserts, so the
	 * track gets a new id.
	 */
	public synchronized void updateTrackAlt(Track tl, boolean deleteOld) throws android.database.SQLException { 
		
		if (deleteOld) {
			removeTrack(tl,true);
			HeartLogger.HeartBeatLog hl = tl.getCurrentHeartLog();
			if (hl != null) hl.lastBpmInDB = 0;
		}
		insertTrack(tl);
	}
	
	/**
	 * Replaces the current segment: its stored points and row are deleted and then written again
	 * from memory as a new segment.
	 */
	public synchronized void updateTrackAltSegment(Track tl)  throws android.database.SQLException { 
		
		if (tl.trkActual.id != -1) {
		
			open();
			try {
				// borramos el segmento de alternativa
				db.delete(DATABASE_TABLE_TRACKPOINTS,KEY_TRKPTSEG+"="+ tl.trkActual.id,null);
				db.delete(DATABASE_TABLE_SEGMENTS,KEY_ID+"=" + tl.trkActual.id, null);

			}finally{
				close();
			}
			// Setting the id to -1 and the saved-point counter to 0 makes updateSegment() insert
			// the segment as new with all of its points.
			tl.trkActual.ultimoPuntoGuardado=0;
			tl.trkActual.id=-1;
			
			// por si se estaba usando un segmento sin guardar, que no se vaya a perder
			updateTrackCompleto(tl);
		}

	}

	/**
	 * Incremental save of a track being recorded. The track row is inserted if needed. New
	 * segments and the current one are written, waypoints are reassigned to this track, and new
	 * heart samples are appended, all in one transaction. The return value stays 0.
	 */
	public synchronized int updateTrackCompleto(Track _trackLog) throws android.database.SQLException {

		open();
		int	res=0;
		ContentValues newTaskValues = new ContentValues();
		try {
			db.beginTransaction();
			
			// An id of -1 means the track has no row yet. The id returned by insert is kept on the
			// object, so later calls skip this branch.
			if (_trackLog.id == -1) {
				if(_trackLog.nombre!=null)
					newTaskValues.put(KEY_TRACKNAME, _trackLog.nombre);
				if(_trackLog.descripcion!=null)
					newTaskValues.put(KEY_TRACKDESCR,_trackLog.descripcion);
				if (_trackLog.fechaInicio != null) 
					newTaskValues.put(KEY_TRACKFECHAINI, _trackLog.fechaInicio.getTime());
				newTaskValues.put(KEY_TRACKESTADO, 0);

				newTaskValues.put(KEY_TRACKTIPO, _trackLog.tipo);
				_trackLog.id = db.insert(DATABASE_TABLE_TRACKS, null, newTaskValues);
			}

			if (_trackLog.id != -1) {
				if (_trackLog.trkActual != null) {
				try {
					_trackLog.cierreSegementos.readLock().lock();
					for (Track.TrackSeg tl : _trackLog.segmentos) {
						// Segments already stored and not current are closed, so only new ones (id
						// -1) and the one still growing need writing.
						if (tl.id == -1 || tl == _trackLog.trkActual)		
							updateSegment(_trackLog,tl,db);
					}
				}finally{
					_trackLog.cierreSegementos.readLock().unlock();	
				}
				}
			}
			try {
				_trackLog.cierreWpts.readLock().lock();
				/// guardar los wayponts
				for (PuntoInteresMapa poi : _trackLog.wayPoints) {
					// Waypoints already tagged with this track's id are skipped. The rest go
					// through updateWpt(), which updates existing rows by id and does not insert
					// new ones.
					if (poi.idTrack != _trackLog.id) {
						poi.idTrack =_trackLog.id;
						updateWpt(poi);
					}

				}
				
			}finally{
				_trackLog.cierreWpts.readLock().unlock();	
			}
			// The heart log is stamped with the track id before the append, because
			// insertHeartLog() does nothing when trackId is -1.
			HeartLogger.HeartBeatLog hbl = _trackLog.getCurrentHeartLog();
			if (hbl != null) {
				hbl.trackId = _trackLog.id;
				insertHeartLog(hbl);
			}


			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			close();
		}	
		
		return res;
	}

	/**
	 * Writes one segment's summary row, then only the points added since the last save. The caller
	 * passes the open db and must already have opened it. Empty segments are skipped entirely, so
	 * they get no row and keep id -1.
	 */
	private void updateSegment(Track _trackLog, Track.TrackSeg tl, SQLiteDatabase db){
		ContentValues newTaskValues = new ContentValues();
		if(tl.trackPoints.size()>0){
			newTaskValues.clear();

			if(tl.name!=null)
				newTaskValues.put(KEY_SEGNAME,tl.name);
			if(tl.desc!=null)
				newTaskValues.put(KEY_SEGDESCR,tl.desc);
			newTaskValues.put(KEY_SEGFECHAINI,tl.timeStart);
			// The end time is stored as start plus elapsed; extractTrackFromCursor() reverses this
			// by subtraction.
			newTaskValues.put(KEY_SEGFECHAFIN,tl.timeStart+tl.timeElapse);
			newTaskValues.put(KEY_SEGTIMEUP,tl.timeUp);
			newTaskValues.put(KEY_SEGTIMEDOWN,tl.timeDown);
			newTaskValues.put(KEY_SEGMAXALT,tl.maxAlt);
			newTaskValues.put(KEY_SEGMINALT,tl.minAlt);
			newTaskValues.put(KEY_SEGAVGSPEED,tl.avgSpeed);
			newTaskValues.put(KEY_SEGUPALT,tl.upAlt);
			newTaskValues.put(KEY_SEGDOWNALT,tl.downAlt);
			newTaskValues.put(KEY_SEGDIST,tl.distance);
			newTaskValues.put(KEY_SEGTIMEMOV,tl.timeNoMov);
			newTaskValues.put(KEY_SEGTRACK,_trackLog.id);
			newTaskValues.put(KEY_SEGMAXSPEED, tl.maxSpeed);

			// The first save inserts and keeps the new id. Later saves update the same row with
			// the refreshed totals.
			if (tl.id == -1) 
				tl.id = db.insert(DATABASE_TABLE_SEGMENTS, null, newTaskValues);
			else
				db.update(DATABASE_TABLE_SEGMENTS,newTaskValues, KEY_ID + "=" 
						+ tl.id,null);


			try {
				_trackLog.cierreSegementos.readLock().lock();
				int cont = tl.trackPoints.size();
				long timeAnt = 0;
				// If the saved counter is larger than the list, it is clamped to the list size, so
				// no point is written and the loop below is skipped.
				if (tl.ultimoPuntoGuardado > cont) {
					Log.e(TAG,"error puntos de más!");
					tl.ultimoPuntoGuardado = cont;
				}

				// timeAnt starts at the time of the last point already stored, so the first new
				// point is checked against the database contents and not only against other new
				// points.
				if (tl.ultimoPuntoGuardado >0) timeAnt = 
						tl.trackPoints.get(tl.ultimoPuntoGuardado - 1).time;
				for (int i = tl.ultimoPuntoGuardado; i < cont ; i++ ) {
					PuntoTrack ptm = tl.trackPoints.get(i);
				
						// esto nunca debería ocurrir
						if (ptm.time < timeAnt){
							// A point earlier than its predecessor is removed from the in-memory
							// list and never stored. cont is lowered to match the shorter list.
							tl.trackPoints.remove(ptm);
							cont--;
							continue;
						}else{
							timeAnt = ptm.time;
							newTaskValues.clear();
							newTaskValues.put(KEY_TRKPTLAT,ptm.lat);
							newTaskValues.put(KEY_TRKPTLON,ptm.lon);
							newTaskValues.put(KEY_TRKPTALT,ptm.alt);
							// A time of 0 is left out, so trkpttime stays NULL for that row.
							if(ptm.time!=0)
								newTaskValues.put(KEY_TRKPTTIME,ptm.time);
							newTaskValues.put(KEY_TRKPTSEG,tl.id);
							db.insert(DATABASE_TABLE_TRACKPOINTS, null, newTaskValues);	
							tl.ultimoPuntoGuardado ++;
						}
					}
			} finally {
				_trackLog.cierreSegementos.readLock().unlock();
			}
		}
	}


	/**
	 * Writes the whole track as new rows in one transaction: the track row, every non-empty
	 * segment with all of its points, and every waypoint with its extensions. Ids are assigned
	 * back onto the objects. The heart log is written afterwards in its own transaction. Returns
	 * the new track id, or -1 if the track row could not be inserted.
	 */
	public synchronized long insertTrack(Track _trackLog) throws android.database.SQLException{

		open();
		ContentValues newTaskValues = new ContentValues();
		if(_trackLog.nombre!=null) 
			newTaskValues.put(KEY_TRACKNAME, _trackLog.nombre);
		if(_trackLog.descripcion!=null) 
			newTaskValues.put(KEY_TRACKDESCR,_trackLog.descripcion);
		if (_trackLog.fechaInicio != null) 
			newTaskValues.put(KEY_TRACKFECHAINI, _trackLog.fechaInicio.getTime());
		newTaskValues.put(KEY_TRACKESTADO, 0);

		newTaskValues.put(KEY_TRACKTIPO, _trackLog.tipo);
		if (_trackLog.filePath != null) 
			newTaskValues.put(KEY_TRACKDIR, _trackLog.filePath);
		try {
			db.beginTransaction();
			_trackLog.id = db.insert(DATABASE_TABLE_TRACKS, null, newTaskValues);

			// endTransaction() without setTransactionSuccessful() rolls back; close() still runs
			// in the finally block.
			if (_trackLog.id == -1) {
				db.endTransaction();
				return _trackLog.id;
			}

			try {
				_trackLog.cierreSegementos.readLock().lock();
				for (Track.TrackSeg tl : _trackLog.segmentos) {

					// Empty segments get no row, matching updateSegment(), so their id stays as it
					// was.
					if (tl.trackPoints.size() == 0)	continue;
					newTaskValues.clear();
					if(tl.name!=null) newTaskValues.put(KEY_SEGNAME,tl.name);
					if(tl.desc!=null) newTaskValues.put(KEY_SEGDESCR,tl.desc);
					newTaskValues.put(KEY_SEGFECHAINI,tl.timeStart);
					newTaskValues.put(KEY_SEGFECHAFIN,tl.timeStart+tl.timeElapse);
					newTaskValues.put(KEY_SEGTIMEUP,tl.timeUp);
					newTaskValues.put(KEY_SEGTIMEDOWN,tl.timeDown);
					newTaskValues.put(KEY_SEGMAXALT,tl.maxAlt);
					newTaskValues.put(KEY_SEGMINALT,tl.minAlt);
					newTaskValues.put(KEY_SEGAVGSPEED,tl.avgSpeed);
					newTaskValues.put(KEY_SEGUPALT,tl.upAlt);
					newTaskValues.put(KEY_SEGDOWNALT,tl.downAlt);
					newTaskValues.put(KEY_SEGDIST,tl.distance);
					newTaskValues.put(KEY_SEGTIMEMOV,tl.timeNoMov);
					newTaskValues.put(KEY_SEGTRACK,_trackLog.id);
					newTaskValues.put(KEY_SEGMAXSPEED, tl.maxSpeed);

					tl.id = db.insert(DATABASE_TABLE_SEGMENTS, null, newTaskValues);

					for (PuntoTrack ptm : tl.trackPoints) {
						newTaskValues.clear();
						newTaskValues.put(KEY_TRKPTLAT,ptm.lat);
						newTaskValues.put(KEY_TRKPTLON,ptm.lon);
						newTaskValues.put(KEY_TRKPTALT,ptm.alt);
						if(ptm.time!=0)
							newTaskValues.put(KEY_TRKPTTIME,ptm.time);
						newTaskValues.put(KEY_TRKPTSEG,tl.id);
						db.insert(DATABASE_TABLE_TRACKPOINTS, null, newTaskValues);	
					}

					// Records that every point is stored, so a later updateSegment() appends only
					// points recorded after this insert.
					tl.ultimoPuntoGuardado = tl.trackPoints.size();
				}
			} finally {
				_trackLog.cierreSegementos.readLock().unlock();
			}

			try {
				_trackLog.cierreWpts.readLock().lock();
				/// guardar los wayponts
				for (PuntoInteresMapa poi : _trackLog.wayPoints) {

					newTaskValues.clear();
					if(poi.nombre!=null)
						newTaskValues.put(KEY_POINAME, poi.nombre);
					if(poi.descripcion!=null)
						newTaskValues.put(KEY_POIDESCR,poi.descripcion);
					newTaskValues.put(KEY_POILAT,poi.lat);
					newTaskValues.put(KEY_POILON, poi.lon);
					newTaskValues.put(KEY_POIALT, poi.alt);
					if (poi.time != null) 
						newTaskValues.put(KEY_POITIME, poi.time.getTime());
					newTaskValues.put(KEY_POITIPO, poi.tipo);
					// Each waypoint is assigned to the new track, and its new pois id is set
					// below, so later saves treat it as already stored.
					poi.idTrack =_trackLog.id;
					newTaskValues.put(KEY_POITRACK, poi.idTrack);
					poi.id = db.insert(DATABASE_TABLE_POIS, null, newTaskValues);

					if (poi.extensiones.size()>0) {
						for (WaypointExtension wptExt : poi.extensiones) {
							newTaskValues.clear();
							newTaskValues.put(KEY_EXTPOI, poi.id);
							newTaskValues.put(KEY_EXTDATA, wptExt.getData());
							// The extension type is stored as its enum ordinal;
							// extractWptFromCursor() maps it back with TIPO.values().
							newTaskValues.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
							newTaskValues.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
							newTaskValues.put(KEY_EXTTRACK,poi.idTrack);
							db.insert(DATABASE_TABLE_EXT, null, newTaskValues);
						}
					}
				}
			}finally{
				_trackLog.cierreWpts.readLock().unlock();
			}

			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			close();
		}

		// Runs after close(). insertHeartLog() opens its own connection and transaction and writes
		// samples from lastBpmInDB on.
		HeartLogger.HeartBeatLog hl = _trackLog.getCurrentHeartLog();
		if (hl != null) {
			hl.trackId = _trackLog.id;
			insertHeartLog(hl);		
		}
		return _trackLog.id;

	}

	/**
	 * Returns true when the track row itself was deleted.
	 */
	public synchronized boolean removeTrack(Track track, boolean wptTambien) throws android.database.SQLException{
		int a=0;
		open();
		try {
			a = removeTrackInt(track, wptTambien) ? 1 : 0;

		}finally{
			close();
		}
		return (a>0);
	}

	/**
	 * Needs db already open. Deletes, in one transaction, the track's points, segments, heart
	 * samples and track row. With wptTambien it also deletes its link rows and the waypoints no
	 * other track still links to.
	 */
	private synchronized boolean removeTrackInt(Track track, boolean wptTambien) throws android.database.SQLException{		
		int a=0;



		db.beginTransaction();

		// The links of this track are deleted before the waypoint list is read, so getWptsTrack()
		// returns only the waypoints the track owns. Each one is then checked against links from
		// other tracks. Example: waypoint 7 owned by track 3 and also linked from track 5 is kept.
		if (wptTambien) {
			int cont;
			Cursor result3;
			// borramos las relaciones de wayPoints con el track
			a = db.delete(DATABASE_TABLE_TRACKWPT, KEY_TRK + "=" + track.id,null);			
			// capturamos todos los wpt por si hay que borrarlos despues
			ArrayList<PuntoInteresMapa> pois = getWptsTrack(track);
			for (PuntoInteresMapa poi: pois) {
				// miramos si estos wpt están presentes en otros tracks
				result3 = db.query(true, DATABASE_TABLE_TRACKWPT, 
						new String []{ KEY_TRK,KEY_WPT},
						KEY_WPT + "=" + poi.id, null, null, null, null, null);
				cont = result3.getCount();
				// No remaining link means no other track shows this waypoint, so its row and its
				// extensions are deleted.
				if (cont == 0) {
					db.delete(DATABASE_TABLE_POIS,KEY_ID + "=" + poi.id,null);
					db.delete(DATABASE_TABLE_EXT,KEY_EXTPOI + "=" + poi.id,null);
				} 
				result3.close();
			}
		}

		
		// Segment ids are read first because trackpoints are keyed by segment, not by track.
		Cursor result = db.query(true, DATABASE_TABLE_SEGMENTS, 
				new String []{KEY_ID},
				KEY_SEGTRACK + "=" + track.id, null, null, null, null, null);
		int cont = result.getCount();
		for (int j = 0; j < cont; j++){			
			result.moveToNext();
			// borramos los puntos de los segmentos
			db.delete(DATABASE_TABLE_TRACKPOINTS,KEY_TRKPTSEG+"="+result.getLong(0),null);
		}
		result.close();
		// Segments are deleted only after their points, because the point deletion needs the
		// segment ids.
		db.delete(DATABASE_TABLE_SEGMENTS,KEY_SEGTRACK+"=" + track.id, null);

		// borramos los heartbeat
		db.delete(DATABASE_TABLE_HEART,KEY_HEARTTRACK+"="+ track.id,null);
		// borramos el track
		a = db.delete(DATABASE_TABLE_TRACKS,KEY_ID+"=" + track.id, null);
		// Without wptTambien, waypoint rows are not deleted and keep their poitrack value.
		db.setTransactionSuccessful();
		db.endTransaction();

		return (a>0);
	}

	/**
	 * Appends every stored track to the caller's list and returns that same list. The flags and
	 * tipo are passed to extractTrackFromCursor() for each row.
	 */
	public synchronized ArrayList<Track> getAllTracks(ArrayList<Track> resultado,int tipo, 
			boolean includeSegments, boolean reducida,boolean includeWpts) throws android.database.SQLException{
		Track tl;
		Cursor result;
		int cont;

		open();
		
		try {
			result = db.query(DATABASE_TABLE_TRACKS, 
					new String []{KEY_ID,KEY_TRACKNAME,KEY_TRACKDESCR,KEY_TRACKFECHAINI,KEY_TRACKESTADO,KEY_TRACKTIPO,KEY_TRACKDIR},
					null, null, null, null, null);

			cont = result.getCount();
			for (int j = 0; j < cont; j++) {
				result.moveToNext();
				tl = extractTrackFromCursor(result,includeSegments, reducida, includeWpts,tipo) ;

				resultado.add(tl);

			}


			result.close();
		}finally{
			close();
		}
		return resultado;
	}

	/**
	 * Returns null when no track row has this id.
	 */
	public synchronized Track getTrack(long _id, boolean reducida, boolean includeSegments, boolean includeWpts,int tipo) throws android.database.SQLException{
		Track tl = null;
		open();
		try {

			Cursor result = db.query(true, DATABASE_TABLE_TRACKS, new String[]{KEY_ID,KEY_TRACKNAME,KEY_TRACKDESCR,KEY_TRACKFECHAINI,KEY_TRACKESTADO,KEY_TRACKTIPO,KEY_TRACKDIR}, KEY_ID + "=" + _id, null, null, null, null, null);

			if (result.getCount() > 0) {
				result.moveToNext();
				tl = extractTrackFromCursor(result, includeSegments, reducida, includeWpts,tipo);
			}
			result.close();


		}finally{
			close();
		}


		return tl;
	}

	/**
	 * Builds a Track (tipo 0) or a Track2 (any other tipo) from the current row, then loads its
	 * segments. Points and the heart log are loaded only with includeSegments, and waypoints only
	 * with includeWpts. Nested queries share db, so the caller must hold it open.
	 */
	private  synchronized Track extractTrackFromCursor(Cursor result, boolean includeSegments,boolean reducida,boolean includeWpts,int tipo) {
		Track tl;
		Track.TrackSeg ts;
		Cursor result2,result3;
		PuntoTrack ptm;
		int cont,cont2;
		String name;
	
		if(tipo==0)
			tl = new Track(); 	
		else
			tl = new Track2(); 


		tl.id = result.getLong(COL_TRK);

		tl.nombre = result.getString(COL_TRACKNAME);
		tl.descripcion = result.getString(COL_TRACKDESCR);
		tl.fechaInicio =  new Date(result.getLong(COL_TRACKFECHAINI));

		tl.filePath = result.getString(COL_TRACKDIR);
		tl.tipo = result.getInt(COL_TRACKTIPO);
		result2 = db.query(true, DATABASE_TABLE_SEGMENTS, 
				new String []{KEY_ID,KEY_SEGNAME,KEY_SEGDESCR,KEY_SEGFECHAINI,KEY_SEGFECHAFIN,KEY_SEGTIMEUP,KEY_SEGTIMEDOWN,KEY_SEGMAXALT,KEY_SEGMINALT,KEY_SEGAVGSPEED,KEY_SEGUPALT,KEY_SEGDOWNALT,KEY_SEGDIST,KEY_SEGTIMEMOV,KEY_SEGTRACK,KEY_SEGMAXSPEED},
				KEY_SEGTRACK + "=" + tl.id, null, null, null, null, null);

		cont = result2.getCount();
		for (int i = 0; i < cont ; i++ ) {
			result2.moveToNext();
			name=result2.getString(COL_SEGNAME);
			
			// For a Track2 the segment is created through anyadeSegmento and tagged with its name,
			// and the first segment becomes current. Otherwise each segment is appended and the
			// last one loaded ends up current.
			if (tipo==1){	
				ts = ((Track2) tl).anyadeSegmento(name);
				((Track2.TrackSeg2)ts).tag = name;
				if (i ==0) tl.trkActual=ts;
			}else{
				ts = tl.new TrackSeg();				
				tl.segmentos.add(ts);
				tl.trkActual = ts;
			}

			// COL_SEGNAME - 1 is 0, the _id column of the segment projection.
			ts.id = result2.getLong(COL_SEGNAME-1);
			ts.name = name;
			ts.desc = result2.getString(COL_SEGDESCR);
			ts.avgSpeed = result2.getDouble(COL_SEGAVGSPEED);
			ts.distance = result2.getFloat(COL_SEGDIST);
			ts.downAlt = result2.getDouble(COL_SEGDOWNALT);
			ts.maxAlt = result2.getDouble(COL_SEGMAXALT);
			ts.minAlt = result2.getDouble(COL_SEGMINALT);
			ts.timeDown = result2.getLong(COL_SEGTIMEDOWN);
			ts.timeNoMov = result2.getLong(COL_SEGTIMEMOV);
			ts.timeStart = result2.getLong(COL_SEGFECHAINI);
			// Reverses the save: elapsed = stored end − start. Example: start 1000, end 4600 gives
			// 3600.
			ts.timeElapse = result2.getLong(COL_SEGFECHAFIN) - ts.timeStart;
			ts.timeUp = result2.getLong(COL_SEGTIMEUP);
			ts.upAlt = result2.getDouble(COL_SEGUPALT);
			ts.maxSpeed = result2.getDouble(COL_SEGMAXSPEED);
			if (includeSegments){
				result3 = db.query(true, DATABASE_TABLE_TRACKPOINTS, 
						new String []{KEY_ID,KEY_TRKPTLAT,KEY_TRKPTLON,KEY_TRKPTALT,KEY_TRKPTTIME},
						KEY_TRKPTSEG + "=" + result2.getLong(COL_SEGNAME-1), null, null, null, null, null); 
				cont2 = result3.getCount();
				for (int j = 0; j < cont2; j++){
					result3.moveToNext();
					ptm = new PuntoTrack(result3.getDouble(COL_TRKPTLON), 
							result3.getDouble(COL_TRKPTLAT),
							(float) result3.getDouble(COL_TRKPTALT), 
							result3.getLong(COL_TRKPTTIME));

					ts.trackPoints.add(ptm);
				}
				// Every loaded point counts as already stored, so a later updateSegment() does not
				// insert them again.
				ts.ultimoPuntoGuardado = cont2;
				result3.close();
				// reducePor2TrackLog is called until the segment has at most 4000 points, to limit
				// the memory used by display-only loads.
				if (reducida) {
					while (ts.trackPoints.size() > 4000) 
						tl.reducePor2TrackLog(ts, 4000);
				}
			}
		}
		// The heart log is attached only when points were loaded. getHeartLog() may return null
		// when the track has no samples.
		if (includeSegments) {
			tl.addHeartBeatLog(getHeartLog(tl.id));
		}

		result2.close();
		if (includeWpts)
			tl.wayPoints = getWptsTrack(tl);
		
		return tl;
	}

	
	/**
	 * Updates an existing waypoint row by id and replaces all of its extension rows. poi.id must
	 * already exist, because no row is inserted.
	 */
	public synchronized void updateWpt(PuntoInteresMapa poi) throws android.database.SQLException{
		
		open();
		
		try{

			ContentValues newValue = new ContentValues();
			if(poi.nombre!=null)
				newValue.put(KEY_POINAME,poi.nombre);
			if(poi.descripcion!=null)
				newValue.put(KEY_POIDESCR,poi.descripcion);
			newValue.put(KEY_POILAT,poi.lat);
			newValue.put(KEY_POILON,poi.lon);
			newValue.put(KEY_POIALT,poi.alt);
			if (poi.time != null)
				newValue.put(KEY_POITIME,poi.time.getTime());
			newValue.put(KEY_POITIPO, poi.tipo);

			newValue.put(KEY_POITRACK, poi.idTrack);
			// Geocache columns are written only when the type is 2 and the object really is a
			// Geocache, which is the same test extractWptFromCursor() uses when reading.
			if (poi.tipo==2 && poi instanceof Geocache) {
				newValue.put(KEY_POICACHE, ((Geocache)poi).idGeocache);
				if (((Geocache)poi).fechaLocalizacion != null)
					newValue.put(KEY_POIFOUNDDATE,
							((Geocache) poi).fechaLocalizacion.getTime());
				newValue.put(KEY_POINOTES, ((Geocache) poi).notas);
				newValue.put(KEY_POIURL, ((Geocache) poi).linkGeocache);
				newValue.put(KEY_POIURLNAME, ((Geocache) poi).linkNombreGeocache);
			}


			// borrar antes las extensiones
			db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" + poi.id,null);

			// Extensions were deleted just before, and are inserted again from the in-memory list,
			// so the stored set matches it exactly.
			db.update(DATABASE_TABLE_POIS, newValue, KEY_ID + "=" 
					+ poi.id,null);


			if (poi.extensiones.size()>0) {
				for (WaypointExtension wptExt : poi.extensiones) {
					newValue.clear();
					newValue.put(KEY_EXTPOI, poi.id);
					newValue.put(KEY_EXTDATA, wptExt.getData());
					newValue.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
					newValue.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
					newValue.put(KEY_EXTTRACK,poi.idTrack);
					db.insert(DATABASE_TABLE_EXT, null, newValue);							
				}
			}
		}finally{
			close();
		}
	}
	/**
	 * Batch form of updateWpt(): every waypoint's row is updated and its extensions replaced, all
	 * in one transaction.
	 */
	public synchronized void updatePois(ArrayList<? extends PuntoInteresMapa> add) throws android.database.SQLException{

		open();
		try{
			ContentValues newValue = new ContentValues();
			db.beginTransaction();
			for (PuntoInteresMapa poi : add) {
				if(poi.nombre!=null)
					newValue.put(KEY_POINAME,poi.nombre);
				if(poi.descripcion!=null)
					newValue.put(KEY_POIDESCR,poi.descripcion);
				newValue.put(KEY_POILAT,poi.lat);
				newValue.put(KEY_POILON,poi.lon);
				newValue.put(KEY_POIALT,poi.alt);
				if (poi.time != null)
					newValue.put(KEY_POITIME,poi.time.getTime());
				newValue.put(KEY_POITIPO, poi.tipo);

				newValue.put(KEY_POITRACK, poi.idTrack);
				if (poi.tipo==2 && poi instanceof Geocache) {
					newValue.put(KEY_POICACHE, ((Geocache)poi).idGeocache);
					if (((Geocache)poi).fechaLocalizacion != null)
						newValue.put(KEY_POIFOUNDDATE,
								((Geocache) poi).fechaLocalizacion.getTime());
					newValue.put(KEY_POINOTES, ((Geocache) poi).notas);
					newValue.put(KEY_POIURL, ((Geocache) poi).linkGeocache);
					newValue.put(KEY_POIURLNAME, ((Geocache) poi).linkNombreGeocache);
				}


				db.update(DATABASE_TABLE_POIS, newValue, KEY_ID + "=" 
						+ poi.id,null);

				db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" + poi.id,null);

				if (poi.extensiones.size()>0) {
					for (WaypointExtension wptExt : poi.extensiones) {
						newValue.clear();
						newValue.put(KEY_EXTPOI, poi.id);
						newValue.put(KEY_EXTDATA, wptExt.getData());
						newValue.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
						newValue.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
						newValue.put(KEY_EXTTRACK,poi.idTrack);
						db.insert(DATABASE_TABLE_EXT, null, newValue);							
					}
				}
				// Cleared at the end of each pass so that optional fields (name, description,
				// geocache columns) of one waypoint do not carry over into the next.
				newValue.clear();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			close();
		}
	}



	/**
	 * Deletes each waypoint, its extensions and every link row that points to it, in one
	 * transaction.
	 */
	public synchronized void  removeWpts( ArrayList<? extends PuntoInteresMapa> pois) throws android.database.SQLException {
		open();
		try {
			db.beginTransaction();

			// borrar los wpt, sus extensiones y las relaciones
			for (PuntoInteresMapa poi: pois) {
				db.delete(DATABASE_TABLE_POIS,KEY_ID + "=" + poi.id,null);
				db.delete(DATABASE_TABLE_EXT,KEY_EXTPOI + "=" + poi.id,null);
				db.delete(DATABASE_TABLE_TRACKWPT, KEY_WPT + "=" + poi.id,null);			
			}


			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			close();
		}

	}

	public synchronized void removeTracks(ArrayList<Track> tracks, boolean wptTambien) throws android.database.SQLException{
		open();
		try {
			for (Track track: tracks) {
				// Each removal runs its own transaction inside removeTrackInt(), while one
				// open()/close() covers the whole list.
				removeTrackInt(track, wptTambien);
			}
		} finally {
			close();
		}

	}
	/**
	 * Merges tracks into the first id in the list. Segments, waypoints and heart samples of the
	 * others are moved to it, and the other track rows are deleted. Fewer than two ids does
	 * nothing.
	 */
	public synchronized void mergeTracks(ArrayList<Long> tracks) throws android.database.SQLException{
		Long ini;
		if (tracks.size()  > 1) {
			open();
			try {
				db.beginTransaction();
				// The first element is removed from the caller's list. Example: [4, 9, 12] moves
				// everything of 9 and 12 into 4, and the list becomes [9, 12].
				ini = tracks.remove(0);
				for (Long poi: tracks) {
					// Points follow their segment automatically, since trackpoints are keyed by
					// segment id.
					db.execSQL("UPDATE " + DATABASE_TABLE_SEGMENTS + " SET " + KEY_SEGTRACK + "=" + ini + " WHERE " + KEY_SEGTRACK + "=" + poi);
					db.execSQL("UPDATE " + DATABASE_TABLE_POIS + " SET " + KEY_POITRACK + "=" + ini + " WHERE " + KEY_POITRACK + "=" + poi);
					db.execSQL("UPDATE " + DATABASE_TABLE_HEART + " SET " + KEY_HEARTTRACK + "=" + ini + " WHERE " + KEY_HEARTTRACK + "=" + poi);
					db.delete(DATABASE_TABLE_TRACKS,KEY_ID + "=" + poi,null);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				close();
			}
		}
	}

	/**
	 * Single-id form of removeWpts(): deletes the waypoint row, its extensions and its links.
	 */
	public synchronized void removeWpt(long poi) throws android.database.SQLException{
		open();
		try {
			db.delete(DATABASE_TABLE_POIS,KEY_ID + "=" + poi,null);
			db.delete(DATABASE_TABLE_EXT,KEY_EXTPOI + "=" + poi,null);
			db.delete(DATABASE_TABLE_TRACKWPT, KEY_WPT + "=" + poi,null);			
		} finally {
			close();
		}		
	}

	/**
	 * Inserts each waypoint through insertPoi() inside one outer transaction; insertPoi's own
	 * open()/close() only change the nesting counter. Returns how many waypoints were processed.
	 */
	public synchronized int insertPois(ArrayList<? extends PuntoInteresMapa> pois) throws android.database.SQLException {

		int cont=0;	
		open();

		try {
			db.beginTransaction();

			for (PuntoInteresMapa wpt : pois) {
				insertPoi(wpt);
				cont++;
			}

			db.setTransactionSuccessful();
			db.endTransaction();

		}finally{
			close();
		}

		return cont;
	}

	/**
	 * Always inserts a new row, even when poi.id is already set. The new id is stored back on the
	 * object and returned. Extensions are written with exttrack set to poi.idTrack.
	 */
	public synchronized long insertPoi(PuntoInteresMapa poi) throws android.database.SQLException{
		open();
		try {
			ContentValues newTaskValues = new ContentValues();
			if(poi.nombre!=null)
				newTaskValues.put(KEY_POINAME, poi.nombre);

			if(poi.descripcion!=null)
				newTaskValues.put(KEY_POIDESCR,poi.descripcion);
			newTaskValues.put(KEY_POILAT,poi.lat);
			newTaskValues.put(KEY_POILON, poi.lon);
			newTaskValues.put(KEY_POIALT, poi.alt);
			if (poi.time != null)
				newTaskValues.put(KEY_POITIME, poi.time.getTime());
			newTaskValues.put(KEY_POITIPO, poi.tipo);
			newTaskValues.put(KEY_POITRACK, poi.idTrack);
			if (poi.tipo==2 && poi instanceof Geocache) {
				newTaskValues.put(KEY_POICACHE, ((Geocache)poi).idGeocache);
				if (((Geocache)poi).fechaLocalizacion != null)
					newTaskValues.put(KEY_POIFOUNDDATE,
							((Geocache) poi).fechaLocalizacion.getTime());
				newTaskValues.put(KEY_POINOTES, ((Geocache) poi).notas);
				newTaskValues.put(KEY_POIURL, ((Geocache) poi).linkGeocache);
				newTaskValues.put(KEY_POIURLNAME, ((Geocache) poi).linkNombreGeocache);
			}

			poi.id = db.insert(DATABASE_TABLE_POIS, null, newTaskValues);

			if (poi.extensiones.size()>0) {
				for (WaypointExtension wptExt : poi.extensiones) {
					newTaskValues.clear();
					newTaskValues.put(KEY_EXTPOI, poi.id);
					newTaskValues.put(KEY_EXTDATA, wptExt.getData());
					newTaskValues.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
					newTaskValues.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
					newTaskValues.put(KEY_EXTTRACK,poi.idTrack);
					db.insert(DATABASE_TABLE_EXT, null, newTaskValues);							
				}
			}
		} finally {
			close();
		}
		return poi.id;

	}

	

	/**
	 * Returns the waypoints owned by the track followed by those linked to it through tracks_wpts,
	 * all with extensions loaded.
	 */
	public synchronized ArrayList<PuntoInteresMapa> getWptsTrack(Track track) throws android.database.SQLException{
		open();
		ArrayList<PuntoInteresMapa> result;
		try{
			Cursor result4 = db.query(true, DATABASE_TABLE_POIS, 
					new String []{KEY_ID,KEY_POINAME,KEY_POIDESCR,KEY_POILAT,KEY_POILON,KEY_POIALT,KEY_POITIME,KEY_POITIPO,KEY_POIURI,KEY_POITRACK,KEY_POICACHE,KEY_POIFOUNDDATE,KEY_POINOTES,KEY_POIURL,KEY_POIURLNAME},
					KEY_POITRACK + "=" + track.id, null, null,null,null,null);

			result = extractWptsFromCursor(track,result4,false);
			// ahora extraemos las wpt extra de otros tracks
			extraeWptsRedundantes(track.id, result);

		}finally{
			close();
		}
		return result;
	}
	
	
	/**
	 * Links each waypoint to every listed track except its owner. The (trk, wpt) primary key makes
	 * an existing pair fail, so calling this again adds no duplicates.
	 */
	public synchronized void  addWptsTracksRedundante(ArrayList<PuntoInteresMapa> pois,ArrayList<Long> tracks) {
		open();
		try{
			ContentValues newTaskValues = new ContentValues();
			for (PuntoInteresMapa poi: pois) {
				for (long l: tracks) {
					if (l != poi.idTrack) {
						newTaskValues.clear();
						newTaskValues.put(KEY_TRK, l);
						newTaskValues.put(KEY_WPT, poi.id);
						try {
						db.insert(DATABASE_TABLE_TRACKWPT, null, newTaskValues);
						}catch (Exception e){}
					}
				}
			}
		}finally{
			close();
		}
	}

	/**
	 * For each link row of the track, the waypoint is loaded with getWpt(); that nested open()
	 * only raises the counter, because the caller keeps db open.
	 */
	private void extraeWptsRedundantes(long id,ArrayList<PuntoInteresMapa> result) {
		Cursor result4 = db.query(true, DATABASE_TABLE_TRACKWPT, 
				new String []{KEY_TRK, KEY_WPT},
				KEY_TRK + "=" + id, null, null,null,null,null);
		int cont = result4.getCount();
		for (int i =0; i < cont; i++) {
			result4.moveToNext();
			PuntoInteresMapa poi=getWpt(result4.getLong(1));
			result.add(poi);
		}
		result4.close();

	}

	/**
	 * Loads every waypoint. With light, extension rows are not queried.
	 */
	public synchronized ArrayList<PuntoInteresMapa> getAllWpts(boolean light) throws android.database.SQLException{
		open();
		ArrayList<PuntoInteresMapa> result;
		try{
			Cursor result4 = db.query(true, DATABASE_TABLE_POIS, 
					new String []{KEY_ID,KEY_POINAME,KEY_POIDESCR,KEY_POILAT,KEY_POILON,KEY_POIALT,KEY_POITIME,KEY_POITIPO,KEY_POIURI,KEY_POITRACK,KEY_POICACHE,KEY_POIFOUNDDATE,KEY_POINOTES,KEY_POIURL,KEY_POIURLNAME},
					null, null, null,null,null,null);
			result = extractWptsFromCursor(null,result4,light);
		}finally{
			close();
		}
		return result;
	}
	
	/**
	 * Type 2 goes through extractGeosFromCursor(), so the result holds only Geocache objects;
	 * other types give plain waypoints.
	 */
	public synchronized ArrayList<? extends PuntoInteresMapa> getAllWptsTipo(int tipo,boolean light) {
		open();
		ArrayList<? extends PuntoInteresMapa> result;
		try{
			Cursor result4 = db.query(true, DATABASE_TABLE_POIS, 
					new String []{KEY_ID,KEY_POINAME,KEY_POIDESCR,KEY_POILAT,KEY_POILON,KEY_POIALT,KEY_POITIME,KEY_POITIPO,KEY_POIURI,KEY_POITRACK,KEY_POICACHE,KEY_POIFOUNDDATE,KEY_POINOTES,KEY_POIURL,KEY_POIURLNAME},
					KEY_POITIPO + "=" + tipo, null, null,null,null,null);
			if (tipo==2)
				result = extractGeosFromCursor(result4,light);
			else
				result = extractWptsFromCursor(null,result4,light);
		}finally{
			close();
		}
		return result;
	}

	/**
	 * Returns null when no waypoint has this id. Extensions are always loaded.
	 */
	public synchronized PuntoInteresMapa getWpt(long _id) throws android.database.SQLException{
		PuntoInteresMapa result=null;
		open();
		try{
			Cursor result4 = db.query(true, DATABASE_TABLE_POIS, 
					new String []{KEY_ID,KEY_POINAME,KEY_POIDESCR,KEY_POILAT,KEY_POILON,KEY_POIALT,KEY_POITIME,KEY_POITIPO,KEY_POIURI,KEY_POITRACK,KEY_POICACHE,KEY_POIFOUNDDATE,KEY_POINOTES,KEY_POIURL,KEY_POIURLNAME},
					KEY_ID + "=" + _id, null, null,null,null,null);
			int cont = result4.getCount();
			if (cont > 0) {
				result4.moveToNext();
				result = extractWptFromCursor(null,result4,false);
			}
			result4.close();
		}finally{
			close();
		}
		return result;
	}


	/**
	 * Reads every row of the cursor into a list in cursor order and closes the cursor, so callers
	 * must not use it afterwards.
	 */
	private synchronized ArrayList<PuntoInteresMapa> extractWptsFromCursor(Track track,Cursor result4,boolean light) {
		PuntoInteresMapa poi;
		ArrayList<PuntoInteresMapa> pois;
		int cont = result4.getCount();
		pois = new ArrayList<PuntoInteresMapa>(cont);
		for (int i = 0; i < cont; i++) {
			result4.moveToNext();
			poi = extractWptFromCursor(track,result4,light);
			pois.add(poi);
		}			
		result4.close();

		return pois;
	}

	/**
	 * Rows that do not produce a Geocache are skipped, so the list can be shorter than the
	 * cursor's row count.
	 */
	private synchronized ArrayList<Geocache> extractGeosFromCursor(Cursor result4,boolean light) {
		PuntoInteresMapa poi;
		ArrayList<Geocache> pois;
		int cont = result4.getCount();
		pois = new ArrayList<>(cont);
		for (int i = 0; i < cont; i++) {
			result4.moveToNext();
			poi = extractWptFromCursor(null,result4,light);
			if (poi instanceof Geocache)
				pois.add((Geocache) poi);
		}
		result4.close();

		return pois;
	}

	/**
	 * Converts the current pois row: type 2 becomes a Geocache with its extra columns, and any
	 * other type becomes a PuntoInteresMapa tied to track. The column positions follow the
	 * projection used by every pois query in this class.
	 */
	private synchronized PuntoInteresMapa extractWptFromCursor(Track track, Cursor result4, boolean light) {
		PuntoInteresMapa poi;
		if (result4.getInt(COL_POITIPO) == 2) {
			poi = new Geocache(null, 0, 0, result4.getDouble(COL_POILON),
					result4.getDouble(COL_POILAT), (float) result4.getDouble(COL_POIALT),
					new Date(result4.getLong(COL_POITIME)), result4.getInt(COL_POITIPO),
					result4.getString(COL_POINAME), result4.getString(COL_POIDESCR),
					result4.getString(COL_POICACHE),
					result4.getString(COL_POIURLNAME),result4.getString(COL_POIURL),
					result4.getString(COL_POINOTES),null);
			// A found date of 0 means none was set, so fechaLocalizacion is left as the
			// constructor set it.
			Long ll =result4.getLong(COL_POIFOUNDDATE);
			if (ll != null && ll != 0)
				((Geocache)poi).fechaLocalizacion = new Date(ll);

		} else {
			poi = new PuntoInteresMapa(track, 0, 0, result4.getDouble(COL_POILON),
					result4.getDouble(COL_POILAT), (float) result4.getDouble(COL_POIALT),
					new Date(result4.getLong(COL_POITIME)), result4.getInt(COL_POITIPO),
					result4.getString(COL_POINAME), result4.getString(COL_POIDESCR));
		}
		// COL_POINAME - 1 is 0, the _id column of the pois projection.
		poi.id = result4.getLong(COL_POINAME-1);

		poi.idTrack = result4.getLong(COL_POITRACK);
		String uri = result4.getString(COL_POIURI);
		// A NULL photo URI keeps whatever default uriFoto already holds.
		if (uri != null) poi.uriFoto = uri;

		if (!light) {
			// extraemos las extensiones
			Cursor result5 = db.query(true, DATABASE_TABLE_EXT, 
					new String []{KEY_ID,KEY_EXTPOI,KEY_EXTTIPO,KEY_EXTSUBTIPO,KEY_EXTDATA,KEY_EXTTRACK},
					KEY_EXTPOI + "=" + poi.id, null, null,null,null,null);
			int cont7 = result5.getCount();
			for (int iii = 0; iii < cont7; iii++) {
				result5.moveToNext();
				// The stored ordinal indexes TIPO.values(), so reordering or inserting enum
				// constants would change the meaning of rows already stored.
				WaypointExtension wptExt = new WaypointExtension(WaypointExtension.TIPO.values()[result5.getInt(COL_EXTTIPO)],
						result5.getString(COL_EXTDATA),result5.getInt(COL_EXTSUBTIPO));

				poi.extensiones.add(wptExt);
			}
			result5.close();
		}
		return poi;
	}




}
