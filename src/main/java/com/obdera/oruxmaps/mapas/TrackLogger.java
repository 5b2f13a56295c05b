/*
 * Keeps one app-wide logger that receives GPS fixes, filters and smooths them, appends accepted
 * points to the current Track segment with running statistics, and draws the track and its
 * waypoints on the map. Fixes arrive through onLocationChanged into callBackGPS, which corrects
 * altitude and checks accuracy, then hands good fixes to guardaLocation. That method extends the
 * path and the distance, time, speed and climb totals, then rebuilds the formatted strings that
 * the Observable getters return by index. empiezaTracking starts the GPS and sets the tracking and
 * logging flags; terminaTracking clears them. Timers, a calibration thread and a network listener
 * share these fields with the drawing code through the Track read/write locks.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmaps.utilidades.Geoid;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.SunriseSunset;
import com.obdera.oruxmaps.utilidades.TTSService;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides its own track, it forwards drawing, zoom, shift, preference and pause calls to whichever
 * optional services startService has started, each held in its own field and null when stopped.
 */
public class TrackLogger implements Pintable, LocationListener, Observable, BarometerSensor.BarometerObserver{

	private static final String TAG = "oruxmaps--" + TrackLogger.class.getSimpleName() + "-->";
	
	/**
	 * Selects which optional service startService, stopService and updateObservableService act on.
	 */
	public static enum SERVICE {MULTITRACKING,VARIO,LIVETRACKING,OKMAPTRACKING}
	// Fix frequently used strings 
	private final String defVal = "---";
	/**
	 * Placeholder for a missing decimal part, paired with defVal for the missing integer part in
	 * the *Dec strings below.
	 */
	private final String defDec = ".00";

	// Unico punto track esta clase
	private static TrackLogger instance;		
	/**
	 * Track being recorded; resetTrack and setTrack replace it, and it stays null until init runs
	 * after construction.
	 */
	public Track track;
	/**
	 * Projects lat/lon to map pixels; while null, no path is built and waypoints keep their old
	 * pixel positions.
	 */
	protected Translator traductor;
	/**
	 * Used by callBackGPS to correct GPS altitude when status.nemeaOn is set and no barometer
	 * overrides it.
	 */
	protected final Geoid geoid = new Geoid();

	// captura puntos
	private Timer timer;
	/**
	 * Used here only for the network provider and its one-shot listener; GPS updates go through
	 * GpsManager.
	 */
	protected LocationManager locationManager;	

	/**
	 * Repeating timer for the lost-signal alarm, recreated or cleared by scheduleAlarm.
	 */
	private Timer alarmGPS;

	/**
	 * Distance already announced by TTS, always a whole multiple of status.ttsDistance, so each
	 * step is spoken once.
	 */
	private double distTts;	
	/**
	 * tracking means the GPS listener is active; logging means accepted fixes are stored.
	 * empiezaTracking only sets logging together with tracking, and terminaTracking can clear
	 * logging while leaving tracking on.
	 */
	protected boolean logging, tracking ;
	/**
	 * Set by callBackGPS for every fix whatever its accuracy. It is null before the first fix and
	 * again after terminaTracking(0) or the start of a barometer calibration.
	 */
	private Location fix; // resultado GPS bueno (precision r-x m)
	/**
	 * coordActualesGPS is the last stored point and coordPasadasGPS the one before it.
	 * coordPasadasGPSAltitud is the slope reference, which only moves after 150 m of travel.
	 */
	private Location coordActualesGPS,coordPasadasGPS,coordPasadasGPSAltitud;
	/**
	 * Degrees, truncated from Location.getBearing of the last accurate fix.
	 */
	public int rumbo;
	public float tmgVal;
	/**
	 * Metres per second from Location.getSpeed; formatted through status.veloConverter.
	 */
	public float velocidad;
	/**
	 * Smoothed altitude in metres, also written back into the stored Location.
	 */
	public double altitud;
	public int pendiente;
	public double vVelocidad;
	/**
	 * Horizontal metres per metre of altitude change over the last 150 m step; computed in
	 * guardaLocation and shown only while the vario service runs.
	 */
	private double fineza;

	/**
	 * Segment length that triggers an automatic split in guardaLocation; 0 disables it. timeAuto
	 * is the split period in milliseconds.
	 */
	private float distAuto;
	private long timeAuto;
	/**
	 * True while resetAutoBarometro's thread runs. It stops points from being stored and lets raw
	 * GPS altitude through instead of the barometer value.
	 */
	private boolean calibrandoBarometro;
	/**
	 * True while the GPS has been restarted with no time or distance limit to wait for a fix
	 * accurate enough; callBackGPS restores normal limits once one arrives.
	 */
	protected boolean gpsPrecisionListenerActivo;
	
	/**
	 * Fix time of the last periodic database save; compared with cadaXMinLog.
	 */
	private long lastPointSaved;
	/**
	 * Wall-clock time of the last barometer calibration, the start of the correction ramp in
	 * resetTrackAltitudes.
	 */
	private long ultimoCalibradoBarometro;
	/**
	 * Fix time of the previous processed fix, the base for adding stationary time.
	 */
	private long lastTimeNoMov;
	/**
	 * gpsStatus selects one of three profiles (see setStatusGps). The *Real fields are the values
	 * in effect: minimum time in ms, minimum distance in m, and accuracy limit in m.
	 * minTimeAlarmGps is the no-signal alarm threshold in ms.
	 */
	protected int gpsStatus, minDGPSReal, minTGPSReal, minTimeAlarmGps,distanciaPrecisionGPSReal	;
	/**
	 * Milliseconds between periodic database saves of the track.
	 */
	protected long cadaXMinLog;

	// display
	protected float zoom = 1;
	/**
	 * When false, pintate draws nothing at all, including the services.
	 */
	protected boolean pintate = true;
	/**
	 * Track polyline in map-pixel coordinates. Each segment starts with moveTo so segments are not
	 * joined; it is rebuilt fully by actualizaPosicionamiento and extended point by point by
	 * anyadePunto.
	 */
	protected Path path = new Path();
	protected Paint pathPaint = new Paint();
	protected Paint letterPaint = new Paint();
	/**
	 * Bitmap anchor offsets in pixels, scaled by screen density in reIniciaTrackLog.
	 */
	protected int xMarker,yMarker, xyMarker;
	protected int xSMarker,ySMarker;
	/**
	 * Single-dot marker drawn instead of waypoint icons when status.soloPuntoWpt is set.
	 */
	protected Bitmap soloPunto;
	/**
	 * Degrees added to every latitude and longitude before projection, for the track, the
	 * waypoints and new points alike.
	 */
	protected double shiftLat,shiftLon;
	/**
	 * Source chosen by the last activaGPS call, reused whenever the GPS is restarted internally.
	 */
	private boolean externalGps;

	/**
	 * Exists only while logging with TTS enabled; created in empiezaTracking or resetPreferences,
	 * destroyed in terminaTracking or when TTS is switched off.
	 */
	private TTSService mTts;
	/**
	 * Receives refresh messages and the calibration result; every use checks for null first.
	 */
	private Handler uiHandler;

	protected AppStatus status;
	
	//Listener method one
	protected ArrayList<CallMeLocation> listaCalls;
	
	//servicios
	protected TrackingService ts ; 
	protected VarioService vs ; 
	protected LiveTrackingService ls;
	protected OkMapLiveTrackingService os;
	private BarometerSensor barometer;
	
	
	
	public boolean isLogging(){return logging;}
	public boolean isTracking(){return tracking;}	
	
	
	/**
	 * Stores the offsets and passes them to the running services. The existing path is not
	 * re-projected here, so it changes only on the next actualizaPosicionamiento.
	 */
	public void setShifts(double lat, double lon){
		shiftLat = lat;
		shiftLon = lon;
		if (ts!=null) ts.setShifts(lat,lon);
		if (ls!=null) ls.setShifts(lat,lon);
		if (os!=null) os.setShifts(lat,lon);
	}
	
	/**
	 * Gets the service singleton, starts it and, for the drawing services, makes it visible.
	 * Returns false without touching the field when that service's capable() reports no support.
	 */
	public boolean startService(SERVICE ser,Object... params){
		boolean ok = true;
		switch (ser){
			case MULTITRACKING: 
				if (TrackingService.capable()){
					ts = TrackingService.getTrackingService();
					ts.start();
					ts.setPintate(true);					
				}
				else ok = false;
			break;
			case VARIO: 
				if (VarioService.capable()){
					vs = VarioService.getTrackingService();
					vs.start();
				}
				else ok = false;
			break;			
			case LIVETRACKING: 
				if (LiveTrackingService.capable()){
					ls = LiveTrackingService.getTrackingService();
					ls.start();
					ls.setPintate(true);					
				}
				else ok = false;
			break;
			case OKMAPTRACKING: 
				if (OkMapLiveTrackingService.capable()){
					os = OkMapLiveTrackingService.getTrackingService();
					os.start();
					os.setPintate(true);					
				}
				else ok = false;
			break;			
		}
		return ok;
	}
	
	/**
	 * Stops the service and nulls its field. Stopping an absent service does nothing, except that
	 * VARIO always refreshes its strings.
	 */
	public void stopService(SERVICE ser){
		switch (ser){
			case MULTITRACKING: 
				if (ts !=null){
					ts.stop();
					ts.setPintate(false);
					ts = null;					
				}
			break;
			case VARIO: 
				if (vs !=null) {
					vs.stop();					
					vs = null;
				}
				// si se monitoriza
				setFinezaObs();
				// With vs now null, these setters put the vario values back to their placeholders.
				setVVertMedObs();
				setVVertObs();
				setAltTermicaObs();
			break;
			case LIVETRACKING:
				if (ls !=null) {
					ls.stop();					
					ls.setPintate(false);
					ls = null;
				}
			break;
			case OKMAPTRACKING: 
				if (os !=null) {
					os.stop();					
					os.setPintate(false);
					os = null;
				}
			break;	
		}
	}
	
	/**
	 * Re-reads the vario service's current values into the display strings; only VARIO has values
	 * to refresh.
	 */
	public void updateObservableService(SERVICE ser){
		switch (ser){
		case VARIO: 
			setVVertObs();
			setVVertMedObs();
			setAltTermicaObs();
		break;
		}
	}
	
	//Listener method 2
	private ArrayList<OnTTSTimeListener> onTTSListeners = new ArrayList<OnTTSTimeListener>(1);
	/**
	 * Called from guardaLocation right after each distance announcement, on the thread that
	 * delivered the fix.
	 */
	public interface OnTTSTimeListener{
			public abstract void onTTSTime();
  }
	/**
	 * Adding the same listener twice keeps a single entry.
	 */
	public void addOnTTSListener(OnTTSTimeListener listener){
		if(!onTTSListeners.contains(listener)){
			onTTSListeners.add(listener);
		}
	}
	public void removeOnTTSListener(OnTTSTimeListener listener){
		onTTSListeners.remove(listener);
	}
	


	// singleton
	protected TrackLogger(){	
		// AppStatus must be set first because reIniciaTrackLog and resetPreferences read it. track
		// is still null here, but every setter that reads it checks logging first, and logging is
		// false.
		status = AppStatus.getInstance();	
		reIniciaTrackLog(status);
		resetAllObs();
		synchronized (this) {
			listaCalls = new ArrayList<CallMeLocation>();
		}	
		
		locationManager = (LocationManager) status.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Creates the instance on first call, then runs init, so the first Track is built only after
	 * the constructor's resets have finished.
	 */
	public static TrackLogger getTrackLogger() {
		if (instance == null) {		    				
			instance = new TrackLogger();
			instance.init();
		}
		return instance;
	}

	public void setUIHandler(Handler hn){
		uiHandler = hn;
	}

	/**
	 * Creates the first Track; init prepares it before any point is added.
	 */
	private void init(){		
		track = new Track();
		track.init();
	}

	/**
	 * Resets drawing resources and rescales the marker offsets by density. For example, density 2
	 * gives xMarker 32, yMarker 80 and xyMarker 12. It finishes by reapplying preferences and
	 * clearing the display strings.
	 */
	protected void reIniciaTrackLog(Context ctx){
		path.reset();
		float dips = ctx.getResources().getDisplayMetrics().density;
		soloPunto = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.puntor);
		pathPaint.setAntiAlias(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTypeface(Typeface.DEFAULT_BOLD);

		xMarker = (int) (16 * dips);
		yMarker = (int) (40 * dips);
		xyMarker = (int) (6 * dips);

		xSMarker = (int) (16 * dips);
		ySMarker = (int) (24 * dips);

		resetPreferences();
		resetAllObs();
	}

	/**
	 * Starts a new segment. When per-segment figures are shown (status.totales false), the TTS
	 * counter restarts with the segment distance.
	 */
	public void anyadeSegmento(){
		track.anyadeSegmento();
		if (!status.totales) distTts = 0;
	}


	/**
	 * Hides drawing while the path is rebuilt with the new projection, then sets visibility to
	 * true whatever it was before.
	 */
	public void setTraductor(Translator t){
		traductor = t;
		pintate = false;
		actualizaPosicionamiento();
		pintate = true;
	}
	public Translator getTraductor(){return traductor;}






	/**
	 * Replaces the track with an empty one and clears the path and every display string.
	 */
	public void resetTrack() {
		track = new Track();
		track.init();	
		path.reset();	
		resetAllObs();
	}

	/**
	 * Adopts a track supplied by the UI, initialising it if it has no current segment, then
	 * re-projects it.
	 */
	public void setTrack(Track track) {//UI
		this.track = track;
		if (track.trkActual==null) track.init();
		actualizaPosicionamiento();
		resetAllObs();
	}

	/**
	 * True if the track has at least one point or, failing that, at least one waypoint.
	 */
	public boolean isTrackStarted() { 
		boolean ok = true;
		PuntoTrack pt = track.primerPunto();
		if (pt==null){
			PuntoInteresMapa wpt = track.primerWpt();
			if (wpt ==null) ok = false;
		}
		return ok;
	}

	/**
	 * Reapplies user preferences; it is safe to call while tracking because it restarts whatever
	 * depends on a changed value.
	 */
	public void resetPreferences(){

		pathPaint.setColor(status.pathColor);
		pathPaint.setStrokeWidth(status.grosorTrack/zoom*status.dips);
		letterPaint.setColor(status.letterColor);

		// Only profile 0 takes its limits from the preferences; the other profiles keep the fixed
		// values set in setStatusGps.
		if (gpsStatus==0){
			minTGPSReal = status.minTGPS;
			minDGPSReal = status.minDGPS;
			distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
			// Alarm threshold is minTGPS times factorAlarmaGps, raised to at least
			// minTimeAlarmaGps. For example, 1000 × 10 = 10000 ms becomes 60000 ms if that is the
			// minimum.
			minTimeAlarmGps = status.minTGPS * status.factorAlarmaGps;
			if (minTimeAlarmGps<status.minTimeAlarmaGps) minTimeAlarmGps = status.minTimeAlarmaGps;
			// The alarm timer is recreated so the new period takes effect while logging.
			if (logging){
				scheduleAlarm(false);
				scheduleAlarm(true);
			}
		}




		// Minutes to milliseconds; for example, autosave 5 gives 300000 ms between saves.
		cadaXMinLog =  status.autosave*60*1000;

		// The GPS is restarted so a changed interval or distance is requested again.
		if (tracking){ // esta tracking
			desactivaGPS();
			activaGPS(externalGps,false,minTGPSReal,minDGPSReal);
		}




		letterPaint.setTextSize(status.lettersize);
		resetSunTimes();

		// TTS was switched off during a session, so the engine is released now rather than at
		// terminaTracking.
		if (!status.tts && mTts!=null){ // ha cambiado activación tts mientras tracking
			mTts.onDestroy();
			mTts = null;
		}

		if (status.tts && logging && mTts==null){ // ha cambiado activación tts mientras tracking
			mTts = TTSService.getTTSService();
			mTts.onCreate();

			// para que no se repitan los mensaje al hacer play
			int distfortts = (int) ((status.totales)?track.distanceTot:track.trkActual.distance)/status.ttsDistance;
			// Integer division counts the completed ttsDistance steps. For example, 2350 / 1000 =
			// 2, so distTts becomes 2000 and the next announcement comes after passing 3000.
			distTts = status.ttsDistance*distfortts;
		}

		// Each running service reloads its own preferences.
		if (ts!=null) ts.restauraPreferencias();
		if (vs!=null) vs.restauraPreferencias();
		if (ls!=null) ls.restauraPreferencias();
		if (os!=null) os.restauraPreferencias();

		// Registers the barometer only while tracking, with sensor support, and only if not
		// already registered; turning the preference off releases it.
		if (status.barometer){
			if (tracking && barometer==null && BarometerSensor.hasSupport()){	// si esta tracking y hay soporte		
				barometer = BarometerSensor.getMySensorManager();
				barometer.register(this);
			}
		}
		else if (barometer!=null){
			barometer.unregister(this);
			barometer=null;
		}

	}

	// ultimo punto captado por el GPS
	public Location ultimoPuntoGps(){
		// Returns the last point stored by guardaLocation, not the last raw fix. It is null when
		// not tracking.
		return (tracking)?coordActualesGPS:null;
	}

	/**
	 * Projects the waypoint to pixels, when a projection exists, before handing it to the track.
	 */
	public void anyadeWpt(PuntoInteresMapa wpt, boolean update){
		if (wpt!=null){
			if (traductor != null) {
				int [] xy = new int [2];
				traductor.LatLonToXY(wpt.lat+shiftLat, wpt.lon+shiftLon, xy);
				wpt.x = xy[0];
				wpt.y = xy[1];
			}	
			track.anyadeWpt(wpt,update);
		}
	}

	/**
	 * Track waypoints are searched first; the tracking service is asked only when none were found,
	 * and it adds at most one point.
	 */
	public List<PuntoInteresMapa> tap(List<PuntoInteresMapa> res,int x, int y, float zoom){		
		track.tap(res, x, y, zoom);
		if (res.size()==0 && ts!=null){
			PuntoInteresMapa pt = ts.tap(x, y, zoom);
			if (pt!=null) res.add(pt);
		}
		return res;
	}

	/**
	 * Rebuilds the whole path from every segment with the current projection and shifts, and
	 * re-projects waypoints and services. Without a track or projection, the path is simply left
	 * empty.
	 */
	@Override
	public void actualizaPosicionamiento() {

		path.reset();
		int [] xy = new int [2];
		if (track!=null && traductor != null) {

			actualizaPosicionamientoWpts();
			if (ts!=null) ts.actualizaPosicionamiento();
			if (ls!=null) ls.actualizaPosicionamiento();
			if (os!=null) os.actualizaPosicionamiento();
			
			//peligro no churro SynchronizedConcurrentModificationException
			try {	
				// Holding the read lock keeps guardaLocation and resetTrackAltitudes, which take
				// the write lock, from changing the segments during the walk.
				track.cierreSegementos.readLock().lock();
				for (Track.TrackSeg seg : track.segmentos){ // recorre segmentos
					int count = seg.trackPoints.size();
					// moveTo on each segment's first point leaves a gap between segments instead
					// of a connecting line.
					if (count >0){						
						PuntoTrack mpt = seg.trackPoints.get(0);						
						traductor.LatLonToXY(mpt.lat+shiftLat, mpt.lon+shiftLon, xy);
						path.moveTo(xy[0], xy[1]);
					}
					for (int i=1;i<count;i++){								
						PuntoTrack mpt = seg.trackPoints.get(i);
						traductor.LatLonToXY(mpt.lat+shiftLat, mpt.lon+shiftLon, xy);
						path.lineTo(xy[0], xy[1]);	
					}
				}
			} finally {
				track.cierreSegementos.readLock().unlock();
			}
		}
	}

	/**
	 * Writes fresh pixel positions into every waypoint under the waypoint read lock, which pintate
	 * also takes.
	 */
	public void actualizaPosicionamientoWpts() {
		if (track!=null && traductor != null) {
			int [] xy = new int [2];			
			try {	
				track.cierreWpts.readLock().lock();
				for (PuntoInteresMapa mpt : track.wayPoints){
					traductor.LatLonToXY(mpt.lat+shiftLat, mpt.lon+shiftLon, xy);
					mpt.x = xy[0];
					mpt.y = xy[1];
				}
			} finally {
				track.cierreWpts.readLock().unlock();		        
			}
		}
	}





	/**
	 * Switches between the three GPS profiles and persists the choice. The GPS and the alarm are
	 * restarted only when the value actually changes, but the value is written to the "Service"
	 * preferences on every call.
	 */
	public void setStatusGps(int val){
		if (gpsStatus!=val){
			gpsStatus = val;
			if (gpsStatus==0){
				minTGPSReal = status.minTGPS;
				minDGPSReal = status.minDGPS;
				distanciaPrecisionGPSReal = status.distanciaPrecisionGPS;
			}
			else if (gpsStatus==1){
				// Profile 1 requests updates with no time limit, a 5 m step and any accuracy
				// accepted.
				minTGPSReal = 0;
				minDGPSReal = 5;
				distanciaPrecisionGPSReal = Integer.MAX_VALUE;
			}
			else{
				// Any other value: updates every 30 s, an 80 m step, and only fixes under 50 m
				// accuracy.
				minTGPSReal = 30*1000;
				minDGPSReal = 80;
				distanciaPrecisionGPSReal = 50;
			}

			if (tracking){ // esta tracking
				desactivaGPS();
				activaGPS(externalGps,false,minTGPSReal,minDGPSReal);
			}
			// The alarm period is always based on the user's minTGPS, not on the profile's
			// minTGPSReal.
			minTimeAlarmGps = status.minTGPS * status.factorAlarmaGps;
			if (minTimeAlarmGps<status.minTimeAlarmaGps) minTimeAlarmGps = status.minTimeAlarmaGps;
			if (logging){
				scheduleAlarm(false);
				scheduleAlarm(true);				
			}
		}
		SharedPreferences uiState = status.getSharedPreferences("Service", 0);
		SharedPreferences.Editor editor = uiState.edit();		
		editor.putInt("gpsStatus", gpsStatus);
		editor.commit();
	}



	/**
	 * Returns 0 when started, 1 if the GPS could not be activated, and 2 for an unknown mode. In
	 * that case the GPS is already running and tracking is already true. Modes 0 and 2 open a new
	 * segment, mode 1 logs into the current one, and mode 3 only runs the GPS.
	 */
	public int empiezaTracking(boolean external,int modo,CallMeLocation callMe, long time, float dist){// modo: 0 automatico, 1 monitor, 2 todo, 3 manual
		int res;

		// The network provider is requested too, so a rough position can be shown before the first
		// GPS fix.
		if (activaGPS(external,true,minTGPSReal,minDGPSReal)) {
			tracking = true;
			switch(modo){
			case 0://auto
			case 2://todo
				logging = true;
				anyadeSegmento();
				scheduleAlarm(true);				
				break;
			case 1: //moni
				logging = true;
				scheduleAlarm(true);
				break;
			case 3://manual
				break;
			default:
				return 2;
			}

			MyLogger.getLogger().log(""+System.currentTimeMillis()+"-"+"empieza tracking->"+modo+"\n");

			// Time-based splitting applies only to logging modes; time is in ms and dist in the
			// track's distance units, with 0 disabling each.
			if(modo < 3){
				timeAuto = time;
				distAuto = dist;			
				if (timeAuto >0){		
					// Periods under 45 s are raised to 45 s; for example, 10000 becomes 45000.
					if (timeAuto<45*1000) timeAuto = 45*1000;					
					if (timer!=null) { timer.cancel(); timer.purge(); }
					timer = new Timer();
					// Runs on the Timer thread. While logging it saves the segment and opens a new
					// one each period; once logging has stopped, it cancels its own timer.
					TimerTask tt= new TimerTask(){
						@Override
						public void run() {
							if (logging){
								// annade first last waipoint
								if (status.firstLastWpt) if (track.trkActual.trackPoints.size()>0) anyadeWpt();
								// The completed segment is written before anyadeSegmento switches
								// trkActual.
								track.updateTrackLogCompletoDB(null);
								anyadeSegmento();
							}
							else {
								timer.cancel(); timer.purge();
							}		
						}
					};
					timer.schedule(tt, timeAuto,timeAuto);		
				}		
			}
			// Adds the caller's location callback; duplicates are ignored.
			if (callMe!=null) anyadeCallMe(callMe);	
			// The announced distance is aligned to the current total, as in resetPreferences, so
			// resuming a track does not replay past announcements.
			if (modo<3 && status.tts){
				mTts = TTSService.getTTSService();		
				mTts.onCreate();			
				int distfortts = (int) ((status.totales)?track.distanceTot:track.trkActual.distance)/status.ttsDistance;
				distTts = status.ttsDistance*distfortts;
			}
			res = 0;
		}
		else res = 1; // activaGPS error
		return res;
	}

	/**
	 * Mode 0 also stops the GPS and clears position, speed and altitude. Any other mode stops only
	 * logging and the timers, and the GPS keeps feeding callBackGPS.
	 */
	public void terminaTracking(int modo){// modo 0 detiene tambien el GPS
		// annade last waipoint
		if (logging) {
			if (status.firstLastWpt) if (track.trkActual.trackPoints.size()>0) anyadeWpt();
		}
		MyLogger.getLogger().log(""+System.currentTimeMillis()+"-"+"termina tracking->"+modo+"\n");
		logging = false;
		// Only this branch clears tracking, so the rumbo, velocidad and altitud readouts survive
		// other modes.
		if (modo==0){
			desactivaGPS();
			tracking = false;	
			fix=null;
			rumbo = 0;
			velocidad = 0;
			altitud = 0;
		}
		pendiente = 0;
		fineza = 0;
		if (timer!=null) {timer.cancel(); timer.purge();}
		if (mTts !=null){
			mTts.onDestroy();
			mTts = null;
		}
		// quitamos el monitorizador de no gps
		scheduleAlarm(false);
		// Clearing the last stored point makes the next logging session start without a distance
		// from the old position.
		coordActualesGPS = null;
		resetAllObs();

	}    


	/**
	 * The list is guarded by this object's monitor, as in notifica.
	 */
	public void anyadeCallMe(CallMeLocation callMe){
		
		synchronized(this) {
			if(!listaCalls.contains(callMe))
				listaCalls.add(callMe);
		}		
	}
	public void borraCallMe(CallMeLocation callMe){
		synchronized(this) {
			if (callMe!=null)
				listaCalls.remove(callMe);
		}
	}
	
	public void borraTodosCallMe(){
		synchronized (this) {
			listaCalls.clear();
		}		
	}
	
	/**
	 * Calls each callback while holding the lock, on the thread that delivered the fix.
	 */
	protected void notifica(Location location){
		synchronized(this) {
			for (CallMeLocation cm : listaCalls){
				cm.callMe(location);
			}			
		}
	}

	/**
	 * Restarts the listener on the other source while keeping the current profile limits.
	 */
	public void fromExtGpsToInternal(){
		desactivaGPS();
		activaGPS(false, false, minTGPSReal,minDGPSReal);
	}
	public void fromInternalToExtGps(){
		desactivaGPS();
		activaGPS(true, false, minTGPSReal,minDGPSReal);
	}

	/**
	 * Every GPS update, from either source, goes through callBackGPS.
	 */
	@Override
	public void onLocationChanged(Location location) {
		callBackGPS(location);
	}

	/**
	 * Provider changes are ignored; loss of signal is detected by the alarm timer instead.
	 */
	@Override
	public void onProviderDisabled(String provider) {		
	}

	@Override
	public void onProviderEnabled(String provider) {		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {	
	}

	  /**
	   * One-shot network listener. If no GPS fix exists yet, it briefly sets fix so
	   * setPrecisionObs can show the network accuracy. It then clears fix again so callBackGPS
	   * still treats the first GPS fix as first, and passes the position to the callbacks.
	   */
	  protected LocationListener myLocationListenerN = new LocationListener() {	        
	        @Override
			public void onLocationChanged(Location loc) {
				if (fix == null) {

					// usa temporalmente la posicion de red para mostrar la precision
					fix = loc;			
					setPrecisionObs();
					fix = null;
					notifica(loc);					
				}
				// Unregisters after the first network fix, whether or not it was used.
				locationManager.removeUpdates(myLocationListenerN);
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
	    };	
	    
	    
	    /* live tracking */
		
		public boolean isLiveTracking(){
			// The live-tracking queries return false, 0 or -1 when that service is not running.
			return (ls!=null && ls.isLiveTracking());	
		}
		
		public int getCurrPointLiveTracking(){
			return (ls!=null)?ls.getCurrPointLiveTracking():0;			
		}
		
		public void setCurrPointLiveTracking(int punto){
			if (ls!=null) ls.setCurrPointLiveTracking(punto);			
		}
		
		public long getIdMyTrackLiveTracking(){
			return (ls!=null)?ls.getIdMyTrackLiveTracking():-1;			
		}
	    
	
	    /**
	     * The message code is one the UI handler must recognise; nothing is sent before
	     * setUIHandler.
	     */
	    public void requestUIRefresh(){
	        if (uiHandler != null) {
	        	// mensaje de refresco de la lista de tracks
	        	uiHandler.sendEmptyMessage(268423169);
	        }
	    }
	    
	    /**
	     * The reacciona value travels in arg1 of the message.
	     */
	    public void requestDashboardRefresh(int reacciona){
	        if (uiHandler != null) {
	        	// mensaje de refresco del dashboard
	        	Message msg = uiHandler.obtainMessage(268423170);
				msg.arg1 = reacciona;
				uiHandler.sendMessage(msg);
	        }
	    }	
	    

	/**
	 * Shifts the current altitude by the calibration difference and, if asked, spreads it over the
	 * points stored since the last calibration. It then restarts the ramp from now.
	 */
	public void resetBarometer(double altDiff,boolean reset) {
		altitud +=altDiff;
		if (reset){
			resetTrackAltitudes(altDiff);
		}			
		if (fix != null) fix.setAltitude(altitud);
		ultimoCalibradoBarometro = System.currentTimeMillis();
	}

	/**
	 * Runs a calibration on a new thread. It restarts the GPS with no limits, averages GPS
	 * altitudes, feeds the mean to the barometer and applies the resulting altitude change. It
	 * then restores normal GPS limits and reports on the UI thread.
	 */
	public void resetAutoBarometro(final boolean reset){  // resetea altitud desde otro hilo

		new Thread() {			
			// alt is the sum and cont the count of accepted readings; desc counts the readings
			// skipped first.
			double alt;
			int cont,desc;


			CallMeLocation callMeNewLocation = new CallMeLocation() {
				@Override
				public void callMe(Location location) {
					synchronized (callMeNewLocation) {
						// The first 40 readings are discarded. After that each altitude is summed,
						// and the loop in run stops at 40 accepted readings.
						if (desc>=40){
							alt += location.getAltitude();
							cont++;
						}
						else desc++;						
					}					
				}
			};

			@Override
			public void run() {			
				// Set before restarting the GPS so the fixes produced during calibration are
				// neither stored nor overridden by the barometer.
				calibrandoBarometro = true;
				fix = null;
				desactivaGPS();
				// Zero time and distance limits request updates as fast as the provider gives
				// them, to gather readings quickly.
				activaGPS(externalGps, false, 0, 0);
				anyadeCallMe(callMeNewLocation);
				// Polls once a second for up to 4 minutes, or until 40 readings have been
				// accepted.
				long t = System.currentTimeMillis();
				// espera hasta 4 min o hasta 40 lecturas validas
				while (System.currentTimeMillis()-t<1000*60*4 && cont<40) {
					try { Thread.sleep(1000);} catch (InterruptedException e) {/**/}
				}
				borraCallMe(callMeNewLocation);
				// If tracking stopped meanwhile, nothing is applied and the GPS is left as
				// terminaTracking left it.
				if (tracking){

					synchronized (callMeNewLocation) {
						// Without a barometer, or with no accepted reading, nothing is changed and
						// the error message is shown.
						if (barometer!=null && cont>0) {
							double alt0 = barometer.getAlt();
							// The barometer altitude is read before and after receiving the mean
							// GPS altitude. The difference between the two is the correction
							// applied to the track.
							barometer.setCurrLat(alt/cont);
							double pstb = barometer.getPstb();
							status.pstb = pstb;
							PrefManager.savePstb(pstb);
							double alt1 = barometer.getAlt();
							resetBarometer(alt1-alt0,reset);
						}
					}

					
					// If callBackGPS has not already switched to waiting for accuracy, the normal
					// profile limits are restored here.
					if (!gpsPrecisionListenerActivo){ // para asegurar la velo y altitud
						desactivaGPS();
						activaGPS(externalGps,false,minTGPSReal,minDGPSReal);
					}
					// A local copy is used, so a handler cleared by another thread after the check
					// is not used.
					Handler hn =uiHandler;
					if (hn!=null) hn.post (new Runnable() {							
						@Override
						public void run() {
							SoundPlayer.vibra();
							SoundPlayer.playAlarm(null);
							if (cont>0)	Toast.makeText(status, R.string.cal_correct, Toast.LENGTH_LONG)	.show();
							else		Toast.makeText(status, R.string.cal_correct_err, Toast.LENGTH_LONG)	.show();							
						}
					});
					
				}
				// Cleared last, so fixes processed after the GPS restart are stored again.
				calibrandoBarometro = false;
			}}.start();			
		}

		
		/* 	valores previos del monitor */
		private String tmg = defVal, tmgPelon = defVal,// rumbo respecto al punto anterior
				sunrise = defVal, // amaneces
				sunset = defVal, // anocheces 
				rumboObsPelon = defVal ,rumboObs = defVal, //rumbo
				altitudObs = defVal, altitudObsPelon = defVal, // altitud El valor que se retorna es el real
				vmax = defVal, vmaxPelon = defVal, vmaxDec = defDec, //velmax+
				veloObs= defVal, veloObsPelon = defVal, veloObsPelonDec = defDec ,// velocidad actual
				altTermicaObs= defVal, altTermicaObsPelon = defVal, altTermicaObsPelonDec = defDec ,// ganancia en termica
				precisionObsPelon = defVal, precisionObs = defVal , // precision gps actual
				timeElapsedObs = defVal, timeElapsedObsPelon = defVal, timeElapsedObsDec = ":00",//timelapse hh:mm
				distanceObs = defVal, distanceObsPelon = defVal, distanceObsPelonDec = defDec,//distanceobs+, El valor que se retorna es el real
				MB="mb",barObs = defVal+MB,barObsPelon = defVal, barObsPelonDec = defDec ,// presion barometrica
				vVertObsPelonDec = defDec, vVertObsPelon = defVal, vVertObs = defVal,//velocidad vertical instantanea
				vVertMedObsPelonDec = defDec, vVertMedObsPelon = defVal, vVertMedObs = defVal,//velocidad vertical media en termica
				finezaObsPelonDec = defDec, finezaObsPelon = defVal, finezaObs = defVal,//finura en termica
				avgSpeedObsPelonDec = defDec, avgSpeedObsPelon = defVal, avgSpeedObs = defVal, //avgspeedobs
				upAltObs = defVal, upAltObsPelon = defVal,//altura subida
				downAltObs = defVal, downAltObsPelon = defVal,//altura bajada
				pendObs = defVal, pendObsPelon = defVal;//inclinaciion, se retorna el valor relativo sin formato


		// retorna el valor formateado con unidades
		@Override
		public String dameValor(int propiedad){
			// Indices: 0 bearing, 1 altitude, 2 speed, 3 accuracy, 4 elapsed time, 5 distance, 6
			// average speed, 7 ascent, 8 descent, 9 slope, 10 sunrise, 11 sunset, 12 bearing from
			// the previous point, 13 maximum speed, 14 pressure. Then 15 vertical speed, 16 the
			// ratio fineza, 17 altitude gained with vario, and 18 mean vertical speed. Any other
			// index gives "".
			String res;
			switch (propiedad) {
			case 0:
				res = rumboObs;
				break;
			case 1:
				res = altitudObs;
				break;
			case 2:
				res = veloObs;
				break;
			case 3:
				res = precisionObs;
				break;
			case 4:
				res = timeElapsedObs;
				break;
			case 5:
				res = distanceObs;
				break;
			case 6:
				res = avgSpeedObs;
				break;
			case 7:
				res = upAltObs;
				break;
			case 8:
				res = downAltObs;
				break;
			case 9:
				res = pendObs;
				break;
			case 10:
				res = sunrise;
				break;
			case 11:
				res = sunset;
				break;
			case 12:
				res = tmg;
				break;
			case 13:
				res = vmax;
				break;
			case 14:
				res = barObs;
				break;	
			case 15:
				res = vVertObs;
				break;
			case 16:
				res = finezaObs;
				break;
			case 17:
				res = altTermicaObs;
				break;
			case 18:
				res = vVertMedObs;
				break;			
			default:
				res = "";
				break;
			}		
			return res;
		}

		@Override
		public String dameDescr(int propiedad){
			// Same index scheme as dameValor; indices 13 and 15 to 18 have no description and
			// return "".
			String res;
			switch (propiedad) {
			case 0:
				res = status.getString(R.string.rumbo);
				break;
			case 1:
				res = status.getString(R.string.altitud);
				break;
			case 2:
				res = status.getString(R.string.velo);
				break;
			case 3:
				res = status.getString(R.string.prec);
				break;
			case 4:
				res = status.getString(R.string.duration1);
				break;
			case 5:
				res = status.getString(R.string.distance);
				break;
			case 6:
				res = status.getString(R.string.velomed);
				break;
			case 7:
				res = status.getString(R.string.altup);
				break;
			case 8:
				res = status.getString(R.string.altdown);
				break;
			case 9:
				res = status.getString(R.string.incl);
				break;
			case 10:
				res = status.getString(R.string.sunrise);
				break;
			case 11:
				res = status.getString(R.string.sunset);
				break;
			case 12:
				res = status.getString(R.string.tmg);
				break;
			case 14:
				res = status.getString(R.string.pref_dash_bar);
				break;	
			default: 
				res = "";
				break;
			}
			return res;
		}

		@Override
		public String dameUnidades(int propiedad){
			// Unit label per index, taken from the user's unit settings where one applies.
			String res;
			switch (propiedad) {
			case 12: // tmg
			case 0: // rumbo
				res = "0";
				break;
			case 1: // altitud
			case 16: // finura
			case 3:
			case 7:
			case 8: 
			case 17: // altura termica
				res = status.unitsAlt;
				break;
			case 2:
			case 6:
			case 13: // vmax
				res = status.unitsVelo;
				break;				
			case 4: // timelapse
				res = "h:m";
				break;
			case 5:
				res = status.unitsDist;
				break;	
			case 9:
				res = "%";
				break;
			case 10: // amane
			case 11: // anochece
				res = "time";
				break;	
			case 14:
				res = MB;
				break;					
			case 15: // vert
			case 18: // vert med
				res = status.unitsVVelo;
				break;				
			default: 
				res = "";
				break;
			}
			return res;
		}
		
		@Override
		public String dameValorPelon(int propiedad){
			// Integer part only, without units, for the same indices; sunrise and sunset share
			// their formatted strings.
			String res;
			switch (propiedad) {
			case 0:
				res = rumboObsPelon;
				break;
			case 1:
				res = altitudObsPelon;
				break;
			case 2:
				res = veloObsPelon;
				break;
			case 3:
				res = precisionObsPelon;
				break;
			case 4:
				res = timeElapsedObsPelon;
				break;
			case 5:
				res = distanceObsPelon;
				break;
			case 6:
				res = avgSpeedObsPelon;
				break;
			case 7:
				res = upAltObsPelon;
				break;
			case 8:
				res = downAltObsPelon;
				break;
			case 9:
				res = pendObsPelon;
				break;
			case 10:
				res = sunrise;
				break;
			case 11:
				res = sunset;
				break;
			case 12:
				res = tmgPelon;
				break;
			case 13:
				res = vmaxPelon;
				break;
			case 14:
				res = barObsPelon;
				break;	
			case 15:
				res = vVertObsPelon;
				break;
			case 16:
				res = finezaObsPelon;
				break;
			case 17:
				res = altTermicaObsPelon;
				break;
			case 18:
				res = vVertMedObsPelon;
				break;			
			default:
				res = "";
				break;
			}		
			return res;
		}

		@Override
		public String dameValorDecimales(int propiedad){
			// Fractional part for the indices that have one, kept separately so the UI can draw it
			// apart from the integer part.
			String res;
			switch (propiedad) {
			case 2:
				res = veloObsPelonDec;
				break;
			case 4:
				res = timeElapsedObsDec;
				break;
			case 5:
				res = distanceObsPelonDec;
				break;
			case 6:
				res = avgSpeedObsPelonDec;
				break;
			case 13:
				res = vmaxDec;
				break;		
			case 14:
				res = barObsPelonDec;
				break;	
			case 15:
				res = vVertObsPelonDec;
				break;
			case 16:
				res = finezaObsPelonDec;
				break;
			case 17:
				res = altTermicaObsPelonDec;
				break;
			case 18:
				res = vVertMedObsPelonDec;
				break;			
			default:
				res = "";
				break;
			}		
			return res;
		}
		
		/**
		 * Processes one fix: it corrects altitude, records it in fix, and for accurate fixes
		 * updates the readouts and stores the point. Inaccurate fixes make the GPS wait for a
		 * better one. Callbacks are notified either way.
		 */
		protected void callBackGPS(Location location) {
			
			// A registered barometer replaces GPS altitude, except during calibration, when the
			// GPS altitude is what is being measured.
			if (barometer!=null && !calibrandoBarometro){
				double al = barometer.getAlt();
				location.setAltitude(al);
			}

			else{
				// Without a barometer, the geoid difference is added only when status.nemeaOn is
				// set.
				double altitude = location.getAltitude();
				altitude+= (status.nemeaOn?geoid.getGeoidDiff(location.getLatitude(), location.getLongitude()):0);
				location.setAltitude(altitude);
			}
			
			double altTemp;
			// Altitude of the previous fix, used for smoothing. With no previous fix, the new
			// altitude is used, so the first fix is not smoothed.
			if (fix!=null) altTemp = fix.getAltitude();	// altitud anterior 
			else {
				altTemp = location.getAltitude();
				// The first-fix sound plays once per GPS start; calibration is excluded.
				if (status.ringPrimerGpsOn && tracking && !calibrandoBarometro){
					SoundPlayer.vibra();
					SoundPlayer.playAlarm(status.ringPrimerGps);
				}
			}
			

			// Accuracy must be strictly below distanciaPrecisionGPSReal. For example, with a 20 m
			// limit a 20 m fix is rejected, while profile 1's Integer.MAX_VALUE accepts nearly
			// all.
			fix = location; // actualiza fix

			// si tiene buena precisión
			if (location.getAccuracy() < distanciaPrecisionGPSReal) {
				// The first accurate fix after waiting ends the unlimited update mode and restores
				// the profile limits.
				if (gpsPrecisionListenerActivo) { // buena precision ponemos los gps normal
					gpsPrecisionListenerActivo = false;
					desactivaGPS();
					activaGPS(externalGps,false,minTGPSReal,minDGPSReal);	
				}	
				rumbo = (int) (location.getBearing()); 
				velocidad =  location.getSpeed();
				// Weighted 3:1 toward the previous altitude; for example, previous 100 m and new
				// 120 m give 105 m.
				altitud = (altTemp*3+location.getAltitude())/4; // media ponderada con la altitud anterior
				location.setAltitude(altitud);
				setAltitudObs();
				setRumboObs();
				setVeloObs();				
				setBarObs();
				// Points are stored only while logging, and never during calibration.
				if (logging && !calibrandoBarometro){
					guardaLocation(location);
				}
			}
			else{ // no tiene buena precision espera por buena precision
				// Restarts the GPS without limits once, so a better fix arrives sooner; the flag
				// keeps it from restarting on every poor fix.
				if (!gpsPrecisionListenerActivo){ // ponemos lo gps en modo espera
					gpsPrecisionListenerActivo = true;
					desactivaGPS();
					activaGPS(externalGps,false,0,0);
				}
			}
			
			// Sunrise and sunset are refreshed from the latest fix, accurate or not.
			setSunset(fix);
			setPrecisionObs();
			
			//Listener method 3
			notifica(location);	
		
		}

		/**
		 * Caller must hold the segment write lock. The first point of a segment starts a new
		 * subpath and, when firstLastWpt is set, also gets a waypoint numbered after the existing
		 * ones.
		 */
		private void anyadePunto (PuntoTrack pt, int x, int y,boolean nuevoSeg){
			track.trkActual.trackPoints.add(pt);

			if (nuevoSeg){
				path.moveTo(x,y);
				if (status.firstLastWpt){ // waypoint al inicio siempre
					PuntoInteresMapa poi = new PuntoInteresMapa(track,0,0,pt.lon,pt.lat,pt.alt,
							new Date(), 38, "WPT"+StringUtilities.formatter000.format((track.wayPoints.size()+1)),"");
					anyadeWpt(poi, false);
				}	
			}
			else path.lineTo(x,y);
		}	

		/**
		 * Stores one accurate fix if it lies at least minDGPSReal from the last stored point. It
		 * updates the segment and track totals, saves periodically, computes slope and climb every
		 * 150 m, formats the readouts and triggers TTS announcements.
		 */
		private void guardaLocation(Location loc) {			
			PuntoTrack punto;
			float dist = 0;
			long incTime,timeDist;
			double lastAlt = altitud;
			if (coordActualesGPS!=null){
				dist =  loc.distanceTo(coordActualesGPS);	// Get the distance to the last point
				// añadir el tiempo parado
				if (velocidad<0.25) {
					// Below 0.25 m/s, the time since the previous processed fix counts as
					// stationary. For example, fixes 5 s apart at 0.1 m/s add 5000 ms. Rejected
					// fixes still advance lastTimeNoMov.
					long t = loc.getTime();
					track.trkActual.timeNoMov+= t-lastTimeNoMov;
					track.timeNoMovTot += t-lastTimeNoMov;
				}
				

				// recorrida mas distancia que distAuto?
				if (distAuto>0 && track.trkActual.distance>distAuto){
					// annade last waipoint
					if (status.firstLastWpt) anyadeWpt();
					// Distance split: once the segment exceeds distAuto, it gets a closing
					// waypoint if enabled, is saved, and a new segment starts. This point then
					// goes into the new one.
					track.updateTrackLogCompletoDB(null);
					anyadeSegmento();
				}
				// si tenemos una distancia menor que la minima
				if (dist<minDGPSReal) {
					// Too close to the last stored point, so the fix is dropped and only the
					// stationary clock advances.
					lastTimeNoMov= loc.getTime();
					return;
				}
				// Degrees from the previous stored point to this one, shown by setTmg.
				tmgVal = coordActualesGPS.bearingTo(loc);// rumbo desde el punto anterior
				coordPasadasGPS = coordActualesGPS;
				// The slope base is the altitude of the reference point, not of the previous
				// stored point.
				lastAlt = coordPasadasGPSAltitud.getAltitude();
			}
			else{ // se esta iniciando supuestamente
				// First point of the session: both reference points are this fix, so incTime and
				// dist are 0.
				coordPasadasGPS= loc;
				coordPasadasGPSAltitud= loc; // para asociarle un tiempo
				lastAlt = coordPasadasGPSAltitud.getAltitude();
				track.trkActual.avgSpeedPromed = loc.getSpeed();
			}
			coordActualesGPS= loc;
			lastTimeNoMov= loc.getTime();
			long time = coordActualesGPS.getTime();
			double lon =  coordActualesGPS.getLongitude();
			double lat = coordActualesGPS.getLatitude();
			int [] coord = new int [2];
			// Without a projection, coord stays at 0,0 and the path gets a point at the origin
			// until the next full rebuild.
			if (traductor != null) {
				traductor.LatLonToXY(shiftLat+lat,shiftLon+lon,coord);
			}
			punto = new PuntoTrack(lon,lat,(float) altitud,time);

			// tryLock avoids blocking this thread while the path is being rebuilt or altitudes
			// corrected. When the lock is busy, this fix is not added and no statistics change,
			// although coordActualesGPS has already moved to it.
			if (track.cierreSegementos.writeLock().tryLock()){
				try{
					if (track.trkActual.trackPoints.size()>0){
						anyadePunto(punto,coord[0],coord[1], false);
					}
					else{ 	// empezamos
						// The segment's clock starts at its first point; the track's start date is
						// set only for the very first segment.
						track.trkActual.timeStart = loc.getTime();

						//solo la primera vez que se inicia
						if (track.segmentos.size()==1) track.fechaInicio = new Date(track.trkActual.timeStart);
						anyadePunto(punto,coord[0],coord[1], true);
					}
				}finally{
					track.cierreSegementos.writeLock().unlock();
				}
				//Actualiza track en BD por tiempo
				if (loc.getTime() - lastPointSaved > cadaXMinLog){
					// Saves the whole track when cadaXMinLog has passed since the last save,
					// measured in fix time.
					lastPointSaved = loc.getTime();
					track.updateTrackLogCompletoDB(null);
					Log.i(TAG, "actualiza track BD por tiempo");

					//reduce el trackact si se pasa de 4000 puntos
					while (track.trkActual.trackPoints.size()>4000){
						// Reduces the current segment and rebuilds the path until it holds at most
						// 4000 points; checked only at save time.
						track.reducePor2TrackLog(track.trkActual, 4000);
						actualizaPosicionamiento();
						Log.i(TAG, "track reducido/2");

					}
				}

				// Maximum speeds use the raw getSpeed value, not the averages.
				if (velocidad>track.maxSpeedTot) track.maxSpeedTot = velocidad;
				if (velocidad>track.trkActual.maxSpeed) track.trkActual.maxSpeed = velocidad;


				// Time since the previous stored point, which for the first point is 0.
				incTime = time - coordPasadasGPS.getTime();

				//_________________________________________________________
				// TIEMPOS
				//_________________________________________________________
				track.trkActual.timeElapse= time - track.trkActual.timeStart;
				// The segment time runs from its start, while the track total is a sum of steps
				// between stored points.
				track.timeElapseTot += incTime;

				//_________________________________________________________
				// DISTANCIAS
				track.trkActual.distance +=dist;
				// dist is in metres from Location.distanceTo.
				track.distanceTot +=dist;

				//_________________________________________________________
				//_________________________________________________________
				if (track.trkActual.timeElapse>0) {
					// velocidad
					track.trkActual.avgSpeed = 1000*track.trkActual.distance/track.trkActual.timeElapse;
					track.avgSpeedTot = 1000*track.distanceTot/track.timeElapseTot;
					// Running average weighting the old value 15:1; for example, old 2.0 and new
					// 3.6 give 2.1.
					track.trkActual.avgSpeedPromed = (15*track.trkActual.avgSpeedPromed+track.trkActual. avgSpeed)/16;
				}

				// Moving speed excludes stationary time; skipped when that leaves no time.
				if (track.trkActual.timeElapse - track.trkActual.timeNoMov>0){ // evitar division por 0
					track.trkActual.avgSpeedMov = 1000*track.trkActual.distance/
					(track.trkActual.timeElapse - track.trkActual.timeNoMov);
					track.avgSpeedMovTot = 1000*track.distanceTot/ ( track.timeElapseTot - track.timeNoMovTot ) ;
				}

				//_________________________________________________________
				//_________________________________________________________
				// Pendiente e incremento altitud
				float distAltimetro = coordPasadasGPSAltitud.distanceTo(coordActualesGPS);			
				// Slope and climb use the horizontal distance from the reference point and wait
				// until it exceeds 150 m, so GPS jitter over short steps is not counted.
				if (distAltimetro>150){
					double Aalti = altitud - lastAlt;
					// Percent slope; for example, 15 m gained over 300 m gives 5.
					pendiente = (int) (100*Aalti/distAltimetro);

					// Distance per metre of altitude change, sign-flipped. For example, 10 m lost
					// over 300 m gives 30, while a climb gives a negative value.
					fineza = -distAltimetro/Aalti;			
					timeDist = punto.time - coordPasadasGPSAltitud.getTime();
					// Changes smaller than 2 m either way are not added to ascent or descent, yet
					// the reference still moves on, so they are dropped.
					if (Aalti>= 2) {
						track.trkActual.upAlt +=Aalti;
						track.trkActual.timeUp +=timeDist;
						track.upAltTot +=Aalti;
						track.timeUpTot +=timeDist;
					}
					else if (Aalti<=-2){
						track.trkActual.downAlt +=Aalti;
						track.trkActual.timeDown +=timeDist;
						track.downAltTot +=Aalti;
						track.timeDownTot +=timeDist;					
					}
					// The next slope step is measured from this point.
					coordPasadasGPSAltitud= coordActualesGPS;
					setFinezaObs();
				}
				// Extremes use the smoothed altitude of every stored point.
				if (altitud>track.trkActual.maxAlt) track.trkActual.maxAlt = altitud;
				if (altitud<track.trkActual.minAlt) track.trkActual.minAlt = altitud;
				if (altitud>track.maxAltTot) track.maxAltTot = altitud;
				if (altitud<track.minAltTot) track.minAltTot = altitud;

				//_________________________________________________________
				//_________________________________________________________

				// APARTADO PINTA
				setAvgSpeedObs();
				setDistanceObs();
				setDownAltObs();
				setUpAltObs();
				setTimeElapsedObs();
				setPendObs();
				setTmg();
				setVmax();

				// Announces distance, average speed and time each time the shown distance passes
				// another ttsDistance step. It then advances distTts by exactly one step and
				// notifies the OnTTSTimeListeners.
				if (status.tts && mTts!=null){
					double distfortts = (status.totales)?track.distanceTot:track.trkActual.distance;

					if (	distfortts - distTts
							> status.ttsDistance ){
						// Only one step is added per fix; for example, distTts 2000 with
						// ttsDistance 1000 and a distance of 3001 announces once and becomes 3000.
						distTts +=status.ttsDistance;
						String distancia = String.format(	status.getString(R.string.tts_distancia), distanceObs);			
						mTts.play(distancia, 1);
						String velocidad = String.format(status.getString(R.string.tts_velo),avgSpeedObs );					
						mTts.play(velocidad, 1);
						String tiempo = String.format(status.getString(R.string.tts_tiempo), timeElapsedObs);
						mTts.play(tiempo, 1);
						// listener TTSTime monitor refresh
						for (OnTTSTimeListener listener : onTTSListeners) {
							listener.onTTSTime();
						}
					}
				}
			}
		}


		// MONITORIZADOR SINGAL GPS
		
		private void scheduleAlarm(boolean on){	
			// With on set and the alarm enabled, it replaces any existing timer with one firing
			// every minTimeAlarmGps ms. Any other call stops the timer.
			if (status.ringAlarmaNoGpsOn && on){
				if (alarmGPS!=null) { 
					alarmGPS.cancel(); 
					alarmGPS.purge(); 
				}
				alarmGPS = new Timer();
				TimerTask tt= new TimerTask(){
					@Override
					public void run() {
						if (logging && status.ringAlarmaNoGpsOn){
							if (fix!=null){
								// pasado el umbral?
								long t = System.currentTimeMillis() - fix.getTime();
								// Sounds when the last fix is older than the threshold. With no
								// fix yet, it stays silent.
								if (t>minTimeAlarmGps)
								{
									SoundPlayer.vibra();
									SoundPlayer.playAlarm(status.ringAlarmaNoGps);
								}
							}
						}
						else{
							if (alarmGPS!=null) { alarmGPS.cancel(); alarmGPS.purge(); }
							alarmGPS = null;
						}						
					}					
				};
				// The first check comes one full period after scheduling.
				alarmGPS.schedule(tt,minTimeAlarmGps, minTimeAlarmGps);
			}
			else{
				if (alarmGPS!=null) { alarmGPS.cancel(); alarmGPS.purge(); }
				alarmGPS = null;
			}			
		}		
		 	
		
		/**
		 * Puts a waypoint on the track's last point, with the current segment's statistics as its
		 * description.
		 */
		private void anyadeWpt(){
			PuntoTrack pt = track.ultimoPunto();
			if (pt!=null){
				String desc = Utilities.generaStats(track.trkActual);
				PuntoInteresMapa poi = new PuntoInteresMapa(track,0,0,pt.lon,pt.lat,pt.alt,
						new Date(), 15,"WPT"+StringUtilities.formatter000.format((track.wayPoints.size()+1)),desc);
				anyadeWpt(poi,false);
			}
		}


		// devuelve true si el GPS arranca
		private boolean activaGPS(boolean external, boolean netTambien,long time, float dist){

			// Clearing lastSun makes the next fix recompute sunrise and sunset.
			lastSun = 0;
			GpsManager gpsManager = GpsManager.getGpsManager();
			try{
				// Recorded before the provider check, so later restarts reuse this source even if
				// this start fails.
				externalGps = external;
				if (!gpsManager.isProviderEnabled(external,LocationManager.GPS_PROVIDER)){
					return false;
				}
				// Minimum distance 0 is requested; the distance filter is applied later in
				// guardaLocation with minDGPSReal.
				gpsManager.requestLocationUpdates(external,time, 0, this,status.getMainLooper());
			}
			catch(Exception e){
				Log.e(TAG, "arrancando GPS");
				return false;
			}
			try{
				// The network position is optional: its failure is only logged, and the GPS result
				// stands.
				if (netTambien && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, myLocationListenerN,status.getMainLooper());

			}
			catch(Exception e){
				Log.e(TAG, "arrancando Net location");
			}
			// sensor barometro
			if (status.barometer && BarometerSensor.hasSupport()){					
				// The barometer follows the preference on each start; desactivaGPS releases it.
				barometer = BarometerSensor.getMySensorManager();
				barometer.register(this);
			}
			return true;
		}
		
		/**
		 * Removes both listeners and releases the barometer, so every activaGPS starts from a
		 * clean registration.
		 */
		private void desactivaGPS(){
			GpsManager.getGpsManager().removeUpdates(this);
			locationManager.removeUpdates( myLocationListenerN);
			if (barometer!=null){
				barometer.unregister(this);
				barometer=null;
			}
		}


		
		/**
		 * Adds to each point stored after the last calibration a share of altDiff proportional to
		 * its time since then. For example, a point halfway between that calibration and now gets
		 * 10 m of a 20 m correction. Segment extremes get the full amount, and the altitudes are
		 * saved.
		 */
		private void resetTrackAltitudes(double altDiff) {
			// reparte la correccion de altitud entre los puntos tomados desde el ultimo calibrado
			if (track.trkActual!=null && track.trkActual.trackPoints.size()>0){
				long t = System.currentTimeMillis();
				long diff = t - ultimoCalibradoBarometro;
				try {	
	                track.cierreSegementos.writeLock().lock();
	                for (PuntoTrack pt : track.trkActual.trackPoints){
	                	if (pt.time> ultimoCalibradoBarometro){
		                	pt.alt += altDiff*(pt.time - ultimoCalibradoBarometro)/ diff;
				    	}
	                }	    		
				} finally {
	                track.cierreSegementos.writeLock().unlock();
	        	}						    	
		    	track.trkActual.maxAlt+=altDiff;
		    	track.trkActual.minAlt+=altDiff;	
		    	track.updateTrackLogAltDBSegment();
			}
		}	
		
		
		/**
		 * Recomputes every display string from the current flags and values; with no active
		 * session, each shows its placeholder.
		 */
		protected void resetAllObs(){
			setRumboObs();
			setAltitudObs();
			setVeloObs();
			setPrecisionObs();
			setTimeElapsedObs();
			setDistanceObs();
			setAvgSpeedObs();
			setUpAltObs();
			setDownAltObs();
			setPendObs();
			setTmg();
			setVmax();
			setBarObs();
			setVVertObs();
			setVVertMedObs();
			setFinezaObs();
			setAltTermicaObs();
		}


		/**
		 * Shows the bearing from the previous stored point only while logging.
		 */
		protected void setTmg(){
			if (logging){
				tmgPelon = String.valueOf((int) tmgVal);
				tmg = tmgPelon+"\u00ba";

			}
			else {
				tmgPelon = defVal;
				tmg = tmgPelon;
			}
		}

		/**
		 * Boundary time used to decide when sunrise and sunset need recomputing; 0 forces it.
		 */
		protected long  lastSun = 0;

		protected void resetSunTimes() {
			lastSun =0;
		}		

		/**
		 * Recomputes at most once per day boundary from the fix position. A null location clears
		 * both times.
		 */
		protected void setSunset(Location location){

			if (location!=null){
				long temp =System.currentTimeMillis();
				if (temp - lastSun > 86400000)// 24h 86400000
				{
					// The formatter is pinned to GMT, so the printed hours are those of the
					// returned Date in UTC, without device-zone conversion.
					SimpleDateFormat fecha_hora = new SimpleDateFormat("HH:mm");
					fecha_hora.setTimeZone(TimeZone.getTimeZone("GMT"));
					TimeZone tz = TimeZone.getDefault();
					// Zone offset in whole hours, plus the DST hours when they are in effect now,
					// passed to SunriseSunset.
					int i= tz.getRawOffset() / 3600000;			
					double dif = i+ (tz.inDaylightTime(new Date())?tz.getDSTSavings() / 3600000:0);			
					SunriseSunset ss = new SunriseSunset(location.getLatitude(),
							location.getLongitude(), new Date(), dif, status.sun);
					// Only when both events exist is lastSun advanced; otherwise the calculation
					// is retried on each fix.
					if (ss.isSunrise() && ss.isSunset()) {
						Date sset = ss.getSunset();
						if (sset!=null) sunset = fecha_hora.format(sset);
						sset = ss.getSunrise();
						if (sset!=null) sunrise = fecha_hora.format(sset);
						// Start of the current UTC day shifted by the zone's raw offset; the next
						// recompute happens once 24 h have passed since then.
						temp = temp-temp%86400000-TimeZone.getDefault().getRawOffset();
						lastSun = temp;
					}
				}		
			}
			else{
				sunrise = sunset = defVal;
			}
		}

		/**
		 * Bearing readouts are shown whenever the GPS runs, even without logging.
		 */
		protected void setRumboObs(){
			if (tracking){
				rumboObsPelon = String.valueOf(rumbo);	
				rumboObs = rumboObsPelon+"\u00ba";	
			}
			else rumboObsPelon=rumboObs = defVal;
		}

		/**
		 * Altitude is converted by coefUnitsAlt and truncated to a whole number.
		 */
		protected void setAltitudObs(){
			if (tracking){
				altitudObsPelon = String.valueOf((int) (altitud*status.coefUnitsAlt)); // altitud
				altitudObs = altitudObsPelon + status.unitsAlt;
			}
			else {
				altitudObsPelon = defVal;
				altitudObs = defVal +status.unitsAlt;
			}
		}
		/**
		 * Uses the track or segment maximum, depending on status.totales.
		 */
		protected void setVmax(){
			if (logging){
				double dist = (status.totales)?status.veloConverter.convert(track.maxSpeedTot):status.veloConverter.convert(track.trkActual.maxSpeed);
				vmaxPelon = String.valueOf((int) dist);
				// When the converter's coef is above 10, the fraction is shown in sixtieths; for
				// example, 5.5 gives "5" and ":30".
				if (status.veloConverter.coef()>10){
					vmaxDec = ":"+StringUtilities.formatter00.format((int)(60*(dist-(int)dist)));
					vmax = ((int)dist)+vmaxDec+status.unitsVelo;
				}				
				else{
					if 	(dist>99)	vmax=(int)dist+status.unitsVelo;
					else 				vmax=StringUtilities.df1.format(dist)+status.unitsVelo;
					// Otherwise the fraction is shown as hundredths; for example, 12.345 gives
					// ".34".
					vmaxDec = "."+StringUtilities.formatter00.format(Math.abs((int)(100*(dist-(int)dist))));
				}
					
			}
			else {
				vmaxPelon = defVal;
				vmax = defVal +status.unitsVelo;
				vmaxDec = defDec;
			}
		}
		
		/**
		 * Same formatting as setVmax, applied to the instantaneous speed and shown whenever
		 * tracking.
		 */
		protected void setVeloObs(){
			if (tracking){
				double v = status.veloConverter.convert(velocidad);
				veloObsPelon = String.valueOf((int) v);
				if (status.veloConverter.coef()>10){
					veloObsPelonDec = ":"+ StringUtilities.formatter00.format((int)(60*(v-(int)v)));
					veloObs = ((int)v)+ veloObsPelonDec + status.unitsVelo;
				}				
				else{
					if 	(v>99)	veloObs=(int)v+status.unitsVelo;
					else 			veloObs=StringUtilities.df1.format(v)+status.unitsVelo;
					veloObsPelonDec = "."+ StringUtilities.formatter00.format((int)(100*(v-(int)(v))));
				}					
			}
			else{
				veloObsPelon = defVal;
				veloObsPelonDec = defDec;
				veloObs = defVal+ status.unitsVelo;
			}
		}
		/**
		 * Shows the altitude gained with the vario service, with the suffix " T" while its
		 * isEnTermica reports true.
		 */
		protected void setAltTermicaObs(){
			if (vs!=null){
				double alt = vs.getAlturaGanadaTermica();
				altTermicaObsPelon = String.valueOf(( (int) (status.coefUnitsAlt*alt)));
				altTermicaObsPelonDec = (vs.isEnTermica())?" T":"";
				altTermicaObs = altTermicaObsPelon + status.unitsAlt + altTermicaObsPelonDec;
			}
			else{
				altTermicaObs = defVal+ status.unitsAlt;
				altTermicaObsPelon = defVal;
				altTermicaObsPelonDec = defDec;
			}
		}
		/**
		 * Accuracy in metres, converted with the altitude unit factor.
		 */
		protected void setPrecisionObs(){
			if (tracking && fix != null){
				precisionObsPelon = String.valueOf((int) (fix.getAccuracy()*status.coefUnitsAlt));
				precisionObs =precisionObsPelon + status.unitsAlt;
			}
			else{				
				precisionObsPelon = defVal;
				precisionObs = defVal+ status.unitsAlt;
			}
		}
		/**
		 * Splits milliseconds into hours, minutes and seconds; for example, 3725000 ms gives h 1,
		 * min 2, sec 5.
		 */
		protected void setTimeElapsedObs(){
			if (logging){	
				long tiempo = ((status.totales)?track.timeElapseTot:track.trkActual.timeElapse);
				long h = tiempo/3600000;
				long min = (tiempo-h*3600000)/60000;
				long sec = (tiempo-h*3600000-min*60000)/1000;
				timeElapsedObsPelon = StringUtilities.formatter00.format(h)+":"+StringUtilities.formatter00.format(min);
				timeElapsedObsDec = ":"+StringUtilities.formatter00.format(sec);
				timeElapsedObs = timeElapsedObsPelon + timeElapsedObsDec;
			}
			else{				
				timeElapsedObs = defVal;
				timeElapsedObsPelon = defVal;
				timeElapsedObsDec = ":00";
			}

		}
		/**
		 * Fewer decimals as the distance grows: two below 100, one below 1000, none from 1000 up.
		 */
		protected void setDistanceObs(){
			if (logging){
				double dist = (status.totales)?track.distanceTot*status.coefUnitsDist:track.trkActual.distance*status.coefUnitsDist; 
				if (dist<100)
					distanceObs =  StringUtilities.df2.format(dist)+status.unitsDist;
				else if (dist<1000)
					distanceObs =  StringUtilities.df1.format(dist)+status.unitsDist;
				else
					distanceObs =  (int)(dist)+status.unitsDist;
				distanceObsPelon = String.valueOf((int) (dist));
				distanceObsPelonDec = "."+StringUtilities.formatter00.format((int)(100*(dist-(int)(dist))));
			}
			else{
				distanceObs = defVal+status.unitsDist;
				distanceObsPelon = defVal;
				distanceObsPelonDec = defDec;
			}
		}

		// presion barometro
		protected void setBarObs(){
			// Pressure from the registered barometer; placeholders when none is registered.
			if (barometer!=null){
				double mb = barometer.getMb();
				barObsPelon = String.valueOf((int) (mb));
				barObsPelonDec = StringUtilities.formatter00.format((int)(100*(mb-(int)(mb))));
				barObs = StringUtilities.df1.format(mb)+MB;		
			}
			else{
				barObsPelon = defVal;
				barObsPelonDec = defDec;
				barObs = defVal+MB;
			}
		}
		
		// velocidad vertical instantanea
		protected void setVVertObs(){
			// Truncating a value above -1 and not positive gives 0 with no sign, so a minus is
			// prefixed. For example, -0.4 gives "-0" and ".4". The decimal keeps a single digit.
			if (vs!=null){
				vVelocidad = vs.getVeloVertical()*status.coefUnitsVVelo;	
				int v = (int)vVelocidad;
				vVertObsPelon = ((vVelocidad>0 || vVelocidad <=-1)?"":"-")+StringUtilities.df0.format(v);				
				vVertObsPelonDec = "."+String.valueOf(Math.abs((int)((vVelocidad-v)*10)));				
				vVertObs = vVertObsPelon + vVertObsPelonDec + status.unitsVVelo;
			}
			else{
				vVertObsPelonDec = defDec;
				vVertObsPelon = defVal;
				vVertObs = defVal;
			}
		}
		// velocidad vertical media 
		protected void setVVertMedObs(){
			// Same sign and single-decimal handling as setVVertObs, for the mean vertical speed.
			if (vs!=null){
				double velo = vs.getVeloVerticalMedia()*status.coefUnitsVVelo;
				int v = (int)velo;	
				vVertMedObsPelon = ((velo>0 || velo<=-1)?"":"-")+StringUtilities.df0.format(v);
				vVertMedObsPelonDec ="."+String.valueOf(Math.abs((int)((velo-v)*10)));
				vVertMedObs = vVertMedObsPelon + vVertMedObsPelonDec + status.unitsVVelo;
			}
			else{				
				vVertMedObsPelonDec = defDec;
				vVertMedObsPelon = defVal;
				vVertMedObs = defVal;
			}
		}
		// finura
		protected void setFinezaObs(){
			// fineza is converted with the altitude factor and shown with fewer decimals as it
			// grows, the same way as distance.
			if (vs!=null){
				double finez = fineza*status.coefUnitsAlt;
				if (finez<100)
					finezaObs =  StringUtilities.df2.format(finez)+status.unitsAlt;
				else if (finez<1000)
					finezaObs =  StringUtilities.df1.format(finez)+status.unitsAlt;
				else
					finezaObs =  (int)(finez)+status.unitsAlt;
				finezaObsPelon = String.valueOf((int) (finez));					
				finezaObsPelonDec = "." + StringUtilities.formatter00.format(	Math.abs((int) (100 * (finez - (int) (finez)))));
			}
			else{					
				finezaObsPelon = defVal;
				finezaObs = defVal+status.unitsAlt;
				finezaObsPelonDec = defDec;
			}
		}
		
		/**
		 * Uses the overall average including stops, not the moving average.
		 */
		protected void setAvgSpeedObs(){
			if (logging) {
				double dist = (status.totales)?status.veloConverter.convert(track.avgSpeedTot):status.veloConverter.convert(track.trkActual.avgSpeed);
				avgSpeedObsPelon = String.valueOf((int) (dist));
				if (status.veloConverter.coef()>10){
					avgSpeedObsPelonDec = ":"+StringUtilities.formatter00.format((int)(60*(dist-(int)dist)));
					avgSpeedObs =((int)dist)+avgSpeedObsPelonDec+status.unitsVelo;
				}				
				else{
					if 	(dist>99) 	avgSpeedObs=(int)dist+status.unitsVelo;
					else 				avgSpeedObs=StringUtilities.df1.format(dist)+status.unitsVelo;
					avgSpeedObsPelonDec = "."+StringUtilities.formatter00.format(Math.abs((int)(100*(dist-(int)dist))));
				}
			}
			else{
				avgSpeedObsPelon = defVal;
				avgSpeedObs = defVal+status.unitsVelo;
				avgSpeedObsPelonDec = defDec;
			}
		}
		/**
		 * Ascent total for the track or the current segment, depending on status.totales.
		 */
		protected void setUpAltObs(){
			if (logging){
				if (status.totales){
					upAltObsPelon = String.valueOf((int) (track.upAltTot*status.coefUnitsAlt)); // altitud
					upAltObs = upAltObsPelon + status.unitsAlt;	
				}
				else{
					upAltObsPelon = String.valueOf((int) (track.trkActual.upAlt*status.coefUnitsAlt)); // altitud
					upAltObs = upAltObsPelon + status.unitsAlt;	

				}
			}
			else{
				upAltObsPelon = defVal;
				upAltObs = defVal+status.unitsAlt;
			}
		}
		/**
		 * Descent totals accumulate negative changes, so they are shown with their sign.
		 */
		protected void setDownAltObs(){
			if (logging){
				if (status.totales){
					downAltObsPelon = String.valueOf((int) (track.downAltTot*status.coefUnitsAlt)); // altitud
					downAltObs = downAltObsPelon + status.unitsAlt;	
				}
				else{
					downAltObsPelon = String.valueOf((int) (track.trkActual.downAlt*status.coefUnitsAlt)); // altitud
					downAltObs = downAltObsPelon + status.unitsAlt;	

				}
			}
			else{
				downAltObsPelon = defVal;
				downAltObs = defVal+status.unitsAlt;
			}
		}
		/**
		 * Slope is the last value computed in guardaLocation and stays until the next 150 m step.
		 */
		protected void setPendObs(){
			if (logging && track.trkActual!=null){
				pendObsPelon = String.valueOf(pendiente);				
				pendObs = pendObsPelon + " %";					
			}
			else{
				pendObs = "--- %";
				pendObsPelon = defVal;
			}

		}


		//hb
		public static class Hb{
			public int bpm;
			public long time;			
			public Hb(int bpm, long time) {				
				this.bpm = bpm;
				this.time = time;
			}			
		}

		
		/**
		 * Layer 2 draws waypoint icons and names, layer 1 the track path, and layer 0 waypoint
		 * shadows. After its own layer, each running service draws the same layer. x and y are the
		 * map pixel at the view origin.
		 */
		@Override
		public void pintate(Canvas canvas, int capa, float x, float y, float angulo) {				

			if (pintate){// solo si no esta oculto
				if (capa == 2){ // va encima 			
					canvas.save();
					// Scaling by 1/zoom while translating by zoom times the offset puts each
					// marker at mp.x-x, mp.y-y in view units, with bitmaps drawn at 1/zoom of
					// their size.
					canvas.scale(1/zoom, 1/zoom);

					try {	
						track.cierreWpts.readLock().lock();
						for (PuntoInteresMapa mp : track.wayPoints){								
							// lugares de interes del mapa	              
							canvas.translate(zoom*(mp.x-x), zoom*(mp.y-y));
							// Rotation is undone in reverse order after each marker, so the next
							// waypoint starts from the same transform.
							canvas.rotate(angulo);


							if (status.soloPuntoWpt) canvas.drawBitmap(soloPunto, -xyMarker, -xyMarker, null);
							else{
								// Icons are created on first draw.
								if (mp.icono==null) mp.setIcono(false);
								canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);	
							}
							if (mp.nombre!=null) canvas.drawText(mp.nombre, 4, 0,letterPaint);

							canvas.rotate(-angulo);
							canvas.translate(-zoom*(mp.x-x),-zoom*( mp.y-y));
						}
					} finally {
						track.cierreWpts.readLock().unlock();		        
					}
					canvas.restore();
				}
				else if (capa == 1){ // track

					// The path lives in map pixels, so it is moved into view coordinates for
					// drawing and moved back, because the same object keeps growing between
					// frames.
					path.offset(-x, -y);

					canvas.drawPath(path, pathPaint);
					path.offset(x, y);
				}
				else if (capa == 0){
					canvas.save();
					canvas.scale(1/zoom, 1/zoom);

					try {
					track.cierreWpts.readLock().lock();
					for (PuntoInteresMapa mp : track.wayPoints){	
						// In single-dot mode no shadows are drawn at all.
						if (status.soloPuntoWpt) break;
						Bitmap shadow = mp.shadow; // x sincronizacion
						if (shadow!=null){
							canvas.translate(zoom*(mp.x-x), zoom*(mp.y-y));
							canvas.rotate(angulo);
							canvas.drawBitmap(shadow, -xSMarker, -ySMarker, null);	
							canvas.rotate(-angulo);
							canvas.translate(-zoom*(mp.x-x), -zoom*(mp.y-y));
						}
					}
					} finally {
						track.cierreWpts.readLock().unlock();
					}
					canvas.restore();
				}

				// Services draw even when capa is none of 0, 1 or 2.
				if (ts!=null) ts.pintate(canvas, capa, x, y, angulo);
				if (ls!=null) ls.pintate(canvas, capa, x, y, angulo);
				if (os!=null) os.pintate(canvas, capa, x, y, angulo);
			}
		}

		/**
		 * The track stroke width is divided by zoom so it keeps its on-screen thickness under the
		 * canvas scaling used by the caller.
		 */
		@Override
		public void setNivelZoom(float zoom) {
			this.zoom = zoom;
			pathPaint.setStrokeWidth(status.grosorTrack/zoom*status.dips);	
			if (ts!=null) ts.setNivelZoom(zoom);
			if (ls!=null) ls.setNivelZoom(zoom);
			if (os!=null) os.setNivelZoom(zoom);
		}

		/**
		 * Only the tracking service takes part in pause and resume.
		 */
		public void pause(){
			if (ts!=null) ts.pause();
		}

		public void resume(){
			if (ts!=null) ts.resume();
		}

		@Override
		public boolean isPintate() {
			return pintate;
		}
		@Override
		public void setPintate(boolean pintate) {
			this.pintate = pintate;	
		}

	}
