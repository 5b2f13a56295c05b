/*
 * Represents a map waypoint: its position (inherited from PuntoMapa), time, numeric type, name,
 * description, photo URI, database id and owning track, plus the icon bitmaps chosen from a shared
 * type catalogue. Instance and static helpers read, insert, update and remove waypoints through
 * the TrackDBAdapter singleton. Some of these helpers swallow SQLException and return a default,
 * while others let it propagate. The nested TiposWpts catalogue fills itself on first lookup from
 * two resource arrays and an optional text file of custom names. setIcono and getTipo resolve a
 * waypoint's numeric type against that catalogue.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.TrackDBAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * Waypoint on the map with a type, name, description and optional owning track; some DB helpers
 * swallow SQLException.
 */
public class PuntoInteresMapa extends PuntoMapa {
	
	public static final int NOTRACK = -1;
	public static final int WAIPOINT = 1;
	public static final int GEOCACHE = 2;
	public static final int PHOTO = 3;
	/**
	 * Display density factor, read once when the class loads; tap scales its touch tolerances by
	 * it.
	 */
	private	static float dips = AppStatus.getInstance().dips;

	public Date time;
	public int tipo;
	public String nombre;
	public String descripcion;
	public String uriFoto;
	
	/**
	 * -1 marks a waypoint with no database row; createInDB checks it after insertPoi to detect a
	 * failed insert.
	 */
	public long id = -1;
	/**
	 * Equals NOTRACK when no track was given; otherwise the constructor copies the track's id
	 * here.
	 */
	public long idTrack = -1;	
	public TIPO tipoPunto = TIPO.NORMAL;
	
	public Bitmap icono;
	public Bitmap shadow;
	public ArrayList<WaypointExtension> extensiones = new ArrayList<WaypointExtension>(); 
	private static Bitmap shadowIc;
	private static Bitmap pin_ruta;
	static {
		AppStatus ctx = AppStatus.getInstance();
		shadowIc = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin_shadow);
		pin_ruta = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin2);
	}
	public Track track;

	public enum TIPO {
		NORMAL,	TRACK
	}
	
	public PuntoInteresMapa(Track track, int x, int y, double lon, double lat,float alt,Date time, int tipo, String nombre, String descripcion) {
		super(x, y, lon, lat,alt);
		this.time = time;
		this.tipo = tipo;
		this.nombre = nombre;
		this.descripcion = descripcion;		
		if (track!=null)
			this.idTrack = track.id;
		this.track = track;
	}
	
	/**
	 * Hit test in screen pixels. The target centre sits half the icon height above the point, and
	 * the 20 by 25 dip tolerances shrink as zoom grows. Example: zoom 2, dips 1 and a 40 px icon
	 * give ±10 px horizontally and ±12.5 px around y minus 10.
	 */
	public boolean tap(int x, int y, float zoom){
		float scaleX 	= (1/zoom);
		float scaleY 	= (1/zoom);
		int altura = 0;
		if (icono!=null)
			altura= icono.getHeight()/2;
		return  (Math.abs(this.x-x)< 20*scaleX*dips) && 
				(Math.abs(this.y - altura*scaleY-y) < 25*scaleY*dips) ;
	}
		
	/**
	 * Devuelve tipo del waypoint
	 * @return
	 */
	public String getTipo(){
		String tipoString;
		// Unknown ids resolve to the catalogue's dummy entry, so the Waypoint text applies only
		// when the lookup yields null.
		TiposWpts.TipoWpt tp = tiposWpts.getTipoWpt(this.tipo);
		if (tp==null)
			tipoString = "Waypoint";
		else 
			tipoString = tp.nombre;
		return tipoString;		
	}
	
	/**
	 * Establece el icono 
	 * 
	 * @param ruta
	 */
	public void setIcono(boolean ruta){
		int tipoIcono = this.tipo;
		
		// Inside a route, type 1 and any lower type all use the icon of type 0.
		if (ruta && this.tipo<=1 )
			tipoIcono = 0; // esto es para que siempre que estemos dentro de ruta tenga icono waypoint
		
		TiposWpts.TipoWpt tw = tiposWpts.getTipoWpt(tipoIcono);
		if (tw!=null){
			Bitmap[] res = tw.getIcono();
			this.icono = res[0];
			this.shadow = res[1];
		}else {
			// No catalogue entry: fall back to the route pin with the shared shadow.
			this.icono = pin_ruta;
			this.shadow = shadowIc;
		}
	}
	
	/**
	 * A failed write leaves id at -1 and shows the database error message.
	 */
	public void createInDB(){
		// SQLException is swallowed here; the id check below is the only failure signal.
		try {
			TrackDBAdapter.getTrackDBAdapter().insertPoi(this);
		} catch (SQLException e) {}
		if (id == -1)
			Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
	}
	/**
	 * SQLException from the adapter propagates to the caller unchanged.
	 */
	public void removeFromDB(){
		try {
			TrackDBAdapter.getTrackDBAdapter().removeWpt(this.id);
		} catch (SQLException e) { throw e; }
	}
	
	/**
	 * Writes this waypoint's current fields back; SQLException propagates.
	 */
	public void updateFromDB(){
		try {
			TrackDBAdapter.getTrackDBAdapter().updateWpt(this);
		} catch (SQLException e) { throw e; }
	}
	
	
	/***
	 * Agrega a la lista los waypoints de la BD con los ids indicados.
	 * @param add
	 */
	public static ArrayList<PuntoInteresMapa> addPuntosFromDB(ArrayList<PuntoInteresMapa> add, long[] wpts){
		// A null list, null ids or no ids return the input untouched. Ids with no matching row are
		// skipped, and hits are appended to the same list in id order.
		if (add==null || wpts==null || wpts.length==0 )return add;
		
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		PuntoInteresMapa poi;
		
		try {
			for (int i=0;i<wpts.length;i++){
				poi = db.getWpt(wpts[i]);
				if (poi!=null)
					add.add(poi);
			}
		} catch (SQLException e) { throw e; }
		return add;		
	}
	
	public static PuntoInteresMapa poiFromDB(long poi_id) {
		PuntoInteresMapa poi = null;
		// Negative ids never reach the database; a missing row or an SQLException yields null.
		if(poi_id > -1) {
			TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();			
			try {
				poi = db.getWpt(poi_id);
			} catch (SQLException e) {
			}
		}
		return poi;
	}
	
	/**
	 * Agrega poi a los tracks
	 * 
	 * @param pois
	 * @param tracks
	 */
	public static void addWptsTracksRedundante(ArrayList<PuntoInteresMapa> pois, ArrayList<Long> tracks){
		// When either list is empty there is nothing to link, so the database is not touched.
		if (pois.size()==0 || tracks.size()==0)return;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			db.addWptsTracksRedundante(pois,tracks);
		} catch (SQLException e) { throw e; }	
	}	
	
	public static void removeFromDB(ArrayList<? extends PuntoInteresMapa> add){
		if (add==null)return;
		
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			db.removeWpts(add);
		} catch (SQLException e) { throw e; }
	}
	
	public static int addToDB(ArrayList<? extends PuntoInteresMapa> add){
		// Returns the count reported by insertPois, or 0 for a null list or an SQLException.
		if (add==null)return 0;
		
		int cont = 0;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			cont = db.insertPois(add);
		} catch (SQLException e) {}
		
		return cont;
	}
	
	public static void updateDB(ArrayList<? extends PuntoInteresMapa> add){
		if (add==null)return;
		
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			db.updatePois(add);
		} catch (SQLException e) { throw e; }
		return;
	}

	public static ArrayList<? extends PuntoInteresMapa> puntosFromDB(int tipo, boolean light){
		ArrayList<? extends PuntoInteresMapa> res;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			// Type -1 requests every waypoint and the light flag is passed through; an
			// SQLException yields an empty list rather than null.
			if (tipo==-1)
				res =  db.getAllWpts(light);
			else
				res = db.getAllWptsTipo(tipo, light);								
		} catch (SQLException e) {
			res = new ArrayList<PuntoInteresMapa>(0);
		}
		return res;
	}

	/**
	 * Subclass whose guarda flag starts as true.
	 */
	public static class FakePuntoInteresMapa extends PuntoInteresMapa{
		public boolean guarda;
		public int despl;
		public FakePuntoInteresMapa( Track track,int x, int y, double lon, double lat, float alt, Date time, int tipo, String nombre, String descripcion) {
			super(track,x,y,lon,lat,alt,time,tipo,nombre,descripcion);
			guarda = true;
		}
	}
	
	/**
	 * One catalogue shared by every waypoint.
	 */
	static public final TiposWpts tiposWpts = new TiposWpts();
	static public class TiposWpts {
		
		/**
		 * An empty list means not loaded: each lookup calls inicializa first, and clear forces a
		 * reload on the next access.
		 */
		private ArrayList<TipoWpt> tipos = new ArrayList<TipoWpt>();
		private TipoWpt tipoDummy;
		
		public class TipoWpt implements Comparable<TipoWpt>{
			public final int index;
			public final int id;
			public final int tipo;// tipo 0 iconos personalizados en app, 1 en app2, 2 en archivo externo
			public final String nombre;
			
			private static final int NUM_WPT = 1000;
			
			private boolean hasShadow;
			/**
			 * Held weakly so the bitmap can be reclaimed; getIcono rebuilds it when it is gone or
			 * recycled.
			 */
			private WeakReference<Bitmap> icono;
			
			public TipoWpt(int index, int id, int tipo, String nombre){
				this.index = index;
				this.id = id;
				this.tipo = tipo;
				this.nombre = nombre;
			}
			
			/**
			 * A cache hit pairs the icon with the shared shadow only if hasShadow was set by the
			 * last load; loading passes id, not the list index, to getBitmapFromType.
			 */
			public Bitmap[] getIcono(){
				if (icono!=null){
					Bitmap bm = icono.get();
					if (bm!=null && !bm.isRecycled()){
						Bitmap bms[] = new Bitmap[2];
						bms[0] = bm;
						bms[1] = (hasShadow)?shadowIc:null;
						return bms;
					}
				}
				Bitmap bm[] = getBitmapFromType(id);
				icono = new WeakReference<Bitmap>(bm[0]);
				return bm;
			}
			
			private Bitmap[] getBitmapFromType(int index){
				Bitmap bms[] = new Bitmap[2];
				AppStatus ctx = AppStatus.getInstance();				
				
				String res[] = null;
				// Type 0 indexes the first name array by id directly. Type 1 ids start at NUM_WPT,
				// so id 1005 reads entry 5 of the second array.
				if (tipo==0)
					res = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt);
				else if (tipo==1){
					index = index - NUM_WPT;
					res = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt2);
				}else {
					// External icons are read from customWpts plus nombre plus .png and scaled to
					// 32 by 40 dips. Any failure in decoding or scaling falls back to pin1, and no
					// shadow is returned.
					try {
						Bitmap bm = BitmapFactory.decodeFile(ctx.customWpts + nombre + ".png");
						bms[0] = Bitmap.createScaledBitmap(bm, (int)(32f*ctx.dips), (int)(40f*ctx.dips), false);
						return bms;
					} catch (Exception e) {				
					} 
					int resId = R.drawable.pin1;
					bms[0] = bitmapFromRes(ctx, resId);				
					return bms;
				}

				int resId = R.drawable.pin1;
				try {
					// Resolves the drawable by reflection from the name stored in the array; an
					// unknown name or an out-of-range index keeps pin1.
					resId = com.obdera.oruxmapsbeta.R.drawable.class.getField(res[index]).getInt(null);
				} catch (Exception e) {}
				bms[0] = bitmapFromRes(ctx, resId);
							
				// Only the pin drawables get a shadow; hasShadow records this for later cache
				// hits.
				if (resId == R.drawable.pin1 || resId == R.drawable.pin2){
					hasShadow = true;
					if (shadowIc == null)
						shadowIc = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin_shadow);
					bms[1] =  shadowIc;
				}else bms[1] = null;
				
				return bms;
			}
			private Bitmap bitmapFromRes(Context ctx, int resId){
				Bitmap bm;
				try {
					bm = BitmapFactory.decodeResource(ctx.getResources(), resId);
				} catch (Exception e) {
					bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin1);
				}
				return bm;
			}
			
			@Override
			public int compareTo(TipoWpt another) {
				// A higher tipo sorts first (external, then the second set, then built-in), with
				// ties broken by name.
				if (this.tipo!=another.tipo)
					return another.tipo - this.tipo;
				else return this.nombre.compareTo(another.nombre);
			}			
		}

		public ArrayList<TipoWpt> getTiposWpt(){
			if (tipos.size()==0) inicializa();	
			return tipos;
		}
		public String[] getTiposWptArray(){
			if (tipos.size()==0) inicializa();
			String t[] = new String[tipos.size()];
			for (int i=0;i<t.length;i++)
				t[i] = tipos.get(i).nombre;
			return t;
		}
		
		private void inicializa(){
			Context ctx = AppStatus.getInstance();
			int[] tipos;
			String[] tipos_n;			

			tipos = ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i);
			tipos_n = ctx.getResources().getStringArray(R.array.entries_tipos_wpt);
			for (int i=0;i<tipos.length;i++)
			{
				TipoWpt tp = new TipoWpt(i,tipos[i],0,tipos_n[i]);
				this.tipos.add(tp);
			}
			// Fallback returned by both getTipoWpt overloads when nothing matches: the first
			// built-in name, with id 0.
			tipoDummy = new TipoWpt(0,0,0,tipos_n[0]);
			
			tipos = ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i2);
			tipos_n = ctx.getResources().getStringArray(R.array.entries_tipos_wpt2);
			if (tipos!= null && tipos_n!= null){
				for (int i=0;i<tipos.length;i++)
				{
					TipoWpt tp = new TipoWpt(i,tipos[i],1,tipos_n[i]);
					this.tipos.add(tp);
				}
			}
			
			// leer de fichero
			try {
				// Custom names get ids of 10000 plus their position in the file; a missing file or
				// a read error just adds none.
				tipos_n = leeParams(getIS("customwpts.txt"));
				if (tipos_n!=null)
					for (int i=0;i<tipos_n.length;i++)
					{
						TipoWpt tp = new TipoWpt(i, i + 10000 ,2,tipos_n[i]);
						this.tipos.add(tp);
					}
			} catch (Exception e) {}
			
			// Sorting reorders entries, so a TipoWpt's index is its position within its own
			// source, not within this list.
			Collections.sort(this.tipos);
		}
		
		/**
		 * Linear search by id: the first match wins, and unknown ids return tipoDummy.
		 */
		public TipoWpt getTipoWpt(int id){
			if (tipos.size()==0) inicializa();
			TipoWpt tp; 
			for (Iterator<TipoWpt> it = tipos.iterator();it.hasNext();){
				tp = it.next();
				if (tp.id==id)
					return tp;
			}
			return tipoDummy;
		}
		public TipoWpt getTipoWpt(String nombre){
			if (tipos.size()==0) inicializa();
			TipoWpt tp; 
			for (Iterator<TipoWpt> it = tipos.iterator();it.hasNext();){
				tp = it.next();
				if (tp.nombre.equals(nombre))
					return tp;
			}
			return tipoDummy;
		}
		public void clear(){
			tipos.clear();
		}
	}

	/**
	 * A file in the customWpts directory takes precedence. Otherwise, or if that file cannot be
	 * opened, the bundled asset of the same name is used, and null is returned if neither opens.
	 */
	private static  InputStream getIS(String file){		
		InputStream is = null;
		File customDir = new File(AppStatus.getInstance().customWpts);
		File f_customWpts = new File(customDir, file);
		if (f_customWpts.exists()){
			try {
				is = new FileInputStream(f_customWpts);
			} catch (FileNotFoundException e) {
				try {			
					is = AppStatus.getInstance().getAssets().open(file);
				} catch (IOException exe) {}
			}
		} else {
			try {is = AppStatus.getInstance().getAssets().open(file);} 
			catch (IOException e) {}
		}			
		return is;
	}
	private static  String[] leeParams(InputStream is) throws Exception{				
		String[] res;
		
		ArrayList<String> kml = new ArrayList<String>();		
		BufferedReader br;
		br = new BufferedReader(new InputStreamReader(is));
		String strLine;
		while ((strLine = br.readLine())!=null){
			// Lines starting with # and empty lines are skipped; kept lines are trimmed, and the
			// stream is closed after reading.
			if (!strLine.startsWith("#") && strLine.length()>0)
				kml.add(strLine.trim());
		}						
		is.close();
		res =  new String[kml.size()];
		kml.toArray(res);
		return res;
	}

}
