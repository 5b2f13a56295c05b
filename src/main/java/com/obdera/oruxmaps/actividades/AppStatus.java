/*
 * Holds app-wide settings and runtime state as public fields of the Android Application object,
 * which other code reaches through the static getInstance. At startup onCreate stores the instance
 * and applies the saved locale. It then asks PrefManager to restore preferences, reads the display
 * density and, if enabled, registers a crash-trace handler. Most fields carry only defaults here,
 * so their values depend on what restorePreferences sets.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import com.nullwire.trace.ExceptionHandler;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.utilidades.AltitudeTool;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.util.Locale;

public class AppStatus extends Application
{
	public final static boolean DEBUG=false;
	public final static boolean BETA=true;
	
	public static final boolean TINYLOC=false;
	public static final boolean DONATE_VERSION=false;
	public static final boolean DEBUG_MSG=true;
	
	/**
	 * Converts speeds into the chosen display unit: coef gives a multiplier and convert maps one
	 * input value.
	 */
	public interface VeloConverter{
		double coef();
		double convert(double in);
	};
	
	public AltitudeTool.SERVICE alt_serv=AltitudeTool.SERVICE.MAPQUEST;
	public String unitsAlt,unitsDist,unitsVelo,unitsVVelo;
	public double coefUnitsAlt=1,coefUnitsDist=1, coefUnitsVVelo=1;
	public VeloConverter veloConverter;
	public int unitsCoord;
	/**
	 * Integer.MAX_VALUE is the default until preferences supply a value.
	 */
	public int autoLoadMapInt=Integer.MAX_VALUE;
	public boolean precision=true;
	
	public String  directorioMapas,directorioRutas,directorioCaches,perfilActual,locale;
	public String ultimoMapa, ultimoMapaOff;
	public String externalGpsMac,heartRateMac;
	public int		ultimoMapa_lat,ultimoMapa_lon,ultimoMapa_zoom,wake_screen=10,colorDash,fondoDash;
	public long 	delay,cache_min,cache_max,autoTime,updateMultitrack;
	public float	autoDist, lettersize, brilloPantalla,dips,mapsforge_size;
	public int 		modoCursor, defTrackTipo, diasBk, autosave, modoMapa;
	public boolean  alwCompass,mapaBlanco, useFixedAvgSpeed, autoLoadMap, autoLoadMapAlways, zoomAutoload,
	okmap,vibraTot, totales, vibraBoton, firstTime, largos, skip_info, skip_info2, sknt, antPlus;
	/**
	 * Starts with three entries of 1000; the other button arrays stay null until assigned
	 * elsewhere.
	 */
	public int[] 	dash_up={1000,1000,1000},
	            	          botonesUp,botonesDown,botonesLeft,botonesRight; 
	public boolean 	noStatusBar,
					_3DActivo,
					viewCursor,
					trackBallActivado,
					mueveCursor,muestra_dash_up,
					retryExtGps,
					reportarErrores,
					zoom_vol_en,
					volume_max;
	public boolean nemeaOn, autorotation, barometer;
	public int zoom_vol, zoom_keys,zoom_pinch;

	public boolean activaSonidoWpts,soloPuntoWpt, firstLastWpt, muestraPrimerPuntoRuta,
				autohide, autohideUp, ledNotify, pideDatosTrack, alwaysOnOnLogging, autoWpt;
	public double 	sun;
	
	public int tracksDBVersion, preZoom;
	public double avgSpeed;
	
	public boolean hayTrazaError=false;
	public boolean muestraEscala,muestraDistanciaUltimaPosicion,zoom_center,hide, skipDBTest, oldFlavour;
	
	
	public int modoOrden=-1;
	public boolean dropDown;
	public Datum datum=DatumFactory.defaultDatum;
	
	/**
	 * Read once when the application object is constructed, not on each access.
	 */
	public String sdcard=Environment.getExternalStorageDirectory().getAbsolutePath(); 
	private MyLogger log;
	// Components Activity Status
	public int[][] tripComputerViewsUp=new int[4][],tripComputerViewsDown=new int[4][];

	public boolean dash2=false;
	
	public int versionCode; public String mmtact,mmtpripub; //MapMyTracks
	public int routeColor,route2Color,grosorRoute,grosorTrack,pathColor,pathColor2, letterColor, letterGraphColor,
	delayGPSScrolling; public boolean jumpCheckSum=false, rutaPathEffect;
	
	/**
	 * 2*60*1000 evaluates to 120000.
	 */
	public int factorAlarmaGps=4, minTimeAlarmaGps=2*60*1000, distanciaAlarmaRuta, distanciaAlarmaWpt;
	public double distanciaAlarmaRutaStop;
	/**
	 * BETA is true, so minTGPS starts at 0; with BETA false it would start at 6000.
	 */
	public int minTGPS=AppStatus.BETA?0:6000
			,minDGPS //m
			,distanciaPrecisionGPS; //m
	public boolean canLiveTracking;
	public boolean liveTracking=false;
	public String customCursor, customWpts;
	public boolean exportaKML,exportaGPX;
		
	/**
	 * Both managers come from static getters at construction time, before onCreate runs.
	 */
	public MapasManager mapasOffManager=MapasManager.getMapasManager();
	public MapaUrlManager2 mapasOnManager=MapaUrlManager2.getMapaUrlManager2();
	public boolean ringPrimerGpsOn, ringAlarmaNoGpsOn;
	public String ringPrimerGps, ringAlarmaNoGps; //file name
	public boolean tts=true;
	public int ttsDistance=1000;
	
	public int maxWptAlarm=4;
	
	public int graphBGColor=0xffffffff;
	
	public double pstb=1013.25;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Build.VERSION.SDK is a string, so it is parsed into an int here.
		versionAndroid = Integer.parseInt(Build.VERSION.SDK);
		// Assigned before the locale and preference steps, so getInstance already returns this
		// object while they run.
		status=this;
		locale=PrefManager.getLocale();
		// Must follow the assignment above, since setLocale reads the locale field.
		setLocale();
		log = MyLogger.getLogger();
		log.log(System.currentTimeMillis()+"-->Created\n");
		restorePreferences();
		// Taken after restorePreferences, so this density replaces any dips value set during the
		// restore.
		dips=getResources().getDisplayMetrics().density;

		// Registration only happens when the restored preferences enable error reporting. Any
		// exception is ignored so that startup continues, and hayTrazaError keeps whatever
		// register returned.
		if (reportarErrores)
			try{hayTrazaError=ExceptionHandler.register(this, "http://crash-reports.example/tracelogs/server.php");}
			catch(Exception e){}
		
	}
	public void restorePreferences(){
		PrefManager.restorePreferences();
	}

	public void setLocale() {
		// The value "--" leaves the system default locale untouched.
		if (!"--".equals(locale)){
			Locale locale2 = new Locale(locale); 
			Locale.setDefault(locale2);
			Configuration config = new Configuration();
			config.locale = locale2;
			// Updating the base context's resource configuration makes later resource lookups
			// resolve in the chosen language.
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

	}
	
	public int versionAndroid;
	/**
	 * Returns null until onCreate has run.
	 */
	public static AppStatus getInstance(){
		return status;
	}
	static private AppStatus status;

}
