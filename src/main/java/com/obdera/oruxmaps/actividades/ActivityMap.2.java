package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.nullwire.trace.ExceptionHandler;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.TrackLogger3;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import java.util.List;
import net.londatiga.android.CustomPopupWindow;

import org.apache.http.NameValuePair;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
		MySensorManager.MySensorListener {

	/* Objetos globales */
	private MapaRaiz mapaActual;
	private RutaTracker rutaActual;
	private TrackLogger trackActual;
	
	private Location coordActualesGPS;
	private Location coodUltimoPuntoTracking;
	private Location coordCentroMapa;
	
	
	private HeartLogger heartLogger;
	
	/* Views */
	private RotatingView brujulaView;
	private RotatingViewView brujulaView2;
	private PrecisionView precisionView;
	private LineToPositionView lineToNextWpt;
	private LineToPositionView lineToPositionView;
	
	private MosaicView mosaicViewMapa;
	private ViewCursor centroView;
	
	private TextView textViewScale;
	private TextView textViewDistancia;
	private TextView tex_website;
	
	private LinearLayout lnrLoScale;
	private LinearLayout lnrLoUpWrapper;
	private LinearLayout lnrLoUp;
	private ViewGroup lnrLoLeft;
	private ViewGroup lnrLoRight;
	private FrameLayout lnrLoDown;
	private LinearLayout lnrLoDashboard;
	private LinearLayout lnrLoDashUp;
	private View scvDashboard;
	
	private CustomPopupWindow qa;
	/**
	 * Location callbacks can arrive after the activity is destroyed or before a map is loaded, so
	 * both cases are dropped here.
	 */
	private CallMeLocation callMeNewLocation = new CallMeLocation(){			
			@Override
			public void callMe(Location loc) {
				if(!destroyed && mapaActual != null) callBackGPS(loc);
			}
	};
	
	/* Variables globales */
		
	private boolean paused;
	private boolean logging;
	private boolean tracking;
	private boolean gpsExterno;
	private boolean liveTracking;
	private boolean destroyed;
	private boolean pulsometroActivo;	
	
	private int indiceCapaMapaActual;
	
	private AppStatus aplicacion;
	
	
	/* Dialogs */		
	private Dialog progressDialog;

	/**
	 * These "what" codes share the switch with the literal codes below. New values must not
	 * collide with them.
	 */
	private final int MSG_HIDE_DASH = 1;
	private final int MSG_BACK_MAIN = 7;
	private final int MSG_ERR_GPS_INIT = 8;
	private final int MSG_EMPTY_MAP = 9;
	private final int MSG_HIDE_BAR = 11;
	private final int MSG_ERR_GPS = 14;
	private final int MSG_REFRESH = 18;
	/**
	 * One-shot binding used to reattach the UI to a running logger. It unbinds at once, so it
	 * never receives a second connection.
	 */
	private ServiceConnection mConnectionRestore = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			try{
				// unbindService throws if the connection is no longer registered, so any failure
				// here is ignored.
				unbindService(mConnectionRestore);
			}catch (Exception e) {
			}

			// The unbind above still happens when the activity is already gone. Nothing else is
			// touched in that case.
			if(destroyed)return;
			// This needs mapaActual loaded and indiceCapaMapaActual within its layer array.
			// Otherwise it throws.
			trackActual.setTraductor(mapaActual.capasMapa[indiceCapaMapaActual].traductor);
			trackActual.anyadeCallMe(callMeNewLocation);
			liveTracking = trackActual.isLiveTracking();
			
		
			if(pulsometroActivo)activaHeartRate();
			
			resetStatusBar();
			dismissDialog();
			// With no recorded point the map is not moved and coordActualesGPS keeps its previous
			// value.
			PuntoTrack pt = trackActual.track.ultimoPunto();
			if(pt!=null) {
				irLatLon(pt.lat, pt.lon);
				// The last track point is used as the current position, so the dashboard has
				// coordinates before the next fix arrives.
				coordActualesGPS = new Location("gps");
				coordActualesGPS.setLatitude(pt.lat);
				coordActualesGPS.setLongitude(pt.lon);
				actualizaDashboard(1);							

			}

		}
		@Override
		public void onServiceDisconnected(ComponentName className) {

		}
	};
	/**
	 * Logging is switched off and the service stopped only if logging is still off when the bind
	 * completes. If it was turned back on meanwhile, nothing is done.
	 */
	private ServiceConnection mConnectionStop = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			if(!logging) {
				GpsService mBoundService = ((GpsService.LocalBinder) binder)
				.getService();
				mBoundService.desactivaLogging();
				try{
					unbindService(mConnectionStop);
				}catch (Exception e) {
				}
				
				stopService(new Intent(ActivityMap.this, GpsService.class));
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	/**
	 * Logging is switched on only if the flag is still set when the bind completes. The binding is
	 * released either way.
	 */
	private ServiceConnection mConnectionStart = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			GpsService mBoundService = ((GpsService.LocalBinder) binder)
					.getService();
			if(logging)
				mBoundService.activaLogging(gpsExterno, pulsometroActivo,
					aplicacion.autoTime, aplicacion.autoDist);
			try{
				unbindService(mConnectionStart);
			}catch (Exception e) {
			}
	
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private int mode = 0;
	private float oldDist = 1f;
	private float newDist = 1f;

	private Runnable runVisibiliza = new Runnable() {
		@Override
		public void run() {
			if (!destroyed) visibiliza();
		}
	};

	private int tocado = -1;
	private long lastTimeTouchView = 0;

	// borra un waypoint o quita un track de la ruta
	private View.OnClickListener ldelete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			if (mp != null) {
				if (mp.t == PuntoInteresMapa.TIPO.NORMAL) {
					try {
						// The waypoint list is shared with other readers under cierreWpts, so
						// removal takes the write lock. The database delete runs after the lock is
						// released.
						trackActual.track.cierreWpts.writeLock().lock();
						trackActual.track.wayPoints.remove(mp);
					} finally {
						trackActual.track.cierreWpts.writeLock().unlock();
					}
					mp.removeFromDB();
				} else if (rutaActual.removeTrack(mp.track)) {
					// Once the route holds no tracks, it is hidden and the status bar rebuilt.
					if (!rutaActual.moreRutas()) {
						ocultaRuta();
						resetStatusBar();
					}
				} else {
					safeToast(R.string.error_active, Toast.LENGTH_LONG);
				}
			}
			dismissDialog();
			mosaicViewMapa.invalidate();
		}
	};

	private View.OnClickListener ledit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ActivityMap.this, ActivityWptCreation.class);
			i.putExtra("poi_id", ((PuntoInteresMapa) v.getTag()).id);
			startActivityForResult(i, 4555);
			dismissDialog();
		}
	};

	private View.OnClickListener lActiva = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa poi = (PuntoInteresMapa) v.getTag();
			rutaActual.setTrack(poi.track);
			dismissDialog();
			mosaicViewMapa.invalidate();
		}
	};

	private View.OnClickListener lirA = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			if (mp != null) {
				irLatLon(mp.lat, mp.lon);
				actualizaDashboard(2);
			}
			dismissDialog();
		}
	};

	// alterna si el punto se guarda o no
	private View.OnClickListener noGrabar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) v.getTag();
			if (mp != null) {
				// The button label always offers the opposite action: while guarda is true it
				// shows nosave_tag.
				mp.guarda = !mp.guarda;
				((Button) v).setText(mp.guarda ? R.string.nosave_tag : R.string.save_tag);
			}
		}
	};

	private View.OnClickListener grabaSolo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) v.getTag();
			if (mp != null) {
				mp.guarda = true;
				((TrackLogger3) trackActual).guardaSolo(mp);
				c_start_stopLogging(false);
				try {
					// The dialog may be null or already gone, so failures are ignored.
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	};

	private View.OnClickListener lgeocaching = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			activaGeocaching(mp);
			rutaCargada(false);
			dismissDialog();
		}
	};

	private View.OnClickListener lnavto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			activaWptNav(mp);
			rutaCargada(false);
			dismissDialog();
		}
	};

	private double[] res = new double[2];
	private int[] cacheXY = new int[2];

	/**
	 * Eventos lanzados por el servicio que mantiene enganchado el TrackLogger.
	 * Actualiza el estado de la UI en el Mapa
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_DASH:
				if (!destroyed)
					scvDashboard.setVisibility(View.GONE);
				break;
			case MSG_ERR_GPS_INIT:
				dismissDialog();
				backMainScreen(-6);
				break;
			case MSG_EMPTY_MAP:
				if (!destroyed)
					cargaDefaultMapaOnline(false, coordActualesGPS);
				break;
			case MSG_HIDE_BAR: {
				final View v = (View) msg.obj;
				if (v != null && !destroyed) {
					final long time = System.currentTimeMillis();
					// The bar is hidden only after 10000 ms (10 s) without a touch. Otherwise the
					// check is posted again, so it keeps waiting while the user interacts.
					if (time - lastTimeTouchView > 10000) {
						if (qa != null) {
							qa.dismiss();
							qa = null;
						}

						v.setVisibility(View.GONE);
					} else {
						postHideLayout(v);
					}
				}
				break;
			}
			case MSG_ERR_GPS:
				dismissDialog();
				backMainScreen(-7);
				break;
			case MSG_REFRESH:
				if (!paused) {
					mosaicViewMapa.invalidate();
					// This refresh re-posts itself every 58000 ms, but only while not paused. Once
					// paused the chain stops and must be restarted by sending MSG_REFRESH again.
					handler.sendEmptyMessageDelayed(MSG_REFRESH, 58000);
				}
				break;
			case 33330:
				if (activaTracking(true)) {					
					if (aplicacion.precision)
						dibujaPrecision(true);
	
					Toast.makeText(getApplicationContext(), R.string.gps_tracking, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_LONG).show();
				break;

			// *** Bluetooth GPS ***
			case 33331:
				// A lost external connection matters only while logging, or while tracking and not
				// paused.
				if (!logging && (!tracking || paused))			
					break;	
				Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
				
				if(BluetoothService.isBTEnabled()==0) GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);					
					
				break;
			case 33332:
				Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
				if (logging) {
					SoundPlayer.playAlarm(PrefManager.getAlarma("app_ringtone"));
					if (aplicacion.retryExtGps)
						// Intentamos recuperar la conexion
					{
						Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
						// A retry is scheduled by re-posting 33331 after 30000 ms.
						handler.sendEmptyMessageDelayed(33331, 30000);
					}
					else
					// no nos ponemos pesados, cambiamos a interno
					{
						// Without retries, the logger falls back to the internal GPS so logging
						// can go on.
						trackActual.fromExtGpsToInternal();
					}
				}else{
					if (tracking)
						desactivaTracking();
				}				
				break;

			// *** Pulsometro ***
			case 53330:
				if (!isFinishing()) {
					Toast.makeText(getApplicationContext(), R.string.connected_to_bt, Toast.LENGTH_LONG).show();
					pulsometroActivo = true;
					// An existing heart log on the track is reused. Otherwise a fresh one is
					// created and attached, so one track never gets two logs on reconnect.
					HeartLogger.HeartBeatLog hb = trackActual.track.getCurrentHeartLog();
					if(hb==null){
						heartLogger.resetHeartBeatLog();
						trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
					}else{
						heartLogger.setHeartBeatLog(hb);
					}			
					
					placeDashboard();
					resetStatusBar();
				} else {
					// If the activity is finishing, the new connection is dropped at once.
					pulsometroActivo = false;
					heartLogger.disconnect();
				}
				break;
			case 53331:
				if (logging && pulsometroActivo && heartLogger != null
						&& heartLogger.getHeartBeatLog() != null) {
					// The current heart log is written to the database before reconnecting.
					heartLogger.getHeartBeatLog().updateDB();
					
					activaHeartRate();
				} else {
					Toast.makeText(getApplicationContext(), R.string.bt_closed, Toast.LENGTH_LONG).show();

				}
				break;
			case 53332:
				if (pulsometroActivo) {
					Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
					handler.sendEmptyMessageDelayed(53331, 30000);
				} else {
					pulsometroActivo = false;
					Toast.makeText(getApplicationContext(), R.string.bt_closed, Toast.LENGTH_LONG).show();
				}
				break;
				
			// *** Controles de la UI *****
			case 268423169:
				// UI requests from the service are ignored while paused or before a map exists.
				if (!paused && mapaActual != null) {
					mosaicViewMapa.invalidate();
				}
				break;
			case 268423170:
				if (!paused && mapaActual != null) {
					actualizaDashboard(msg.arg1);
				}
				break;
			case 268431361:
				if (!isFinishing())
					Toast.makeText(getApplicationContext(), R.string.error_log_create, Toast.LENGTH_SHORT).show();
				break;
			case 268431362:
				if (!isFinishing())
					Toast.makeText(getApplicationContext(), R.string.error_no_log_create, Toast.LENGTH_SHORT).show();
				break;
			case 268431365:
				if (!isFinishing()) {
					trackActual.actualizaPosicionamientoWpts();
					mosaicViewMapa.invalidate();
				}
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Placeholder shown until real values are known.
	 */
	private final String defVal = "---";
	private String headingPelon = "---";
	private String heading = "---";
	private String coordenadasObs = "---";
	private String zoomObs = "---";
	private String zoomObsPelon = "---";
	private String zoomObsDec = "--";
	private String datumObs = "---";
	private String nombreMapaObs = "---";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destroyed = false;
		
		getWindow().setBackgroundDrawable(null);
		
		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		MyLogger.getLogger().log(System.currentTimeMillis()+"ActivityMap created\n");
		// requestWindowFeature must run before setContentView, or Android throws.
		if (aplicacion.oldFlavour && aplicacion.versionAndroid >= 11 ) {
			// NADA
		} else {
			// Clasico		
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Volume keys adjust the music stream, not the ringer, while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		trackActual = TrackLogger.getTrackLogger();
		// Service events reach this activity through the singleton logger's UI handler. This must
		// be set before any restore that can trigger them.
		trackActual.setUIHandler(handler);

		rutaActual = RutaTracker.getRutaTracker();
		
		
				
		setContentView(R.layout.main_mapaview);		
		coordCentroMapa = new Location("");
		coodUltimoPuntoTracking = new Location("");

		/* Views */				
		tex_website = (TextView) findViewById(R.id.map_website);		
		mosaicViewMapa = (MosaicView) findViewById(R.id.mapaview);
		mosaicViewMapa.setLlamame(new MosaicView.Call(){
			@Override
			public void alerta() {
				// Posting defers setDisplaySize to the main thread after the current call returns.
				// destroyed is checked when it actually runs.
				handler.post(new Runnable(){

					@Override
					public void run() {
						if(!destroyed) setDisplaySize();
						
					}					
				});
				
			}});
		
		lnrLoUpWrapper = (LinearLayout)findViewById(R.id.Ll_sup_wrapper);
		lnrLoUp = (LinearLayout)findViewById(R.id.Ll_sup);
		lnrLoDown = (FrameLayout)findViewById(R.id.Ll_inf);
		lnrLoLeft = (ViewGroup)findViewById(R.id.Ll_izq);
		lnrLoRight = (ViewGroup)findViewById(R.id.Ll_der);
		lnrLoScale = (LinearLayout)findViewById(R.id.LinearLayoutScale);
		textViewScale = (TextView)findViewById(R.id.TextViewScale);
		
		lnrLoDashboard = (LinearLayout)findViewById(R.id.dashboard);
		scvDashboard = findViewById(R.id.SC_dashboard);
		lnrLoDashboard.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (aplicacion.hide)
					scvDashboard.setVisibility(View.GONE);				
			}});
		
		centroView = (ViewCursor) findViewById(R.id.centroview);
		
		brujulaView = (RotatingView)findViewById(R.id.Vc_Bearing);
		brujulaView2 = (RotatingViewView)findViewById(R.id.Rv_view);
		
		precisionView = new PrecisionView(this);
		
		// The colours are ARGB values. An alpha of 0xf0 is 240 of 255, so both lines are almost
		// opaque.
		lineToNextWpt = new LineToPositionView(0xf0ac3f3f);
		lineToPositionView = new LineToPositionView(0xf0000098);
		
		textViewDistancia = (TextView)findViewById(R.id.TextViewDistancia);
		
		lnrLoDashUp = (LinearLayout)findViewById(R.id.dashboard_sup);
		
		
		/* Inicializacion de algunas cosas globales */
		setDisplaySize();
		
		anyadePintablesMosaicView();
			
		// Preferences must be loaded before setCursor and the UI setup below, which read
		// aplicacion fields.
		restauraPreferencias();
		setDatumObs();
		
		/* Configuracion segun preferencia */
		
		setCursor(aplicacion.modoCursor);
		
		restauraPreferenciasUI();
		
		Bundle bun = restoreFromState();
		
		// If the offline map manager is not initialised yet, the database restore also handles the
		// saved bundle. Otherwise a null bundle means a fresh start.
		if(!aplicacion.mapasOffManager.isInit()){
			// Restaura base de datos mapa en bundle y/o restaura mapa por defecto
			restauraBaseDatosMapas(true, bun);
		}else{
			if(bun==null) {
				nuevaInstanciaActividad();
			}else{
				// recupera instancia
				recuperarEstado(bun);
			}			
		}
		
		if (!aplicacion.skip_info2)
			showDialog(65669);
		
		// The error report dialog opens only when stored trace data exists.
		if (aplicacion.hayTrazaError ) {
			final List<NameValuePair> res = ExceptionHandler.getNvps();			
			if (res != null)
				showDialog(919);
		}
		// Dashboard and buttons are placed last, after preferences and state have been restored.
		placeDashboard();
		placeButtons();
		

	}

}
