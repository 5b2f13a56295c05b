package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.DashboardManager;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MapSelectorView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.QuickActionBuilder;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import java.util.ArrayList;
import net.londatiga.android.CustomPopupWindow;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.Window;
import android.widget.Button;
import com.nullwire.trace.ExceptionHandler;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.TrackLogger3;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import java.util.List;
import org.apache.http.NameValuePair;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import com.obdera.oruxmaps.misviews.DashboardManager2;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.provider.MediaStore;
import android.view.WindowManager;
import com.dsi.ant.antplusdemo.ANTPlusDemo;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.CameraLocator;
import com.obdera.oruxmaps.utilidades.Utilities;
import java.util.Date;
import android.util.Log;
import android.view.Display;
import com.obdera.oruxmaps.misviews.Botonator;
import com.obdera.oruxmaps.utilidades.VersionWrapper;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory2;
import com.obdera.oruxmaps.mapas.PuntoMapa;
import android.widget.ImageView;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import com.obdera.oruxmaps.mapas.WaypointExtension;
import android.os.Parcel;
import android.widget.ScrollView;
import com.obdera.oruxmaps.misviews.ViewConstructor;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.misviews.TourDialog;
import com.obdera.oruxmaps.misviews.ViewGoto;
import com.obdera.oruxmaps.misviews.ViewRoute;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmaps.utilidades.EnviarCorreo;
import com.obdera.oruxmaps.utilidades.Installation;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageButton;
import unnamed.ActivityUtils;
import android.graphics.drawable.Drawable;
import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionExtended;

/**
 * main activity to show maps.
 */
public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
        MySensorManager.MySensorListener {
    /**
     * Public message code exposed to other classes; handleMessage below has no case for it, so it
     * falls to the default branch if ever sent here.
     */
    public static final int MSG_USB_DEVICE_DETACHED = 16;
    private static final String TAG = "oruxmaps--" + ActivityMap.class.getSimpleName() + "-->";
    /**
     * Name of the private app file that holds the parceled Bundle: saveState writes it,
     * restoreFromState reads it in onCreate and deleteState removes it in onResume.
     */
    public static String STATE_ = "state_";
    /**
     * Values of the touch state kept in mode. onTouchEvent writes the same numbers as literals: 1
     * after the first finger goes down, 2 once a second finger lands more than 2 px away, 3 while
     * pinch-zooming, 4 while tilting the 3D perspective and 0 after a finger is lifted.
     */
    private static final int DRAG = 1;
    private static final int ZOOMoDOWN = 2;
    private static final int DOWN = 4;
    private static final int ZOOM = 3;
    private static final int NONE = 0;

	/**
	 * Handler message codes. Other methods send the literals 1, 9, 11, 14 and 18, which match
	 * MSG_HIDE_DASH, MSG_EMPTY_MAP, MSG_HIDE_BAR, MSG_ERR_GPS and MSG_REFRESH, so a change to one
	 * of these values must also be made at those call sites.
	 */
	private final int MSG_HIDE_DASH = 1;
	private final int MSG_BACK_MAIN = 7;
	private final int MSG_ERR_GPS_INIT = 8;
	private final int MSG_EMPTY_MAP = 9;
	private final int MSG_HIDE_BAR = 11;
	private final int MSG_ERR_GPS = 14;
	private final int MSG_REFRESH = 18;

	/**
	 * Set first in onDestroy. Worker threads and posted runnables check it before touching views,
	 * because onDestroy nulls those fields.
	 */
	private boolean destroyed = false;
    /**
     * True between onPause and onResume; callBackGPS and the periodic refresh skip their drawing
     * while it is set.
     */
    private boolean paused;
    /**
     * Map view height and width in pixels, read from the MosaicView in setDisplaySize. The R
     * variants below hold the full display size; tap zones and xyPantallaToMapa use both sets.
     */
    private int altoPantalla;
    private int anchoPantalla;
    private int altoPantallaR;
    private int anchoPantallaR;
    /**
     * Map-pixel coordinates of the screen centre on the current layer. The two setXY overloads
     * keep them in step with coordCentroMapa, and the tile view is centred on them.
     */
    private int xReal;
    private int yReal;
    /**
     * Calibration offsets in degrees. setXY and callBackPrecision add them to a latitude or
     * longitude before converting to map pixels, and setXY(int,int) subtracts them when converting
     * back. They stay zero until the map calibrator sets them.
     */
    private double shiftLon;
    private double shiftLat;
    /**
     * Row action on a waypoint: remembers the tagged point in poinav and opens the navigator
     * dialog, whose OK button builds the external navigation URI from poinav and then clears it.
     */
    private View.OnClickListener lirAGoogleNav = new View.OnClickListener() {
        @Override
        public void onClick(View source) {
            // The tag is set by ViewConstructor when the row is built; a row without a tag only
            // closes the list.
            PuntoInteresMapa mp = (PuntoInteresMapa) source.getTag();
            if (mp != null) {
                poinav = mp;
                showDialog(ConstantesActividades.DIALOG_NAVIGATOR);
            }
            dismissDialog();
        }
    };
    /**
     * Process-wide singleton holding preferences, offline and online map managers and directories;
     * most feature switches in this class are read from it.
     */
    private AppStatus aplicacion;
    /**
     * Map on screen. It stays null until the first reiniciaMapa, and many handlers (popup buttons,
     * menus, the fix callback) return early while it is null.
     */
    private MapaRaiz mapaActual;
    /**
     * Rectangle selector drawn on the map while the map constructor is open; it exists only while
     * mapConstructorOn is true.
     */
    private MapSelectorView pint;
    /**
     * The one dialog that dismissDialog closes. It holds either the progress spinner from
     * displayProgressDialog or the waypoint list dialog from muestraWpts, so opening one replaces
     * the reference to the other.
     */
    private Dialog progressDialog;
    /**
     * Guards cargaMapa against starting a second load while one is pending. It is cleared at the
     * end of the second relocator runnable in reiniciaMapa, or in the failure runnable when the
     * map source cannot be opened.
     */
    private boolean cargandoMapa;
    /**
     * Whether the vario service was started through the logger; onPause stops it and sets the flag
     * back so onResume can restart it.
     */
    private boolean varioOn;

	/**
	 * While true, irLatLon, irXY and the zoom methods ignore requests. It is set while a map is
	 * being reinitialised and while the map choice dialog is open, so a move cannot be applied to
	 * a half-built map.
	 */
	private boolean quietoparao = false;
    private boolean autorrotacionActivada;
    /**
     * Anchor of the measuring line: the map centre at the moment activaLineaUltPunto ran.
     * actualizaDashboard measures distance and bearing from it to the current centre.
     */
    private Location coodUltimoPuntoTracking;
    /**
     * Status icons indexed in the order built by iniciaStatusBar; resetStatusBar creates the array
     * on first use.
     */
    private View[] statusBar;
    /**
     * Screen rotation in degrees, passed to the compass so the azimuth is corrected for
     * orientation.
     */
    private int anguloRotacionPantalla;
    /**
     * Heart-rate monitor flag. onPause disconnects the monitor when not logging but sets the flag
     * back to true, so onResume knows to reconnect.
     */
    private boolean pulsometroActivo;  
	/**
	 * Whether GPS positions come from an external Bluetooth receiver; decides whether
	 * desactivaTracking disconnects it and how onResume restarts GPS.
	 */
	private boolean gpsExterno = false;
	private boolean geocaching = false;
    /**
     * Point chosen for external navigation, read by the navigator dialog and cleared after it
     * launches.
     */
    private PuntoInteresMapa poinav;
    /**
     * Whether the waypoint proximity alarm is on; shown by status icon 7 together with alarmaRuta.
     */
    private boolean alarmaWpt;
    private TextView textViewDistancia;
    private View buttonMenu;
    /**
     * Singleton logger of the track being recorded. It is also a drawable layer of the MosaicView
     * and keeps receiving GPS positions while this activity is paused if logging.
     */
    private TrackLogger trackActual;
	/**
	 * Whether GPS positions are being requested. onPause may stop GPS but leaves this true so
	 * onResume can restart it.
	 */
	private boolean tracking = false;
    private View scvDashboard;
    private LinearLayout lnrLoScale;
    private TextView textViewScale;
    private PrecisionView precisionView;
    /**
     * Shows the current map's website text as clickable HTML, or nothing when the map has none.
     */
    private TextView tex_website; //modo0 solo mostrar brujula en pantalla
	/**
	 * The three map rotation modes are exclusive: rotarMapaConBrujula turns the map with the
	 * compass azimuth, rotarMapaDireccionArriba with the GPS bearing, rotarMapaNorteArriba by
	 * derivaPlano alone; resetMapMode turns off whichever one is set.
	 */
	private boolean rotarMapaConBrujula = false; //modo1 rota el cursor central con la brujula
	private boolean rotarMapaDireccionArriba = false; 			//modo3 rota la flecha segun la direccion del movimiento
	private boolean rotarMapaNorteArriba = false;
    /**
     * When true the centre cursor arrow turns to show the movement direction; set by
     * modoRotarSoloFlecha, which setCursor always calls.
     */
    private boolean rotarCursor; 	//metros por pixel en el nivel de zoon visualizado
	/**
	 * Index into mapaActual.capasMapa of the visible layer; zooming by layers changes it through
	 * cargaMapa and reiniciaMapa.
	 */
	private int indiceCapaMapaActual = 0;
    /**
     * Heart-rate logger singleton; fetched in activaHeartRate or on restore, so it is null until
     * the monitor has been used once.
     */
    private HeartLogger heartLogger;
    /**
     * GPS mode picked in the GPS mode dialog and sent to trackActual.setStatusGps; values 2 and 1
     * light status icons 9 and 10.
     */
    private int modoGps;
	/**
	 * Last GPS position received. desactivaTracking resets it to null, and readers check for null
	 * before using it.
	 */
	private Location coordActualesGPS=null;
	
	/**
	 * Geographic position of the screen centre without the calibration shift; also the reference
	 * point for waypoint distances and searches.
	 */
	private Location coordCentroMapa=null;
    /**
     * Singleton holding the loaded route or routes, their navigation target and alarms; also a
     * drawable layer of the map.
     */
    private RutaTracker rutaActual;
    /**
     * Manual-scroll switch. When set, GPS positions no longer recentre the map and the
     * return-to-GPS timer is not armed.
     */
    private boolean hand_scroll;
    //gestion teclado
    private long ultimaTecla;
    /**
     * Tile view that draws the map plus the overlays registered in anyadePintablesMosaicView. A
     * map load switches its drawing off until the relocator runnables finish.
     */
    private MosaicView mosaicViewMapa; 			// shift detectado en el mapa

	// switches

	private boolean alarmaRuta = false;  // se mueve bola al pulsar el mapa
	/**
	 * muestraRuta is true while a route is drawn, muestraCache while caches are drawn; they decide
	 * what the route button and waypoint list offer.
	 */
	private boolean muestraRuta = false, muestraCache = false;
	private boolean muestraBrujula = false;
    /**
     * True while the measuring line from coodUltimoPuntoTracking is active; actualizaDashboard
     * then writes distance, bearing and estimated time into textViewDistancia.
     */
    private boolean muestraDistanciaPuntoVerde;
    /**
     * Line from the measuring anchor to the centre (lineToPositionView) and line from the centre
     * to the navigation target (lineToNextWpt); both scale with the digital zoom.
     */
    private LineToPositionView lineToPositionView;
    private LineToPositionView lineToNextWpt;
    /**
     * Compass source. It is non-null only while the compass-only or compass-rotation mode is on,
     * and onPause removes the listener.
     */
    private MySensorManager mySensorManager;
    /**
     * Cursor drawn at the map centre, whose arrow may turn with the bearing.
     */
    private ViewCursor centroView;
    /**
     * brujulaView is the small compass in the status bar; brujulaView2 is the large rotating
     * overlay shown when viewCursor is on.
     */
    private RotatingView brujulaView;
    private RotatingView brujulaView2;

	/**
	 * Touch state of onTouchEvent, using the literal values listed with the constants above;
	 * onLongPress acts only in state 1.
	 */
	private int mode = 0;
    /**
     * Angle in degrees between the map grid and true north for the current layer, computed in
     * reiniciaMapa and added to every map rotation and to toMapDistance.
     */
    private int derivaPlano;
    /**
     * True while the manual track creator panel is open; it blocks logging and the track and
     * waypoint managers.
     */
    private boolean routeMode;
	/**
	 * Whether the multitracking service runs; desactivaLogging clears it before resetStatusBar so
	 * its icon goes off with logging.
	 */
	private boolean multitracking = false;
    //POPUP
    private CustomPopupWindow qa;
    /**
     * Time of the first Back press; a second one within 4 s leaves the map.
     */
    private long lastTimeBack;
    /**
     * Whether the large compass overlay brujulaView2 is shown and turned by callBackCompass.
     */
    private boolean viewCursor;
	/**
	 * Finger spacing when the second finger went down; calculaZoom compares it with newDist on
	 * release.
	 */
	private float oldDist = 1f;	//para saber si estamos navegando a un wpt
	/**
	 * Whether a track is being recorded. Many actions are refused while set, and saveState only
	 * writes state while set.
	 */
	private boolean logging = false;
    /**
     * Whether GPS was already on when logging started; stopping logging turns GPS off only when
     * this is false.
     */
    private boolean trackingAlInicioLogging;
	/**
	 * Latest finger spacing during a pinch.
	 */
	private float newDist = 1f;
	/**
	 * Whether the route is being followed (startTracking mode 1).
	 */
	private boolean routing = false;
    /**
     * Last compass azimuth in whole degrees; callBackCompass drops changes under 1.7 degrees.
     */
    private int azimut;
	/**
	 * Last touch on a bar button. The bar-hiding message keeps rescheduling itself while this is
	 * less than 10 s old.
	 */
	private long lastTimeTouchView = 0;
    /**
     * Time of the last manual scroll; runGPSScroll waits delayGPSScrolling ms after it before
     * recentring on the GPS position.
     */
    private long ultimoMovimiento;
    /**
     * Measuring mode: following is suspended and the line from the anchor point is shown until the
     * mode is toggled off or runGPSScroll clears it.
     */
    private boolean modoMedicion;
    /**
     * Night mode: this window uses the configured low brightness instead of the system value.
     */
    private boolean modoNoche;
	/**
	 * Online position-sharing services started through the logger; either one lights status icon
	 * 2.
	 */
	private boolean liveTracking = false,okliveTracking = false;
    /**
     * Open states of the map constructor and map calibrator panels; their methods return at once
     * when the matching flag is already set.
     */
    private boolean mapConstructorOn;
    private boolean mapCalibratorOn;
    //DASHBOARD
    private LinearLayout lnrLoUp;
    /**
     * Button bars around the map (top wrapper, bottom, left, right) that visibiliza shows and
     * postHideLayout hides again after 10 s.
     */
    private LinearLayout lnrLoUpWrapper;
    private FrameLayout lnrLoDown;
    private LinearLayout lnrLoDashUp;
    private ViewGroup lnrLoLeft;
    private ViewGroup lnrLoRight;
    private LinearLayout lnrLoDashboard;
    /**
     * Metres covered by the 100-pixel scale bar at zoom factor 1, from setEscalaText; the shown
     * text divides it by the digital zoom factor.
     */
    private double metrosEscala;
    /**
     * Metres per screen pixel at zoom factor 1, already multiplied by display density; used for
     * the accuracy circle radius and the long-press search radius.
     */
    private double metrosPixel;

	/**
	 * Bit mask of bars to reveal: 0x1 top, 0x2 bottom plus dashboard, 0x4 left, 0x8 right, 0xf all
	 * four; -1 means nothing pending. visibiliza consumes it and resets it to -1.
	 */
	private int tocado = -1;
    /**
     * Output URI given to the camera by c_wptPhoto; read and cleared when REQUEST_PHOTO returns.
     */
    private Uri photoUri;
    /**
     * Wake lock created in restauraPreferencias with the configured level. It is held while
     * tracking if alwaysOnOnLogging is set and released in onPause and desactivaTracking.
     */
    private PowerManager.WakeLock lockPantallaSiempreON;

	// borra un waypoint o quita un track de la ruta
	private View.OnClickListener ldelete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A normal waypoint is removed from the recorded track under the waypoint write lock,
			// then deleted from the database. Any other point removes its whole track from the
			// route; when no route remains the route is hidden. If removeTrack returns false an
			// error toast is shown instead.
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			if (mp != null) {
				if (mp.tipoPunto == PuntoInteresMapa.TIPO.NORMAL) {
					try {
						trackActual.track.cierreWpts.writeLock().lock();
						trackActual.track.wayPoints.remove(mp);
					} finally {
						trackActual.track.cierreWpts.writeLock().unlock();
					}
					mp.removeFromDB();
				} else if (rutaActual.removeTrack(mp.track)) {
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

	/**
	 * Opens the waypoint editor for the tagged point; the 4555 result re-adds the edited waypoint
	 * through anyadeWpt with true.
	 */
	private View.OnClickListener ledit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ActivityMap.this, ActivityWptCreation.class);
			i.putExtra("poi_id", ((PuntoInteresMapa) v.getTag()).id);
			startActivityForResult(i, 4555);
			dismissDialog();
		}
	};

	/**
	 * Makes the tagged point's track the active one among the loaded routes.
	 */
	private View.OnClickListener lActiva = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa poi = (PuntoInteresMapa) v.getTag();
			rutaActual.setTrack(poi.track);
			dismissDialog();
			mosaicViewMapa.invalidate();
		}
	};

	/**
	 * Centres the map on the tagged point; mask 2 refreshes the position-dependent dashboard
	 * fields.
	 */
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
			// Works on fake points, which a tap finds on unsaved track data. The button toggles
			// whether the point is kept and its label then shows the opposite action.
			PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) v.getTag();
			if (mp != null) {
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
				// The point is marked kept and saved through TrackLogger3.guardaSolo, which needs
				// trackActual to be that subclass. The button is only offered while not logging,
				// so the c_start_stopLogging call starts logging.
				mp.guarda = true;
				((TrackLogger3) trackActual).guardaSolo(mp);
				c_start_stopLogging(false);
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Switches to geocache navigation to the tagged point without moving the map
	 * (rutaCargada(false)).
	 */
	private View.OnClickListener lgeocaching = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			activaGeocaching(mp);
			rutaCargada(false);
			dismissDialog();
		}
	};

	/**
	 * Switches to single-waypoint navigation to the tagged point without moving the map.
	 */
	private View.OnClickListener lnavto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PuntoInteresMapa mp = (PuntoInteresMapa) v.getTag();
			activaWptNav(mp);
			rutaCargada(false);
			dismissDialog();
		}
	};
    /**
     * True while GPS positions may recentre the map; a manual scroll clears it and runGPSScroll
     * sets it back.
     */
    private boolean gpsScrolling = true;
    /**
     * Digital zoom factors. Index 8 is 1.0 and is the base, shifted by the preZoom preference; the
     * layer-zoom logic treats zoomActual - preZoom == 8 as no digital zoom. Example: preZoom 1
     * gives a base index of 9, factor 1.2.
     */
    private float[] zooms = new float[]{0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f, 1.5f,
            2.0f, 3.0f, 4.0f, 10.0f};
    /**
     * Time of the last pinch release; touches within 300 ms after it are dropped so the lifting
     * fingers do not scroll the map.
     */
    private long waitingNoMoveTime;
    /**
     * Highest valid index into zooms, which has 15 entries.
     */
    private int maxZoom = 14;
    /**
     * Current index into zooms; reiniciaMapa resets it to 8 + preZoom on every map or layer
     * change.
     */
    private int zoomActual = 8;
    /**
     * Reused output array of toMapDistance; a caller must read the values before the next call
     * overwrites them.
     */
    private float[] cacheToMapDistance = new float[2];
    /**
     * Dashboard fields from the DashboardManager. Each has a reacciona bit mask that
     * actualizaDashboard matches against the mask it is given.
     */
    private ArrayList<DashboardManager.DashComponentWrapper> dash_comp =
            new ArrayList<DashboardManager.DashComponentWrapper>();
    private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp =
            new ArrayList<DashboardManager.DashComponentWrapper>(3);
    /**
     * Builds the popup tool kits (texts, icons, commands) from a Status snapshot.
     */
    private QuickActionBuilder qab = new QuickActionBuilder();
    /**
     * Feeds taps, scrolls and long presses from onTouchEvent to this activity's OnGestureListener
     * methods.
     */
    private GestureDetector gestureScanner = new GestureDetector(this);
    /**
     * Reused map-pixel position of the GPS point for the accuracy circle.
     */
    private int[] xyGps = new int[2];

	/**
	 * Eventos lanzados por el servicio que mantiene enganchado el TrackLogger.
	 * Actualiza el estado de la UI en el Mapa
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread. The small codes are sent by this class; the larger literal
			// codes come from the Bluetooth GPS link, the heart-rate logger and the track logger,
			// which receive this handler through connect or setUIHandler.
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
			// The bar is hidden only when no bar button was touched in the last 10 s; otherwise
			// the message is posted again for another 10 s. An open popup is closed first so it
			// does not stay anchored to a hidden view.
			case MSG_HIDE_BAR: {
				final View v = (View) msg.obj;
				if (v != null && !destroyed) {
					final long time = System.currentTimeMillis();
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
			// Redraws and re-posts itself every 58 s while not paused; onPause removes pending
			// copies.
			case MSG_REFRESH:
				if (!paused) {
					mosaicViewMapa.invalidate();
					handler.sendEmptyMessageDelayed(MSG_REFRESH, 58000);
				}
				break;
			// Starts GPS with the external receiver flag, shows the accuracy circle if enabled and
			// reports the result.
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
				// A lost Bluetooth link is ignored unless logging, or tracking while resumed.
				// Otherwise it reconnects to the configured receiver when isBTEnabled returns 0,
				// the value the other callers treat as an adapter that is present and on.
				if (!logging && (!tracking || paused))			
					break;	
				Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
				
				if(BluetoothService.isBTEnabled()==0) GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);					
					
				break;
			case 33332:
				Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
				// While logging, the alarm sounds and either a retry (33331) is posted after 30 s
				// or the logger switches to the internal GPS; when not logging, GPS is simply
				// stopped if it was on.
				if (logging) {
					SoundPlayer.playAlarm(PrefManager.getAlarma("app_ringtone"));
					if (aplicacion.retryExtGps)
						// Intentamos recuperar la conexion
					{
						Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
						handler.sendEmptyMessageDelayed(33331, 30000);
					}
					else
					// no nos ponemos pesados, cambiamos a interno
					{
						trackActual.fromExtGpsToInternal();
					}
				}else{
					if (tracking)
						desactivaTracking();
				}				
				break;

			// *** Pulsometro ***
			case 53330:
				// Monitor connected: the current track's heart-beat log is reused if it has one,
				// else a fresh log is started and attached to the track. Dashboard and status bar
				// are rebuilt to show the pulse fields. If the activity is finishing, the monitor
				// is disconnected instead.
				if (!isFinishing()) {
					Toast.makeText(getApplicationContext(), R.string.connected_to_bt, Toast.LENGTH_LONG).show();
					pulsometroActivo = true;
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
					pulsometroActivo = false;
					heartLogger.disconnect();
				}
				break;
			case 53331:
				// Retry after a lost link: while logging with an active monitor and an existing
				// log, the log is flushed to the database and the monitor connected again.
				if (logging && pulsometroActivo && heartLogger != null
						&& heartLogger.getHeartBeatLog() != null) {
					heartLogger.getHeartBeatLog().updateDB();
					
					activaHeartRate();
				} else {
					Toast.makeText(getApplicationContext(), R.string.bt_closed, Toast.LENGTH_LONG).show();

				}
				break;
			case 53332:
				// Link lost: while the monitor is still meant to be on, a retry (53331) is posted
				// after 30 s; otherwise the closed message is shown.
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
				// Redraw request from a component holding this handler, ignored while paused or
				// before a map exists.
				if (!paused && mapaActual != null) {
					mosaicViewMapa.invalidate();
				}
				break;
			case 268423170:
				// Dashboard refresh; arg1 carries the reacciona mask to update.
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
				// Waypoint positions changed: their pixel positions are recomputed, then the map
				// is redrawn.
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
     * Returns the map to following the GPS after a manual scroll. If the last scroll was less than
     * delayGPSScrolling ms ago it re-posts itself for the rest of that time; for example with a
     * delay of 10000 ms and a scroll 4000 ms ago it runs again in 6000 ms.
     */
    private Runnable runGPSScroll = new Runnable() {
        public void run() {
            if (destroyed) return;
            long t = System.currentTimeMillis() - ultimoMovimiento;
            if (t < aplicacion.delayGPSScrolling) {
                // sigue rodando
                handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling - t);
            } else {
                // ya no esperamos, volvemos a GPS
                gpsScrolling = true;
                // Following resumes, so the centre marker of the accuracy view, measuring mode and
                // the measuring line are all turned off.
                if (tracking) precisionView.setPintaCentro(false);
                modoMedicion = false;
                desactivaLineaUltPunto();
                if (!paused) {
                    if (tracking)
                        Toast.makeText(getApplicationContext(), R.string.gps_enabling_scrolling, Toast.LENGTH_SHORT)
                                .show();
                    // Without a GPS position the map re-centres on its own centre, which still
                    // refreshes the coordinate text and may trigger map auto-loading.
                    if (coordActualesGPS != null) {
                        irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
                    } else {
                        irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
                    }
                    actualizaDashboard(2);
                }
            }

        }
    };
    /**
     * Y of the first finger at the last spacing call; successive moves compare it to detect a
     * vertical two-finger drag for 3D tilt.
     */
    private float oldY;
    /**
     * Position callback registered with the logger. Positions are dropped once destroyed or while
     * no map is loaded, since callBackGPS converts through mapaActual.
     */
    private CallMeLocation callMeNewLocation = new CallMeLocation() {
        public void callMe(Location loc) {
            if (destroyed || mapaActual == null) return;
            callBackGPS(loc);
        }
    };  //para saber a que cache se esta yendo
	/**
	 * Whether waypoint navigation (startTracking mode 2 or 4) is active; exclusive with routing
	 * and geocaching.
	 */
	private boolean wptNavigation = false;
    /**
     * Index of the route waypoint that rutaCargada should centre on; -1 means the route's first
     * point. loadPois sets it to the first newly added waypoint.
     */
    private int wptIr = -1;
	/**
	 * Shared output array of xyPantallaToMapa.
	 */
	private int[] cacheXY = new int[2];

	/**
	 * Latitude and longitude of the last long press, read later by its popup actions.
	 */
	private double[] res = new double[2];
	/**
	 * One-shot binding opened by startService: on connection it tells the service to start logging
	 * (only if logging is still on) with the external GPS, heart-rate and autosegment settings,
	 * then unbinds at once.
	 */
	private ServiceConnection mConnectionStart = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			GpsService mBoundService = ((GpsService.LocalBinder) binder)
					.getService();
			// Logging may have been switched off while the bind was pending, hence the check at
			// connection time.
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
	/**
	 * Logging is switched off and the service stopped only if logging is still off when the bind
	 * completes. If it was turned back on meanwhile, only the binding is released.
	 */
	private ServiceConnection mConnectionStop = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			if(!logging) {
				GpsService mBoundService = ((GpsService.LocalBinder) binder)
				.getService();
				mBoundService.desactivaLogging();
				
				stopService(new Intent(ActivityMap.this, GpsService.class));
			}
			try{
				unbindService(mConnectionStop);
			}catch (Exception e) {
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	/**
	 * Used after a restored session while logging. It unbinds at once, then re-attaches the map to
	 * the still-running logger: translator of the current layer, position callback, live-tracking
	 * flag and heart monitor.
	 */
	private ServiceConnection mConnectionRestore = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			try{
				unbindService(mConnectionRestore);
			}catch (Exception e) {
			}

			if(destroyed)return;
			trackActual.setTraductor(mapaActual.capasMapa[indiceCapaMapaActual].traductor);
			trackActual.anyadeCallMe(callMeNewLocation);
			liveTracking = trackActual.isLiveTracking();
			
		
			if(pulsometroActivo)activaHeartRate();
			
			resetStatusBar();
			dismissDialog();
			// The last recorded point is treated as the current GPS position so the map and
			// dashboard show it before a new one arrives.
			PuntoTrack pt = trackActual.track.ultimoPunto();
			if(pt!=null) {
				irLatLon(pt.lat, pt.lon);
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
	 * Reveals the bars marked in tocado. It is posted 300 ms after a tap, so a second tap within
	 * that time can reset tocado to -1 and make this do nothing.
	 */
	private Runnable runVisibiliza = new Runnable() {
		@Override
		public void run() {
			if (!destroyed) visibiliza();
		}
	};

	/**
	 * Text values served to dashboard widgets through dameValor and the related methods; "---"
	 * marks a value not known yet. The Pelon variants hold the bare number without unit.
	 */
	private final String defVal = "---";
	private String headingPelon = "---";
	private String heading = "---";
	private String coordenadasObs = "---";
	private String zoomObs = "---";
	private String zoomObsPelon = "---";
	private String zoomObsDec = "--";
	private String nombreMapaObs = "---";
	private String datumObs = "---";
	

	/**
	 * Builds the screen in a fixed order: singletons and layout, views, display size, overlays,
	 * preferences, UI preferences, then the map. The saved state Bundle is read before the map is
	 * chosen; when the offline map manager is not ready, its database is rebuilt on a worker first
	 * and the Bundle is applied after that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destroyed = false;
		
		getWindow().setBackgroundDrawable(null);
		
		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		MyLogger.getLogger().log(System.currentTimeMillis()+"ActivityMap created\n");
		// The older flavour on API 11 and later keeps its title bar; everything else removes it.
		// requestWindowFeature must come before setContentView.
		if (aplicacion.oldFlavour && aplicacion.versionAndroid >= 11 ) {
			// NADA
		} else {
			// Clasico		
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The logger singleton outlives this activity; handing it this handler routes its messages
		// to handleMessage.
		trackActual = TrackLogger.getTrackLogger();
		trackActual.setUIHandler(handler);

		rutaActual = RutaTracker.getRutaTracker();
		
		
				
		setContentView(R.layout.main_mapaview);		
		coordCentroMapa = new Location("");
		coodUltimoPuntoTracking = new Location("");

		/* Views */				
		tex_website = (TextView) findViewById(R.id.map_website);		
		mosaicViewMapa = (MosaicView) findViewById(R.id.mapaview);
		// When the MosaicView calls alerta, display metrics and the layouts that depend on them
		// are recomputed on a later pass of the UI thread, unless the activity is destroyed.
		mosaicViewMapa.setLlamame(new MosaicView.Call(){
			@Override
			public void alerta() {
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
		// Tapping the dashboard hides it only when the hide preference is on.
		lnrLoDashboard.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (aplicacion.hide)
					scvDashboard.setVisibility(View.GONE);				
			}});
		
		centroView = (ViewCursor) findViewById(R.id.centroview);
		
		// brujulaView sits in the status bar; brujulaView2 is the large overlay placed by
		// mueveVista.
		brujulaView = (RotatingView)findViewById(R.id.Vc_Bearing);
		brujulaView2 = (RotatingView)findViewById(R.id.Rv_view);
		
		precisionView = new PrecisionView(this);
		
		// Two guide-line overlays: one to the navigation target, one from the measuring anchor.
		lineToNextWpt = new LineToPositionView(0xf0ac3f3f);
		lineToPositionView = new LineToPositionView(0xf0000098);
		
		textViewDistancia = (TextView)findViewById(R.id.TextViewDistancia);
		
		lnrLoDashUp = (LinearLayout)findViewById(R.id.dashboard_sup);
		
		
		/* Inicializacion de algunas cosas globales */
		setDisplaySize();
		
		// Overlays are registered before preferences so that restauraPreferencias can configure
		// them.
		anyadePintablesMosaicView();
			
		restauraPreferencias();
		setDatumObs();
		
		/* Configuracion segun preferencia */
		
		setCursor(aplicacion.modoCursor);
		
		// Applies bars, fullscreen, cursor position and rotation mode; this must follow
		// restauraPreferencias because it reads the same preference values.
		restauraPreferenciasUI();
		
		// A non-null Bundle exists only when the last onPause, taken while logging, was never
		// followed by onResume.
		Bundle bun = restoreFromState();
		
		// When the offline map list is ready the session is started or restored at once; otherwise
		// after the database rebuild thread finishes.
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
		
		// 65669 shows the tour dialog unless skipped.
		if (!aplicacion.skip_info2)
			showDialog(65669);
		
		// Dialog 919 offers to send the stored crash report when the exception handler holds one.
		if (aplicacion.hayTrazaError ) {
			final List<NameValuePair> res = ExceptionHandler.getNvps();			
			if (res != null)
				showDialog(919);
		}
		// Dashboard and buttons are built last, when the mode flags restored above are set.
		placeDashboard();
		placeButtons();
		

	}



    ///////////////////////////////////////////////////////////////////////////
    //   methods
    ///////////////////////////////////////////////////////////////////////////
    private void anyadePintablesMosaicView() {
    	// Clears and re-registers the overlay layers in this order; the map constructor adds and
    	// removes its selector separately.
    	mosaicViewMapa.resetPintables();
        mosaicViewMapa.addPintable(precisionView);
        mosaicViewMapa.addPintable(rutaActual);
        mosaicViewMapa.addPintable(trackActual);
        mosaicViewMapa.addPintable(lineToPositionView);
        mosaicViewMapa.addPintable(lineToNextWpt);

    }



	/**
	 * Finishes this activity and, unless this is a normal exit (retVal 0) with sknt set, reopens
	 * the main menu with retVal in the "ActivityMap" extra. Callers pass -5 to -8 for failures and
	 * 0 for a normal exit. A gc and a 100 ms pause run before the menu starts.
	 */
	private void backMainScreen(int retVal) {
        finish();
        if (retVal!=0 || !aplicacion.sknt) {
            try { System.gc();Thread.sleep(100);}catch(InterruptedException e){}
            Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
            i.putExtra("ActivityMap", retVal);
            i.putExtra("nomemates", 1);
            startActivity(i);
        }
    }  

	private void mueveCursor(boolean down) {
		FrameLayout.LayoutParams ll;
        ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (down) {
        	ll.gravity=Gravity.TOP |Gravity.LEFT;

            int[] sizes=centroView.getBmSIze();

        	// Places the cursor centre three quarters down the view. Example: a 480x800 view with
        	// a 40x40 bitmap gives margins (220, 580), and the map's vertical focus moves to 600.
        	ll.setMargins(anchoPantalla/2-sizes[0]/2, altoPantalla*3/4-sizes[1]/2, 0, 0);
            centroView.setLayoutParams(ll);
            mosaicViewMapa.setPosTop(altoPantalla,altoPantalla*3/4);
            
        } else {
        	ll.gravity=Gravity.CENTER;
            centroView.setLayoutParams(ll);
            // Centred cursor: the map's vertical focus is half the view height.
            mosaicViewMapa.setPosTop(altoPantalla,altoPantalla/2);
            
        }
        
		
	}
	
	/**
	 * Places the 200 dp compass overlay where the cursor is. Example: at density 1.5 it is 300x300
	 * px, and on a 480x800 view the lowered position uses margins (90, 450).
	 */
	private void mueveVista(boolean down) {
		FrameLayout.LayoutParams ll;
        ll = new FrameLayout.LayoutParams((int)(200*aplicacion.dips), (int)(200*aplicacion.dips));
        if (down) {
        	ll.gravity=Gravity.TOP |Gravity.LEFT;
        	int ancho=(int) (200*aplicacion.dips);
        	int alto=(int) (200*aplicacion.dips);
        	ll.setMargins(anchoPantalla/2-ancho/2, altoPantalla*3/4-alto/2, 0, 0);
        	brujulaView2.setLayoutParams(ll);
        } else {
        	ll.gravity=Gravity.CENTER;
        	brujulaView2.setLayoutParams(ll);
        }
        
		
	}	
	


    /**
     * Indeterminate, cancellable spinner stored in progressDialog so dismissDialog can close it;
     * the search key is swallowed while it shows. The cancel listener decides what cancelling
     * means for each caller.
     */
    private void displayProgressDialog(String msg,String title,DialogInterface.OnCancelListener ocl) {
        ProgressDialog progressDialog = new ProgressDialog(ActivityMap.this){

        @Override
	    public boolean onSearchRequested() {
	        return false;
	    }};
	    
    	progressDialog.setMessage(msg);
        
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(ocl);
        this.progressDialog=progressDialog;
        progressDialog.show();

        
    }

    

    
    /**
     * Refreshes only the dashboard fields whose reacciona mask shares a bit with reacciona; 63
     * covers bits 1 to 32 at once, and 0 refreshes none. In measuring mode the distance text is
     * rebuilt first: distance from the anchor to the centre in user units, bearing from the
     * anchor, and an estimated time when an average speed is known.
     */
    private void actualizaDashboard(int reacciona) {
    	// recorre dash_comp para actualizar cada campo

    	if (muestraDistanciaPuntoVerde) {
   		 float dist=coordCentroMapa.distanceTo(coodUltimoPuntoTracking);
             boolean ete=false;
             // A fixed average speed from the preferences takes priority over the logged track's
             // average; without either no time is shown.
             boolean calculaETE=(logging && trackActual.track.trkActual.avgSpeed>0) || (aplicacion.useFixedAvgSpeed && aplicacion.avgSpeed>0);
             int tiempoEstimadoLlegada=0;
             if (calculaETE) {
            	 if (aplicacion.useFixedAvgSpeed && aplicacion.avgSpeed>0) tiempoEstimadoLlegada=(int) (dist/aplicacion.avgSpeed);
            	 else tiempoEstimadoLlegada=(int) (dist/trackActual.track.trkActual.avgSpeed);
            	 ete=true;
             }
             String eteObsPelon="";
             if (ete) {
                 // Seconds are split into hours, minutes and seconds. Example: 5400 m at 1.5 m/s
                 // gives 3600 s, shown as ->01:00:00.
                 long h=tiempoEstimadoLlegada/3600;
                 long min=(tiempoEstimadoLlegada-3600*h)/60;
                 long sec=(tiempoEstimadoLlegada-3600*h-60*min);
                 eteObsPelon="->"+StringUtilities.formatter00.format(h)+":"+StringUtilities.formatter00.format(min)+":"+StringUtilities.formatter00.format(sec);

         	 }
                // Adding 360 and taking the remainder maps a negative bearing to 0-359; for
                // example -30 becomes 330.
                textViewDistancia.setText((StringUtilities.df2
    				.format(dist * aplicacion.coefUnitsDist))
    				+ aplicacion.unitsDist + " ("
    				+ StringUtilities.formatter000.format(((int) coodUltimoPuntoTracking
    						.bearingTo(coordCentroMapa) + 360) % 360)
    				+ "º)"+eteObsPelon);          
    	}
    	  
		// Both the main and the top dashboard are refreshed with the same mask.
		for (DashboardManager.DashComponentWrapper lld:dash_comp) {
            if ((lld.reacciona & reacciona)!=0) lld.actualizate();
        }
		for (DashboardManager.DashComponentWrapper lld:dashUp_comp) {
            if ((lld.reacciona & reacciona)!=0) lld.actualizate();
        }

    }



    /**
     * Rebuilds both dashboards from scratch for the current mode flags. Any change to tracking,
     * logging, navigation, heart monitor, compass or vario must be followed by this so the
     * matching fields appear.
     */
    private void placeDashboard() {
        DashboardManager dashboardManager;
        if (aplicacion.dash2) dashboardManager=new DashboardManager2(this,trackActual,rutaActual,heartLogger);
        else dashboardManager= new DashboardManager(this,trackActual,rutaActual,heartLogger);

    		lnrLoDashboard.removeAllViews();
            dash_comp.clear();

            // The field set depends on the flags passed here, so the dashboard reflects the state
            // at the moment of this call.
            ArrayList<LinearLayout> arrayLnrLoDashboard=dashboardManager.creaDashboard(anchoPantalla,aplicacion.dips,(geocaching||wptNavigation),pulsometroActivo,tracking,logging,routing,(rotarMapaConBrujula||muestraBrujula),varioOn);
            dash_comp=dashboardManager.getDash_comp();



            if (arrayLnrLoDashboard!=null) {
                // SI ES NULO NO HAY DASHBOARD
                int ii=arrayLnrLoDashboard.size();
                // Rows are added last to first, reversing the order returned by the manager.
                for(int j=ii-1; j>=0; j--){
                    lnrLoDashboard.addView(arrayLnrLoDashboard.get(j));
                }

                // the scrollview never takes more than half the screen height
                int alto= (int) ( (aplicacion.dash2?52:28)*ii*aplicacion.dips);
                if (alto>altoPantalla/2) scvDashboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,altoPantalla/2));
                else scvDashboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            }


    	// popula dashboard superior
            dashUp_comp.clear();
        dashboardManager.creaDashboardUp(lnrLoDashUp,anchoPantalla,aplicacion.dips,tracking,logging,(geocaching||wptNavigation),pulsometroActivo,routing,(rotarMapaConBrujula||muestraBrujula));
        dashUp_comp=dashboardManager.getDashUp_comp();
        // The top strip is hidden when it has no fields, so it takes no space.
        if (dashUp_comp.size()==0) lnrLoDashUp.setVisibility(View.GONE);
        else lnrLoDashUp.setVisibility(View.VISIBLE);

            // 63 fills every new field once.
            actualizaDashboard(63);

        
    }



    /**
     * Deferred action picked from a popup menu.
     */
    private interface Command {
        public void execute();
    }


    /**
     * Maps each popup command to a Command at the same index, so res[i] matches textos[i] and
     * iconos[i] of the tool kit. A command without a case leaves null at its index, and cont still
     * advances so later entries stay aligned.
     */
    private Command[] commander(QuickActionBuilder.COMMAND[] com1) {
        Command[] res=new Command[com1.length];
        int cont=0;
        for (QuickActionBuilder.COMMAND c:com1) {
            switch (c) {

                // Both the tracking and the logging entries toggle logging.
                case c_start_stop_tracking:
                case c_start_stopLogging:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_stopLogging(false);
                        }
                    };
                    break;
                case c_deleteTrack:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_deleteTrack();
                        }
                    };
                    break;
                case c_trackStats:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackStats();
                        }
                    };
                    break;
                case c_trackCreate:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackCreate();
                        }
                    };
                    break;
                case c_startMultitracking:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_startMultitracking();
                        }
                    };
                    break;
                case c_startVario:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_startVario();
                        }
                    };
                    break;

                // Toggles the heart monitor: disconnects if on, otherwise connects without forcing
                // logging.
                case c_start_stop_tracking_heart:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            if (pulsometroActivo) desactivaHeartRate();
                            else c_start_tracking_heart(false);
                        }
                    };
                    break;
                case c_startOkMap:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_startOkMap();
                        }
                    };
                    break;
                case c_trackMng:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackMng();
                        }
                    };
                    break;
                case c_toolRadar:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_toolRadar();
                        }
                    };
                    break;
                case c_toolStatus:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_toolStatus();
                        }
                    };
                    break;
                case c_toolLayar:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_toolLayar();
                        }
                    };
                    break;
                case c_twkScroll:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkScroll();
                        }
                    };
                    break;
                case c_twkGps:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkGps();
                        }
                    };
                    break;
                case c_twkMeasure:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkMeasure();
                        }
                    };
                    break;
                case c_mapGoto:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapGoto();
                        }
                    };
                    break;
                case c_mapNew:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapNew();
                        }
                    };
                    break;
                case c_mapHere:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapHere();
                        }
                    };
                    break;
                case c_mapShare:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            shareCenter();
                        }
                    };
                    break;
                case c_mapCreate:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapCreate();
                        }
                    };
                    break;
                case c_mapResume:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapResume();
                        }
                    };
                    break;
                case c_wptCreate:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptCreate();
                        }
                    };
                    break;
                case c_wptList:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptList();
                        }
                    };
                    break;
                case c_wptSearch:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptSearch();
                        }
                    };
                    break;

                case c_wptMng:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptMng();
                        }
                    };
                    break;
                case c_rutaLoad:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaLoad();
                        }
                    };
                    break;
                case c_rutaStats:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaStats();
                        }
                    };
                    break;
                case c_rutaDelete:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaDelete();
                        }
                    };
                    break;
                case c_rutaFollow:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaFollow();
                        }
                    };
                    break;
                case c_rutaWptNav:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaWptNav();
                        }
                    };
                    break;
                case c_rutaMng:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaMng();
                        }
                    };
                    break;
                case c_rutaCache:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaCache();
                        }
                    };
                    break;
                case c_rutaAlarm:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaAlarm();
                        }
                    };
                    break;
                case c_wptAlarm:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptAlarm();
                        }
                    };
                    break;
                case c_wptSiguiente:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptSiguiente();
                        }
                    };
                    break;
                case c_wptPrevio:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptPrevio();
                        }
                    };
                    break;
                case c_rutainv:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutainv();
                        }
                    };
                    break;
                case c_wptListRuta:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptListRuta();
                        }
                    };
                    break;
                case c_startTrackingHeartNoLog:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_tracking_heart(true);
                        }
                    };
                    break;
                case c_start_gps:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_gps();
                        }
                    };
                    break;
                case c_start_gps_ext:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_gps_ext();
                        }
                    };
                    break;
                case c_wptPhoto:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptPhoto();
                        }
                    };
                    break;
                case c_liveTracking:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_liveTracking();
                        }
                    };
                    break;
                case c_trackback:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackback();
                        }
                    };
                    break;
                case c_wptGeos:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptGeos();
                        }
                    };
                    break;
                case c_oruxMain:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxMain();
                        }
                    };
                    break;
                case c_oruxHelp:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxHelp();
                        }
                    };
                    break;
                case c_oruxTuto:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxTuto();
                        }
                    };
                    break;
                case c_oruxAbout:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxAbout();
                        }
                    };
                    break;
                case c_areaCalculator:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_areaCalculator();
                        }
                    };
                    break;
                case c_calibrator:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_calibrator();
                        }
                    };
                    break;
                case c_mapDatum:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapDatum();
                        }
                    };
                    break;
                case c_twkLock:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkLock();
                        }
                    };
                    break;
                case c_twkRefresh:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkRefresh();
                        }
                    };
                    break;
                case c_twk3D:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twk3D();
                        }
                    };
                    break;
                case c_perfileNuevo:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            openPerfiles();
                        }
                    };
                    break;
                case c_perAcercaDe:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            showDialog(ConstantesActividades.DIALOG_BARALT);
                        }
                    };
                    break;
                case c_nightMode:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_nightMode();
                        }
                    };
                    break;
                case c_pref_mapas:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_pref_mapas();
                        }
                    };
                    break;
                case c_pref_tracks:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_pref_tracks();
                        }
                    };
                    break;
                case c_pref_wpts:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_pref_wpts();
                        }
                    };
                    break;
                case c_pref_locales:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            openPreferences(-1);
                        }
                    };
                    break;
                // Nested popups: a fresh Status snapshot builds the tweak or tool kit, anchored to
                // the menu button.
                case c_submenu_tweaks:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {

                            // cargo qa tweaks

                            QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TWEAK, new Status());
                            Command[] com1=commander(tk.command);
                            showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);

                        }
                    };
                    break;
                case c_submenu_tools:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {

                // cargo qa tools

                            QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TOOLS, new Status());
                            Command[] com1=commander(tk.command);
                            showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
                        }
                    };
                    break;

                default:
                    break;
            }
            cont++;
        }
        return res;
    }


    /**
     * Request code 0 makes onActivityResult reload all preferences, the same as returning from the
     * preferences screen.
     */
    protected void openPerfiles() {
        Intent i = new Intent(this, ActivityProfiles.class);
        startActivityForResult(i, 0);
    }

	/**
	 * Request code for both the camera and the gallery picker; onActivityResult tells them apart
	 * through photoUri.
	 */
	private static final int REQUEST_PHOTO = 99999;

	/**
	 * Inflates the top bar and binds each button to a popup whose commands come from a Status
	 * snapshot taken at click time, so the menu always reflects the current state.
	 */
	private void placeUpButtons() {
		getLayoutInflater().inflate(R.layout.botones_n, lnrLoUp);
		View buttonTrack = findViewById(R.id.track_n);
		View buttonRoute = findViewById(R.id.ruta_n);
		View buttonWpt = findViewById(R.id.wpt_n);
		View buttonMap = findViewById(R.id.map_n);
		View buttonOrux = findViewById(R.id.orux_n);
		buttonMenu = findViewById(R.id.menu_n);

		View.OnClickListener bocl = new View.OnClickListener() {

			@SuppressWarnings("incomplete-switch")
			@Override
			public void onClick(final View v) {
				// Status reads mapaActual, so nothing is built before a map exists.
				if (mapaActual == null)
					return; // En caso de no haber mapa no hace nada
				QuickActionBuilder.ToolKit tk;
				ActivityMap.this.lastTimeTouchView = System.currentTimeMillis();
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();

				switch (v.getId()) {

				case R.id.track_n:
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.TRACK,
							new Status());
					Command[] com1 = commander(tk.command);
					showQuickAction(buttonTrack, tk.textos, tk.iconos, com1);

					break;
				case R.id.wpt_n:
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.WPT, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonWpt, tk.textos, tk.iconos, com1);

					break;
				case R.id.ruta_n:
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.RUTA, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonRoute, tk.textos, tk.iconos, com1);

					break;
				case R.id.map_n:
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.MAPA, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonMap, tk.textos, tk.iconos, com1);

					break;
				case R.id.menu_n:
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.MENU, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);

					break;
				case R.id.orux_n:
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.ORUX, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonOrux, tk.textos, tk.iconos, com1);

					break;
				}

			}
		};
		buttonOrux.setOnClickListener(bocl);
		buttonMap.setOnClickListener(bocl);
		buttonWpt.setOnClickListener(bocl);
		buttonRoute.setOnClickListener(bocl);
		buttonTrack.setOnClickListener(bocl);
		buttonMenu.setOnClickListener(bocl);
	}

	// ************************************
	// ************************************
	// ********* COMANDOS DE EJECUCION ***
	// *************************************
	// *************************************
	private void c_twkLock() {
		// Toggles whether the map may download tiles; reiniciaMapa carries the setting over to the
		// next map.
		mapaActual.lockDownloads = !mapaActual.lockDownloads;
	}

	private void c_nightMode() {

		WindowManager.LayoutParams lp = getWindow().getAttributes();

		// -1 hands brightness back to the system; otherwise the configured level applies to this
		// window only.
		if (modoNoche) {
			modoNoche = false;
			lp.screenBrightness = -1;

		} else {
			modoNoche = true;
			lp.screenBrightness = aplicacion.brilloPantalla;

		}
		getWindow().setAttributes(lp);

	}

	private void c_twkRefresh() {
		mosaicViewMapa.refresh();
	}

	/**
	 * Toggles the 3D tilt between flat (0) and 30.
	 */
	private void c_twk3D() {		
		if (mosaicViewMapa.getPerspectiva() > 0)
			mosaicViewMapa.setPerspectiva(0.0f);
		else mosaicViewMapa.setPerspectiva(30.0f);
	}
	
	private void c_mapDatum() {
		showDialog(ConstantesActividades.DIALOG_DATUM);
	}

	/**
	 * Builds one message with the area of the recorded track and, when present, of the route.
	 * Areas above one million square metres are shown in km²; for example 2,500,000 m² shows as
	 * 2.5 km². With neither, the dialog shows an empty message.
	 */
	private void c_areaCalculator() {
		StringBuilder msg = new StringBuilder();

		double area;

		// The track part is skipped when there is no track segment.
		if ((trackActual == null) || (trackActual.track.trkActual) == null) {

		} else {
			area = Utilities
					.calculaArea(trackActual.track, MapaRaiz.utm);
			msg.append(getString(R.string.calcula_area_track)).append("\n");
			if (area > 1000000)
				msg.append(StringUtilities.df2.format(area / 1000000)).append(" ")
						.append(getString(R.string.km2)).append("\n\n");

			else
				msg.append(StringUtilities.df2.format(area)).append(" ")
						.append(getString(R.string.m2)).append("\n\n");
		}

		// The route part needs at least one segment.
		Track trackRuta = rutaActual.getTrack();
		if (trackRuta != null && trackRuta.segmentos.size() > 0) {
			area = Utilities.calculaArea(rutaActual.getTrack(),
					MapaRaiz.utm);
			msg.append(getString(R.string.calcula_area_route)).append("\n");

			if (area > 1000000)
				msg.append(StringUtilities.df2.format(area / 1000000)).append(" ")
						.append(getString(R.string.km2));
			else
				msg.append(StringUtilities.df2.format(area)).append(" ")
						.append(getString(R.string.m2));
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.calcula_area)
				.setMessage(msg.toString()).create().show();

	}

	private void c_calibrator() {
		mapCalibrator();
	}

	/**
	 * Refused while logging. Otherwise the current map and centre are saved, tiles and cache
	 * released, GPS stopped, and the main menu opened with code 0 before this activity finishes.
	 */
	private void c_oruxMain() {
		if (logging) {
			Toast.makeText(getApplicationContext(), R.string.disable_logging,
					Toast.LENGTH_LONG).show();
		} else {
			if (mapaActual != null) {
				mosaicViewMapa.reciclaBitmaps();
				PrefManager.saveLastMapa(mapaActual, coordCentroMapa,
						indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa,
						indiceCapaMapaActual);
				
				// además habria que borrar caches del mapa activo
				mapaActual.getDownloader().setCacheSize(0);
			}

			if (tracking)
				desactivaTracking();
			try {
				System.gc();
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			Intent i = new Intent(getApplicationContext(),
					ActivityMenuPpal.class);
			i.putExtra("ActivityMap", 0);
			i.putExtra("nomemates", 1);

			this.startActivity(i);
			finish();
		}

	}

	private void c_oruxHelp() {
		Intent i = new Intent(this, ActivityHelp.class);
		i.putExtra("url", ActivityHelp.HELP);
		startActivity(i);
	}

	private void c_oruxTuto() {
		showDialog(65669);

	}

	private void c_oruxAbout() {

		showDialog(7);

	}

	/**
	 * Request 666 shares the waypoint-manager result handling in onActivityResult.
	 */
	private void c_wptGeos() {
		Intent i = new Intent(this, ActivityCaches.class);
		i.putExtra("lat", coordCentroMapa.getLatitude());
		i.putExtra("lon", coordCentroMapa.getLongitude());
		startActivityForResult(i, 666);
	}

	/**
	 * Needs a track stored in the database (id above -1). The route is cleared, then the recorded
	 * track is loaded as route with backtrack set, which reverses it, starts following it and
	 * starts logging once loaded.
	 */
	private void c_trackback() {
		if (trackActual.track.id > -1)
		{
			gestionaRouting(0);
			cargaRuta(new long[] { trackActual.track.id }, null, null, true);
		} else {
			safeToast(R.string.error_backtrack, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Starting asks for privacy and activity through a dialog; stopping ends the service at once.
	 */
	private void c_liveTracking() {
		if (!liveTracking) {
			showDialog(ConstantesActividades.DIALOG_MAPMYTRACKS);
		} else {
			trackActual.stopService(TrackLogger.SERVICE.LIVETRACKING);
			liveTracking = false;
			Toast.makeText(getApplicationContext(), R.string.stop_livetracking,
					Toast.LENGTH_LONG).show();
		}
		resetStatusBar();

	}

	/**
	 * Toggles the second position-sharing service directly, without a dialog.
	 */
	private void c_startOkMap() {
		if (!okliveTracking) {
			okliveTracking = true;
			trackActual.startService(TrackLogger.SERVICE.OKMAPTRACKING);
			Toast.makeText(getApplicationContext(),
					R.string.start_oklivetracking, Toast.LENGTH_LONG).show();
		} else {
			trackActual.stopService(TrackLogger.SERVICE.OKMAPTRACKING);
			okliveTracking = false;
			Toast.makeText(getApplicationContext(),
					R.string.stop_oklivetracking, Toast.LENGTH_LONG).show();
		}
		resetStatusBar();

	}

	private void c_mapCreate() {
		mapConstructor();
	}

	/**
	 * Reopens the downloader for the current map in continue mode; request 9889 rescans maps if a
	 * new one was created.
	 */
	private void c_mapResume() {
		Intent i = new Intent(this, ActivityMapDownloader.class);
		i.putExtra("mapa", mapaActual.mapName);
		i.putExtra("continuar", true);
		startActivityForResult(i, 9889);
	}

	private void c_mapGoto() {
		showDialog(ConstantesActividades.DIALOG_GOTO);
	}

	private void c_mapHere() {
		mapasCurrentPos(coordCentroMapa);
	}

	private void c_mapNew() {
		nuevoMapa();

	}

	private void c_wptSearch() {
		onSearchRequested();
	}

	private void c_wptList() {
		muestraWpts(0);
	}

	private void c_wptListRuta() {
		muestraWpts(1);
	}

	private void c_wptCreate() {
		creaWptThere(coordCentroMapa);
	}

	/**
	 * Altitude is taken from the GPS only when the centre is exactly on the last position, which
	 * is the case while following. The waypoint is created and stored before the photo is taken.
	 */
	private void c_wptPhoto() {
		double alt = 0;
		if (coordActualesGPS != null
				&& coordActualesGPS.getLatitude() == coordCentroMapa
						.getLatitude()
				&& coordCentroMapa.getLongitude() == coordActualesGPS
						.getLongitude()) {
			alt = coordActualesGPS.getAltitude();
		}
		PuntoInteresMapa poi = new PuntoInteresMapa(trackActual.track,
				0,
				0,
				coordCentroMapa.getLongitude(),
				coordCentroMapa.getLatitude(),
				(float) alt,
				new Date(),
				3,
				"WPT"
						+ StringUtilities.formatter000
								.format(trackActual.track.wayPoints.size() + 1),
				"");
		poi.createInDB();

		trackActual.anyadeWpt(poi, false);

		// Without an output URI, or if the camera cannot start, an existing image is picked
		// instead. REQUEST_PHOTO then attaches the image to the newest waypoint of the track, the
		// one created above.
		photoUri = CameraLocator.getCameraImages(ActivityMap.this);
		if (photoUri == null) {
			Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
			mediaChooser.setType("image/*");
			startActivityForResult(mediaChooser, REQUEST_PHOTO);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			try {
				startActivityForResult(intent, REQUEST_PHOTO);
			} catch (Exception e) {
				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("image/*");
				startActivityForResult(mediaChooser, REQUEST_PHOTO);
			}
		}

	}

	/**
	 * Toggles measuring mode. Switching on suspends following and anchors the measuring line at
	 * the centre. Switching off restarts the return-to-GPS timer at once (ultimoMovimiento 0 makes
	 * runGPSScroll act immediately) unless manual scroll is on or GPS is off.
	 */
	private void c_twkMeasure() {

		modoMedicion = !modoMedicion;
		if (modoMedicion) {
			desactivaScrolling(true);
			activaLineaUltPunto();
			actualizaDashboard(0);

		} else {
			if (!hand_scroll && tracking) {
				handler.removeCallbacks(runGPSScroll);
				ultimoMovimiento = 0;
				handler.post(runGPSScroll);
			}
			desactivaLineaUltPunto();
		}
		mosaicViewMapa.invalidate();
	}

	private void c_twkGps() {
		showDialog(ConstantesActividades.DIALOG_GPSMODE);
	}

	/**
	 * Toggles manual scroll. With GPS on, turning it on suspends following without arming the
	 * return timer, and turning it off returns to the GPS position at once.
	 */
	private void c_twkScroll() {
		hand_scroll = !hand_scroll;
		if (tracking) {

			if (hand_scroll) {
				desactivaScrolling(true);
			} else {
				handler.removeCallbacks(runGPSScroll);
				ultimoMovimiento = 0;
				handler.post(runGPSScroll);
			}
			desactivaLineaUltPunto();

		}
		mosaicViewMapa.invalidate();
		resetStatusBar();
	}

	private void c_toolLayar() {
		String[] layars = PrefManager.getLayars();
		if (layars.length == 0) {
            safeToast(R.string.no_layars, Toast.LENGTH_LONG);
		} else if (layars.length == 1) {
			openLayar(layars[0]);
		} else {
			showDialog(ConstantesActividades.DIALOG_LAYAR);
		}
	}

	/**
	 * With a navigation target, an external radar intent receives its latitude, longitude and
	 * name; otherwise an external GPS status intent is used. If no app handles it, a toast and a
	 * store search follow, and failures are ignored.
	 */
	private void c_toolStatus() {
		Intent i;
		if (wptNavigation || geocaching) {
			PuntoInteresMapa poi = rutaActual.getCache();
			if (poi != null) {
				i = new Intent("com.google.android.radar.SHOW_RADAR");
				i.putExtra("latitude", (float) poi.lat);
				i.putExtra("longitude", (float) poi.lon);
				if (poi.nombre != null)
					i.putExtra("name", poi.nombre);
				else
					i.putExtra("name", "Wpt");
			} else {
				i = new Intent("com.eclipsim.gpsstatus.VIEW");
			}
		} else {
			i = new Intent("com.eclipsim.gpsstatus.VIEW");
		}
		try {
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.install_gpsstatus,
					Toast.LENGTH_LONG).show();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW)
						.setData(Uri
								.parse("market://search?q=pname:com.eclipsim.gpsstatus2")));
			} catch (Exception e1) {

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Opens the statistics screen from the map; request 98 resyncs the logging flags on return.
	 */
	private void c_toolRadar() {
		Intent enableIntent = new Intent(this, ActivityStats.class).putExtra("mainTrack", true);
		enableIntent.putExtra("fromMap", true);
		startActivityForResult(enableIntent, 98);
	}

	/**
	 * The track and waypoint managers and the track creator are unavailable while the route
	 * creator is open.
	 */
	private void c_wptMng() {
		if (!routeMode) {
			Intent i = new Intent(this, ActivityWaypoints.class);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			startActivityForResult(i, 666);
		}
	}

	private void c_trackMng() {
		if (!routeMode) {
			Intent i = new Intent(this, ActivityTracks.class);
			i.putExtra("track", trackActual.track.id);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			startActivityForResult(i, 363);
		}
	}

	private void c_trackCreate() {
		if (!routeMode) {
			routeMode();
		}
	}

	private void c_trackStats() {
		Intent enableIntent = new Intent(this, ActivityStats.class);
		enableIntent.putExtra("mainTrack", true);
		startActivity(enableIntent);

	}

	/**
	 * Clearing the track is refused while logging; otherwise dialog DIALOG_CLEAN asks for
	 * confirmation.
	 */
	private void c_deleteTrack() {
		if (logging) {
            safeToast(R.string.error_clean, Toast.LENGTH_LONG);
        } else {
			showDialog(ConstantesActividades.DIALOG_CLEAN);
		}
	}

	/**
	 * Toggles logging; nothing happens while the route creator is open.
	 */
	private void c_start_stopLogging(boolean fuerzaNuevo) {
		if (!routeMode) {

			if (!logging) {
				// activa el logging
				if (aplicacion.precision) {
					dibujaPrecision(true);
				}
				// A fresh log starts when the monitor is on, when forced, or when no track has
				// started; otherwise dialog 1 asks whether to continue, add a segment or start a
				// new track.
				if (pulsometroActivo || fuerzaNuevo
						|| !trackActual.isTrackStarted()) {
					activaLogging(0);
				}

				else {
					showDialog(1);
				}

			} else {

				// Stopping ends the online services first so they do not outlive the log.
				if (liveTracking) {
					trackActual.stopService(TrackLogger.SERVICE.LIVETRACKING);
					liveTracking = false;
					Toast.makeText(getApplicationContext(),
							R.string.stop_livetracking, Toast.LENGTH_LONG)
							.show();
				}
				if (okliveTracking) {
					trackActual.stopService(TrackLogger.SERVICE.OKMAPTRACKING);
					okliveTracking = false;
				}
				// desactiva el logging
				desactivaLogging(trackingAlInicioLogging ? false : true);
				if (aplicacion.precision && !tracking) {
					dibujaPrecision(false);
				}

				// A started track is saved in full; an unstarted one that already has a database
				// record is deleted, and its id reset to -1.
				if (trackActual.isTrackStarted()) {
					trackActual.track.updateTrackLogCompletoDB(handler);
				} else if (trackActual.track.id != -1) {
					trackActual.track.removeTrackLogDB(null, false);
					trackActual.track.id = -1;
				}

				if (pulsometroActivo)
					desactivaHeartRate();
			}
		}
	}

	/**
	 * Toggles multitracking; a start that the logger refuses shows a configuration error and
	 * leaves the flag false.
	 */
	private void c_startMultitracking() {
		if (multitracking) {
			trackActual.stopService(TrackLogger.SERVICE.MULTITRACKING);
			multitracking = false;
		} else {
			boolean res = trackActual
					.startService(TrackLogger.SERVICE.MULTITRACKING);
			if (res) {
				Toast.makeText(this, R.string.started_multitracking,
						Toast.LENGTH_LONG).show();
				multitracking = true;
			} else {
				Toast.makeText(this, R.string.error_config_multitracking,
						Toast.LENGTH_LONG).show();
				multitracking = false;
			}

		}
		resetStatusBar();
	}

	/**
	 * Toggles the vario the same way, then rebuilds the dashboard to show or hide its field.
	 */
	private void c_startVario() {
		if (varioOn) {
			trackActual.stopService(TrackLogger.SERVICE.VARIO);
			varioOn = false;
		} else {
			boolean res = trackActual.startService(TrackLogger.SERVICE.VARIO);
			if (res) {
				Toast.makeText(this, R.string.started_vario, Toast.LENGTH_LONG)
						.show();
				varioOn = true;
			} else {
				Toast.makeText(this, R.string.error_config_vario,
						Toast.LENGTH_LONG).show();
				varioOn = false;
			}

		}
		placeDashboard();
		resetStatusBar();
	}

	/**
	 * With the antPlus preference the monitor is set up in its own activity (result 1234321);
	 * otherwise a Bluetooth monitor address is used.
	 */
	private void c_start_tracking_heart(boolean loggingToo) {
		if (aplicacion.antPlus) {
			Intent i = new Intent(this, ANTPlusDemo.class);
			startActivityForResult(i, 1234321);

			if (loggingToo)
				c_start_stopLogging(true);
		} else {

			// A MAC address written as six hex pairs with colons has 17 characters; any other
			// length means no monitor has been configured.
			if (aplicacion.heartRateMac.length() == 17) {

				// isBTEnabled 0 connects, 1 means no adapter, 2 asks the user to enable Bluetooth
				// and connects in onActivityResult 77611677.
				int res = BluetoothService.isBTEnabled();
				switch (res) {
				case 0:
					activaHeartRate();
					break;
				case 1:
					Toast.makeText(getApplicationContext(),
							R.string.not_adapter, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, 77611677);
					Toast.makeText(getApplicationContext(),
							R.string.not_connected, Toast.LENGTH_SHORT).show();
					break;
				}
				// With loggingToo, logging is started whatever the Bluetooth result was.
				if (loggingToo)
					c_start_stopLogging(true);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.hr_not_cong,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Toggles GPS. Turning it off is refused while logging and also stops multitracking; turning
	 * it on shows DIALOG_NOGPS when location is disabled.
	 */
	private void c_start_gps() {

		if (tracking) {
			// desactiva el gps
			if (!logging) {
				Toast.makeText(getApplicationContext(),
						R.string.gps_destracking, Toast.LENGTH_SHORT)
						.show();
				if (multitracking) {
					multitracking = false;
					trackActual
							.stopService(TrackLogger.SERVICE.MULTITRACKING);
				}

				desactivaTracking();
				if (aplicacion.precision) {
					dibujaPrecision(false);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.error_gps_is_logging, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// activa el gps
			if (activaTracking(false)) {
				if (aplicacion.precision) {
					dibujaPrecision(true);
				}
				Toast.makeText(getApplicationContext(), R.string.gps_tracking,
						Toast.LENGTH_SHORT).show();
			} else {
				showDialog(ConstantesActividades.DIALOG_NOGPS);
			}
		}

	}

	/**
	 * Connects to the configured external receiver, with the same 17-character check and adapter
	 * states as the heart monitor; result 7766677 connects after the user enables Bluetooth.
	 */
	private void c_start_gps_ext() {
		if (aplicacion.externalGpsMac.length() == 17) {

			int res = BluetoothService.isBTEnabled();
			switch (res) {
			case 0:
				GpsManager.getGpsManager().connect(aplicacion.externalGpsMac,
						handler);
				Toast.makeText(getApplicationContext(), R.string.title_connecting,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), R.string.not_adapter,
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 7766677);
				Toast.makeText(getApplicationContext(), R.string.not_connected,
						Toast.LENGTH_SHORT).show();
				break;
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.bt_not_sel,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These wrappers map menu commands onto the numeric modes of gestionaRouting.
	 */
	private void c_rutaWptNav() {
		gestionaRouting(3);
	}

	private void c_rutaStats() {
		Intent enableIntent = new Intent(this, ActivityStats.class);
		enableIntent.putExtra("mainRoute", true);
		startActivity(enableIntent);
	}

	private void c_rutaMng() {
		c_trackMng();
	}

	private void c_rutaFollow() {
		gestionaRouting(2);
	}

	private void c_rutaDelete() {
		gestionaRouting(0);
	}

	private void c_rutaCache() {
		gestionaRouting(33);
	}

	/**
	 * Tries a file-picker intent on the routes directory (result 45678); if none is installed, a
	 * list of route files is shown instead.
	 */
	private void c_rutaLoad() {
		Intent i = new Intent("org.openintents.action.PICK_FILE");
		i.setData(Uri.fromFile(new File(aplicacion.directorioRutas)));
		try {
			startActivityForResult(i, 45678);
		} catch (Exception e) {
			seleccionaRuta();
		}

	}

	private void c_rutainv() {
		gestionaRouting(1);
	}

	private void c_rutaAlarm() {
		gestionaRouting(4);
	}

	private void c_wptAlarm() {
		gestionaRouting(5);
	}

	private void c_wptSiguiente() {
		gestionaRouting(6);
	}

	private void c_wptPrevio() {
		gestionaRouting(7);
	}

	// preferencias---------------------------
	private void c_pref_mapas() {
		openPreferences(0);

	}

	private void c_pref_tracks() {
		openPreferences(2);

	}

	private void c_pref_wpts() {
		openPreferences(1);

	}

	/**
	 * Rebuilds the four button bars from layouts chosen by flavour and the large-button
	 * preference. Botonator removes buttons not configured for each bar (0 top, 1 bottom, 2 left,
	 * 3 right), and a bar left empty is cleared. Listeners are attached only to buttons that
	 * survived, hence the null checks.
	 */
	private void placeButtons() {

		// remove previous buttons
		lnrLoUp.removeAllViews();
		lnrLoDown.removeAllViews();
		lnrLoRight.removeAllViews();
		lnrLoLeft.removeAllViews();
		// region buttons bar
		if (aplicacion.oldFlavour) {
			// The older flavour uses the top bar for ordinary buttons; the newer one puts the
			// popup menu buttons there.
			if (aplicacion.largos) {
				getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoUp);
			} else {
				getLayoutInflater().inflate(R.layout.botones_empty, lnrLoUp);
			}
			findViewById(R.id.orux_n).setVisibility(View.GONE);
		} else {
			findViewById(R.id.orux_n).setVisibility(View.VISIBLE);
			placeUpButtons();
		}
		if (aplicacion.largos) {
			getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoDown);
			getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoRight);
			getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoLeft);
		} else {
			getLayoutInflater().inflate(R.layout.botones_empty, lnrLoDown);
			getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoRight);
			getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoLeft);
		}

		// las barras que se quedan sin botones se vacian
		Botonator b = new Botonator();

		// purge returns how many buttons remain in the bar.
		int cont;
		if (aplicacion.oldFlavour) {
			cont = b.purge(this, (ViewGroup) lnrLoUp.findViewById(R.id.buttons_gps),
					0, aplicacion.largos);
			if (cont == 0)
				lnrLoUp.removeAllViews();
		}

		cont = b.purge(this,
				(ViewGroup) lnrLoDown.findViewById(R.id.buttons_gps),
				1, aplicacion.largos);
		if (cont == 0)
			lnrLoDown.removeAllViews();

		if (b.purge(this,
				(ViewGroup) lnrLoLeft.findViewById(R.id.buttons_gps),
				2, aplicacion.largos) == 0)
			lnrLoLeft.removeAllViews();

		if (b.purge(this,
				(ViewGroup)lnrLoRight.findViewById(R.id.buttons_gps),
				3, aplicacion.largos) == 0)
			lnrLoRight.removeAllViews();

		// endregion

		final View buttonGpsEnabled = findViewById(R.id.enable_gps_button);
		// Kept final so the long-click listener can trigger their normal click.
		final View buttonTrack = findViewById(R.id.enable_tracklog_button);

		// region buttons listener
		View.OnClickListener bocl = new View.OnClickListener() {
			// Every press records lastTimeTouchView so the auto-hide timer waits another 10 s.
			public void onClick(View v) {
				lastTimeTouchView = System.currentTimeMillis();
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();
				switch (v.getId()) {
				case R.id.layar:
					c_toolLayar();
					break;
				case R.id.button_mapas_curr:
					c_mapHere();
					break;
				case R.id.button_mapcreator:
					c_mapCreate();
					break;
				case R.id.button_measurement:
					c_twkMeasure();
					break;
				case R.id.button_search:
					c_wptSearch();
					break;
				case R.id.button_herra:
					openPreferences(-1);
					break;

				case R.id.button_scroll:
					c_twkScroll();
					break;
				case R.id.button_track_creator:
					c_trackCreate();
					break;

				// Without a route or caches the button loads a route; with a route and no
				// geocaching it opens the routing menu, otherwise the geocaching menu.
				case R.id.button_doroute:
					if (!muestraRuta && !muestraCache) {
						c_rutaLoad();
					} else {
						if (muestraRuta && !geocaching) {
							showDialog(ConstantesActividades.DIALOG_ROUTES);
						} else
							showDialog(ConstantesActividades.DIALOG_CACHES);
					}
					break;
				case R.id.button_goto:
					c_mapGoto();
					break;
				case R.id.button_radar:
					c_toolRadar();
					break;
				case R.id.button_gpsstatus:
					c_toolStatus();
					break;
				case R.id.button_clean:
					c_deleteTrack();
					break;
				case R.id.waypoint_button:
					c_wptCreate();
					break;
				case R.id.waypoint_view_button:
					muestraWpts();
					break;

				case R.id.enable_tracklog_button:
					c_start_stopLogging(false);
					break;

				// Without a route, track statistics open directly; with one, a dialog asks which
				// to show.
				case R.id.button_chart:
					if (rutaActual.getTrack() == null) {
						Intent enableIntent = new Intent(ActivityMap.this,
								ActivityStats.class);
						enableIntent.putExtra("mainTrack", true);
						startActivity(enableIntent);
					} else {
						showDialog(ConstantesActividades.DIALOG_STATS);
					}
					break;

				case R.id.zoom_mas_button:
					hacerZoomUp(0, aplicacion.zoom_keys);
					break;
				case R.id.zoom_eq_button:
					resetZoom();
					break;
				case R.id.zoom_menos_button:
					hacerZoomDown(0, aplicacion.zoom_keys);
					break;
				case R.id.enable_gps_button:
					c_start_gps();
					break;
				case R.id.save_button:
					c_twkGps();
					break;
				case R.id.button_mapas:
					c_mapNew();
					break;
				
				}
			}
		};
		
		// Long presses: zoom five layers, switch to the external GPS, start logging with the heart
		// monitor, jump to the last GPS position, or take a photo waypoint. Returning false for
		// other ids lets the normal click handling run.
		View.OnLongClickListener bodcl = new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				lastTimeTouchView = System.currentTimeMillis();
				switch (v.getId()) {
				case R.id.zoom_mas_button:
					hacerZoomUp(5);
					break;
				case R.id.zoom_menos_button:
					hacerZoomDown(5);
					break;
				// With GPS on, a long press behaves like a click and turns it off; with GPS off it
				// connects the external receiver.
				case R.id.enable_gps_button:
					if (tracking)
						buttonGpsEnabled.performClick();
					else
						c_start_gps_ext();
					break;
				// While logging, a long press behaves like a click and stops logging.
				case R.id.enable_tracklog_button:
					if (!logging)
						c_start_tracking_heart(true);
					else
						buttonTrack.performClick();
					break;
				case R.id.button_goto:if (coordActualesGPS != null) {
						irLatLon(coordActualesGPS.getLatitude(),
								coordActualesGPS.getLongitude());
					}
					break;
				case R.id.waypoint_button:
					c_wptPhoto();
					break;
				default:
					return false;
				}
				return true;
			}};
		// endregion
		
		View buttonZoomIn = findViewById(R.id.zoom_mas_button);
		View buttonZoomOut = findViewById(R.id.zoom_menos_button);
		if (buttonZoomIn != null) {
			buttonZoomIn.setOnClickListener(bocl);
			buttonZoomIn.setOnLongClickListener(bodcl);
		}
		if (buttonZoomOut != null) {
			buttonZoomOut.setOnClickListener(bocl);
			buttonZoomOut.setOnLongClickListener(bodcl);
		}
		View layar = findViewById(R.id.layar);
		if (layar != null)
			layar.setOnClickListener(bocl);
		View buttonCreator = findViewById(R.id.button_mapcreator);
		if (buttonCreator != null)
			buttonCreator.setOnClickListener(bocl);
		View mapas = findViewById(R.id.button_mapas_curr);
		if (mapas != null)
			mapas.setOnClickListener(bocl);
		View buttonMeasurement = findViewById(R.id.button_measurement);
		if (buttonMeasurement != null)
			buttonMeasurement.setOnClickListener(bocl);
		View buttonSearch = findViewById(R.id.button_search);
		if (buttonSearch != null)
			buttonSearch.setOnClickListener(bocl);
		View buttonScroll = findViewById(R.id.button_scroll);
		if (buttonScroll != null)
			buttonScroll.setOnClickListener(bocl);
		View buttonCreateTrack = findViewById(R.id.button_track_creator);
		if (buttonCreateTrack != null)
			buttonCreateTrack.setOnClickListener(bocl);
		View buttonLoadRoute = findViewById(R.id.button_doroute);
		if (buttonLoadRoute != null)
			buttonLoadRoute.setOnClickListener(bocl);
		View buttonGoto = findViewById(R.id.button_goto);
		if (buttonGoto != null)
		{
			buttonGoto.setOnClickListener(bocl);
			buttonGoto.setOnLongClickListener(bodcl);
		}
		View buttonRadar = findViewById(R.id.button_radar);
		if (buttonRadar != null)
			buttonRadar.setOnClickListener(bocl);
		View buttonGpsstatus = findViewById(R.id.button_gpsstatus);
		if (buttonGpsstatus != null)
			buttonGpsstatus.setOnClickListener(bocl);
		View buttonClean = findViewById(R.id.button_clean);
		if (buttonClean != null)
			buttonClean.setOnClickListener(bocl);
		if (buttonGpsEnabled != null)
		{
			// Long-click on the GPS and logging buttons is only registered on API 5 and later.
			if (aplicacion.versionAndroid >= 5)
				buttonGpsEnabled.setOnLongClickListener(bodcl);			
			buttonGpsEnabled.setOnClickListener(bocl);
			
		}
		View buttonMarker = findViewById(R.id.waypoint_button);
		if (buttonMarker != null)
		{
			buttonMarker.setOnClickListener(bocl);
			buttonMarker.setOnLongClickListener(bodcl);
		}

		if (buttonTrack != null)
		{
			buttonTrack.setOnClickListener(bocl);
			if (aplicacion.versionAndroid >= 5)
				buttonTrack.setOnLongClickListener(bodcl);
		}
		View buttonChart = findViewById(R.id.button_chart);
		if (buttonChart != null)
			buttonChart.setOnClickListener(bocl);
		View zoomEq = findViewById(R.id.zoom_eq_button);
		if (zoomEq != null)
			zoomEq.setOnClickListener(bocl);
		View botonVerWpts = findViewById(R.id.waypoint_view_button);
		if (botonVerWpts != null)
			botonVerWpts.setOnClickListener(bocl);

		View buttonSave = findViewById(R.id.save_button);
		if (buttonSave != null)
			buttonSave.setOnClickListener(bocl);
		View buttonMapa = findViewById(R.id.button_mapas);
		if (buttonMapa != null)
			buttonMapa.setOnClickListener(bocl);

		View buttonHerra = findViewById(R.id.button_herra);
		if (buttonHerra != null)
			buttonHerra.setOnClickListener(bocl);

	}

	private void openLayar(String layar) {
		try {
			Intent i = new Intent();
			i.setData(Uri
					.parse("layar://" + layar));

			startActivity(i);
		} catch (Exception e) {

			safeToast(R.string.error_layars, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Request 8778778 with result 99 loads the chosen online map by name or offline map by id.
	 */
	private void nuevoMapa() {
		Intent i = new Intent(this, ActivityMapSelector.class);
		i.putExtra("online", mapaActual.online);
		startActivityForResult(i, 8778778);
	}

	/**
	 * Reads view and display sizes and the rotation, passes the rotation to the compass, re-places
	 * cursor and compass overlay, rebuilds the dashboard (its height cap depends on view height)
	 * and re-centres so the same coordinate stays in the centre.
	 */
	private void setDisplaySize() {
		
		Display d = getWindowManager().getDefaultDisplay();
		anchoPantallaR = d.getWidth();
		altoPantallaR = d.getHeight();
		anchoPantalla = mosaicViewMapa.getWidth();
		altoPantalla = mosaicViewMapa.getHeight();

		// Before API 8 the rotation is guessed from the shape: wider than tall counts as 90
		// degrees.
		if (aplicacion.versionAndroid > 7) {
			anguloRotacionPantalla = VersionWrapper
					.displayRotation(d);
		} else {
			anguloRotacionPantalla = (anchoPantalla > altoPantalla) ? 90 : 0;
		}

		if (mySensorManager != null)
			mySensorManager.setAnguloRotacionPantalla(anguloRotacionPantalla);

			mueveCursor(aplicacion.mueveCursor);
			mueveVista(aplicacion.mueveCursor);

			placeDashboard();

			// Re-centring converts through the map, so it only runs once a map is loaded.
			if (mapaActual != null && coordCentroMapa != null)
				irLatLon(coordCentroMapa.getLatitude(),
						coordCentroMapa.getLongitude());

	}

	/**
	 * Rescans the maps directory on a worker thread behind a cancellable spinner; cancelling
	 * leaves the screen with code -5. safeToast and dismissDialog hand their work to the UI
	 * thread, so the worker may call them.
	 */
	private void restauraBaseDatosMapas() {
		final Thread hiloTrabajador = new Thread() {
			public void run() {
				try {
					aplicacion.mapasOffManager.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					safeToast(R.string.err_mapdbinit, Toast.LENGTH_LONG);
				}
				dismissDialog();
			}
		};

		final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};

		displayProgressDialog(getString(R.string.generando_mapdb), null, ocl);
		hiloTrabajador.start();
	}

	/**
	 * Reloads the map list from the database on a worker, then on the UI thread starts a fresh or
	 * restored session, unless the activity is finishing or isInit is false.
	 */
	private void restauraBaseDatosMapas(final boolean isInit, final Bundle bun) {
		final Thread hiloTrabajador = new Thread() {
			public void run() {
				aplicacion.mapasOffManager.reiniciaMapasDesdeBaseDatos();
				dismissDialog();
				handler.post(new Runnable() {
					public void run() {
						if (!isFinishing() && isInit) {
							if (bun == null) {
								nuevaInstanciaActividad();
							} else {
								recuperarEstado(bun);
							}
						}
					}
				});
			}
		};

		final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		
		displayProgressDialog(getString(R.string.generando_mapdb), null, ocl);
		hiloTrabajador.start();
	}

	/**
	 * Chooses what to show on a fresh start from the launching intent. No action needs a map file
	 * name; the offline-view or USB-attach actions may re-attach to a running logger and then load
	 * a map; the online-view action loads a named online map; a VIEW with data loads a GPX or geo:
	 * point. Anything else returns to the menu with -5.
	 */
	private void nuevaInstanciaActividad() {
		Intent i = getIntent();
		String action = i.getAction();
		Location togo;
		// No action/Launcher
		if (action == null) {
			// A missing file name leaves the screen with -5.
			String filename = i.getStringExtra("fichero_mapa");
			if (filename == null) {
				backMainScreen(-5);
				Log.w(TAG, "nuevaInstancia no encuentra mapa, action null");
			} else
				cargaMapaOffline(filename);

		}

		// Actions.
		else if (action.equals("com.oruxmaps.VIEW_MAP_OFFLINE")
				|| "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {

			// Coming back from the radar screen while the logger still logs: the local flags are
			// set, the callback re-registered and the service bound again.
			boolean res = i.getBooleanExtra("fromRadar", false);
			if (res && !logging && trackActual.isLogging()) {
				if (!tracking)
					tracking = true;
				trackActual.anyadeCallMe(callMeNewLocation);
				logging = true;
				startService();
				resetStatusBar();
				placeDashboard();
			}
			// The map is chosen at the current GPS position, at a position taken from the intent
			// extras, or, when neither applies, the last online map is loaded.
			if (i.getBooleanExtra("mapaaqui", false)) {
				// carga con posición actual
				cargaMapaAqui();
			} else if ((togo = cargaExtrasIntent(i)) == null) {
				// sin posición en el intent
				cargaDefaultMapaOnline(false, togo);
			} else {
				cargaMapaAqui(togo.getLatitude(), togo.getLongitude(), false);
			}

		} else if (action.equals("com.oruxmaps.VIEW_MAP_ONLINE")) {
			// cargaExtrasIntent may load a route or waypoints and returns the position to centre
			// on, or null.
			togo = cargaExtrasIntent(i);

			String name = i.getStringExtra("map_name");

			if (name == null) // Bad name, will go to generic
				cargaDefaultMapaOnline(togo == null, togo);
			else {
				// The saved centre is stored as degrees times 1e7; for example 404167000 becomes
				// 40.4167.
				coordCentroMapa
						.setLatitude(aplicacion.ultimoMapa_lat / 1E7D);
				coordCentroMapa
						.setLongitude(aplicacion.ultimoMapa_lon / 1E7D);
				cargaMapaOnline(name, aplicacion.ultimoMapa_zoom, false);
			}
		} else if (Intent.ACTION_VIEW.equals(action) && i.getData() != null) {
			// An http URI is read from the network; file URIs must exist; geo: URIs start geocache
			// navigation.
			Uri gpx = i.getData();
			String pro = gpx.getScheme();
			if ("http".equals(pro)) {
				InputStream in = null;
				try {
					in = new BufferedInputStream(new URL(gpx.toString())
							.openStream(), 1024);
					cargaRuta(null, null, in, false);
				} catch (Throwable e) {
					Log.e("oruxmaps-->", "error descargando gpx");
				}

			} else if ("file".equals(pro)) {
				File f = new File(gpx.getPath());
				if (f.exists())
					cargaRuta(null, f.getAbsolutePath(), null, false);
			} else if ("geo".equals(pro)) {
				cargaGeo(true, gpx.toString(), true);
			}
			// The best offline map is opened at the route's first track point, else its first
			// waypoint, else the default online map is loaded.
			PuntoTrack tk = rutaActual.getTrack().primerPunto();
			if (tk == null) {
				PuntoInteresMapa pt = rutaActual.getTrack().primerWpt();
				if (pt == null) {
					cargaDefaultMapaOnline(false, null);
				} else {
					cargaMapaAqui(pt.lat, pt.lon, true);
				}
			} else {
				cargaMapaAqui(tk.lat, tk.lon, true);
			}
		}
		// Problems mean finish...
		else {
			backMainScreen(-5);
			Log.w(TAG, "nuevaInstancia no encuentra mapa, action not null");
		}

	}

	/**
	 * Centres on togo when given; otherwise on the intent latitude and longitude when both are in
	 * range, else on the saved last position. Then the last online map loads at its saved zoom.
	 */
	private void cargaDefaultMapaOnline(boolean gps, Location togo) {
		Intent i = getIntent();
		String mapNum = aplicacion.ultimoMapa;
		int mapZoom = aplicacion.ultimoMapa_zoom;

		double lat, lon;
		if (togo == null) {
			lat = i.getDoubleExtra("latitude", Double.MAX_VALUE);
			lon = i.getDoubleExtra("longitude", Double.MAX_VALUE);
			// The Double.MAX_VALUE defaults fail this range test, so missing extras fall back to
			// the saved position.
			if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
				coordCentroMapa.setLatitude(lat);
				coordCentroMapa.setLongitude(lon);
			} else {
				coordCentroMapa
						.setLatitude(aplicacion.ultimoMapa_lat / 1E7D);
				coordCentroMapa
						.setLongitude(aplicacion.ultimoMapa_lon / 1E7D);
			}
		} else {
			coordCentroMapa.setLatitude(togo.getLatitude());
			coordCentroMapa.setLongitude(togo.getLongitude());
		}
		cargaMapaOnline(mapNum, mapZoom, gps);
	}

	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Request 4554 returns either a waypoint id or a latitude/longitude pair.
	 */
	private void abrirSearchActivity(String queryString, double lat,
			double lon) {
		Intent i = new Intent(this, ActivityPoiSearch.class);
		i.putExtra("lat", lat);
		i.putExtra("lon", lon);
		i.putExtra("cadena", queryString);
		startActivityForResult(i, 4554);

	}

    /**
     * Handles intents delivered to the running activity: a search query opens the point search
     * around the centre, VIEW URIs load GPX or geo: points as at start, and anything else goes
     * through cargaExtrasIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String queryAction = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            String queryString = intent.getStringExtra(SearchManager.QUERY);

            abrirSearchActivity(queryString, coordCentroMapa.getLatitude(),
                    coordCentroMapa.getLongitude());
        } else if (Intent.ACTION_VIEW.equals(queryAction) && intent.getData() != null) {
            Uri gpx = intent.getData();
            String pro = gpx.getScheme();
            if (pro != null && pro.equals("http")) {


                InputStream in;
                try {
                    in = new BufferedInputStream(new URL(gpx.toString()).openStream(), 1024);
                    cargaRuta(null, null, in, false);
                } catch (Throwable e) {
                    Log.e("oruxmaps-->", "error descargando gpx");
                }
            } else if ("file".equals(pro)) {
                File f = new File(gpx.getPath());
                if (f.exists()) {
                    cargaRuta(null, f.getAbsolutePath(), null, false);
                }
            } else if ("geo".equals(pro)) {
                cargaGeo(true, gpx.toString(), true);
            }
        } else {
            cargaExtrasIntent(intent);
        }
    }

    private void cargaGeo(boolean caching, String geo, boolean mueveInicio) {
        // Parses "geo:lat,lon"; for example "geo:40.1,-3.5" gives latitude 40.1 and longitude
        // -3.5. Fewer than two parts, or numbers that fail to parse, end the call with nothing
        // changed.
        String[] coord = geo.replaceAll("geo:", "").split(",");
        if (coord.length < 2) return;
        Track ruta = rutaActual.getTrack();
        double lat, lon;
        try {
            lat = Double.parseDouble(coord[0]);
            lon = Double.parseDouble(coord[1]);
        } catch (Exception e) {
            return;
        }
        // The point joins the current route's waypoints and becomes the geocache or waypoint
        // navigation target; GPS is started if it is off.
        PuntoInteresMapa poi = new PuntoInteresMapa(ruta, 0, 0, lon, lat, 0, new Date(), 1, "WPT", "");
        ruta.wayPoints.add(poi);
        if (caching)
            activaGeocaching(poi);
        else
            activaWptNav(poi);

        rutaCargada(mueveInicio);

        if (!tracking) {
            c_start_gps();
        }

    }

    /**
     * Applies load instructions from intent extras in priority order: continue a track, load
     * routes by id, load waypoints (shown, as a route, or as a route plus navigation with code
     * 575), or build a temporary route from target arrays. Returns the position to centre on, or
     * null when the intent gives none.
     */
    private Location cargaExtrasIntent(Intent i) {
        Location res = null;

        if (i.getBooleanExtra("continuaTrack", false)) {
            cargaTrack(i.getLongExtra("trackId", -1));
        } else if (i.getBooleanExtra("cargaRuta", false)) {
            cargaRuta(i.getLongArrayExtra("trackId"), null, null, false);
        } else if (i.getBooleanExtra("cargaPuntos", false)) {
            long[] wpts = i.getLongArrayExtra("wpts");
            if (i.getBooleanExtra("verenmapa", false)) {
                res = loadPois(wpts, 0);
            } else if (i.getBooleanExtra("cargarcomoruta", false)) {
                res = startRutaFromPois(wpts, 0);
            } else {
                res = startRutaFromPois(wpts, 575);
            }
        } else {
            double[] targetLat = i.getDoubleArrayExtra("targetLat");
            double[] targetLon = i.getDoubleArrayExtra("targetLon");
            String[] targetName = i.getStringArrayExtra("targetName");
            double[] targetLatP = i.getDoubleArrayExtra("targetLatPoints");
            double[] targetLonP = i.getDoubleArrayExtra("targetLonPoints");
            double latitude = i.getDoubleExtra("latitude", Double.MAX_VALUE);
            double longitude = i.getDoubleExtra("longitude", Double.MAX_VALUE);


            // A temporary route is built when a single latitude/longitude pair or non-empty target
            // arrays are present.
            if ((latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE)
                    || (targetLat != null && targetLon != null && targetLat.length > 0)
                    || (targetLatP != null && targetLatP.length > 0)) {

                Track tr = new Track();
                tr.init();
                PuntoInteresMapa poi;
                Date d = new Date();
                int j;
                if (targetLat != null)
                    for (j = 0; j < targetLat.length && j < targetLon.length; j++) {
                        String name;
                        if (targetName != null && targetName.length > j
                                && targetName[j] != null)
                            name = targetName[j];
                        else
                            name = "";

                        // Out-of-range targets are skipped. Targets also become track points only
                        // when no separate point arrays come with them.
                        if (Math.abs(targetLat[j]) <= 90
                                && Math.abs(targetLon[j]) <= 180) {
                            poi = new PuntoInteresMapa(tr, 0, 0, targetLon[j],
                                    targetLat[j], 0, d, 1, name, "");
                            tr.wayPoints.add(poi);
                            if (targetLatP == null) {
                                tr.trkActual.trackPoints
                                        .add(new PuntoTrack(targetLon[j],
                                                targetLat[j], 0, d.getTime()));
                            }
                        }
                    }
                if (targetLatP != null) {
                    for (j = 0; j < targetLatP.length && j < targetLonP.length; j++) {
                        if (Math.abs(targetLatP[j]) <= 90
                                && Math.abs(targetLonP[j]) <= 180) {
                            tr.trkActual.trackPoints
                                    .add(new PuntoTrack(targetLonP[j],
                                            targetLatP[j], 0, d.getTime()));
                        }
                    }
                }

                // Starts as a copy of the centre, then moves to the single target or the first
                // point; with target waypoints only, it stays at the centre.
                res = new Location(coordCentroMapa);

                if (latitude != Double.MAX_VALUE
                        && longitude != Double.MAX_VALUE) {
                    poi = new PuntoInteresMapa(tr, 0, 0, longitude, latitude, 0,
                            d, 2, "geocache", "");
                    tr.wayPoints.add(poi);
                    res.setLatitude(latitude);
                    res.setLongitude(longitude);
                } else if (targetLatP != null && targetLatP.length > 0) {
                    res.setLatitude(targetLatP[0]);
                    res.setLongitude(targetLonP[0]);
                }

                // Clears any route, installs the temporary one, shows it at its start and starts
                // waypoint navigation (3).
                gestionaRouting(0);
                rutaActual.setTrack(tr);
                rutaCargada(true);
                gestionaRouting(3);
            }
        }
        return res;
    }

    /**
     * Reloads the saved route by database id, else by file path. The result is installed through
     * the handler because this can run on a worker thread.
     */
    private void restoreRoute(Bundle savedInstanceState) {
        long tB = savedInstanceState.getLong("ruta", -1L);
        // -1 means the route was not stored in the database; a route file path may be stored
        // instead.
        if (tB > -1) {
            final Track tr = Track.cargaTrack(tB, true, true, true);
            if (destroyed || tr == null) {
                safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
            } else
                handler.post(new Runnable() {
                    public void run() {
                        if (!destroyed) {
                            rutaActual.setTrack(tr);
                            rutaCargada(true);
                        }
                    }
                });
        } else {
            String ruta = savedInstanceState.getString("rutaFile");
            if (ruta != null) {
                final Track tr = RutaTracker.leeRuta(ruta, null, true);
                if (tr != null)
                    tr.filePath = ruta;
                if (destroyed || tr == null) {
                    safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
                } else
                    handler.post(new Runnable() {
                        public void run() {
                            if (!destroyed) {
                                rutaActual.setTrack(tr);
                                rutaCargada(true);
                            }
                        }
                    });
            }
        }

    }

    /**
     * Restores a session from the Bundle written by saveState. A missing status array returns to
     * the menu with -8, a missing map with -5.
     */
    private void recuperarEstado(final Bundle savedInstanceState) {

        MyLogger.getLogger().log(System.currentTimeMillis() + "-->restoring...\n");
        DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                backMainScreen(-5);
            }
        };
        displayProgressDialog(getString(R.string.recuperandose), null, ocl);

        // Array order is fixed by saveState: 0 tracking, 1 logging, 3 tracking before logging, 4
        // heart monitor; index 2 is not read here.
        final boolean arr[] = savedInstanceState.getBooleanArray("status");
        if (arr == null) {
            Log.e("oruxmaps-->", "recuperado vacio!!");
            dismissDialog();
            backMainScreen(-8);

        } else {
            tracking = arr[0];
            logging = arr[1];
            trackingAlInicioLogging = arr[3];
            pulsometroActivo = arr[4];
            if (pulsometroActivo) {
                heartLogger = HeartLogger.getHeartLogger();
            }

            final double lon = savedInstanceState.getDouble("x");
            final double lat = savedInstanceState.getDouble("y");
            zoomActual = savedInstanceState.getInt("zoom");
            indiceCapaMapaActual = savedInstanceState.getInt("indiceCapaMapaActual");
            aplicacion.autoLoadMap = savedInstanceState.getBoolean("autoLoadMap");
            aplicacion.autoLoadMapAlways = savedInstanceState.getBoolean("autoLoadMapAlways");
            modoGps = savedInstanceState.getInt("gpsStatus");
            String mapName = savedInstanceState.getString("mapa");
            MapaRaiz mr;
            // An online map is looked up by source name and an offline one by map name.
            if (savedInstanceState.getBoolean("online")) {
                mr = aplicacion.mapasOnManager.getMapa(
                        savedInstanceState.getString("onlineSource"),
                        aplicacion.sdcard + "/oruxmaps/mapfiles/");
            } else {
                mr = aplicacion.mapasOffManager.mapaAqui(mapName);

            }
            if (mr == null) {
                Log.e("oruxmaps-->", "recuperado mapa vacio!!");
                dismissDialog();
                backMainScreen(-5);
                Log.w(TAG, "recuperaEstado no encuentra mapa");
            } else {
                coordCentroMapa.setLatitude(lat);
                coordCentroMapa.setLongitude(lon);
                cargaMapa(mr, indiceCapaMapaActual, true, coordCentroMapa, null);
                // 0 keeps the logger's own GPS mode.
                if (modoGps != 0) {
                    trackActual.setStatusGps(modoGps);
                }


                // While logging, the service still owns the track. Its notification (id 1, posted
                // by onPause) is cleared, the route reloaded, and the binding to the service
                // restored 5 s later.
                if (logging) {
                    ((NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE)).cancel(1);

                    restoreRoute(savedInstanceState);
                    handler.postDelayed(new Runnable() {

                        public void run() {
                            if (!destroyed)
                                restoreFromService();
                        }
                    }, 5000);


                } else {
                    // Without logging, route and last track load on a worker thread, and GPS
                    // restarts with the saved external-receiver choice if it was on.
                    new Thread() {
                        public void run() {
                            restoreRoute(savedInstanceState);
                            long tA = savedInstanceState.getLong("track");
                            if (tA > -1) {
                                final Track tr = Track.cargaTrack(tA, true, true, true);
                                if (tr != null)
                                    if (!destroyed)
                                        handler.post(new Runnable() {

                                            public void run() {
                                                trackActual.setTrack(tr);
                                            }
                                        });
                            }
                            dismissDialog();
                        }
                    }.start();
                    if (tracking) {
                        gpsExterno = savedInstanceState.getBoolean("externalgps");
                        activaTracking(gpsExterno);
                    }
                }
                placeDashboard();
                resetStatusBar();
            }

        }

    }

    /**
     * Applies display preferences: fullscreen, scale bar, dashboard auto-hide, all bars shown
     * (tocado 15 sets all four bits), cursor position and compass overlay, then the map rotation
     * mode.
     */
    private void restauraPreferenciasUI() {
        //ver barra superior
        if (aplicacion.noStatusBar) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        findViewById(R.id.main_mapa_view).requestLayout();

        // ver escala
        if (!aplicacion.muestraEscala) {
            lnrLoScale.setVisibility(View.GONE);
        } else {
            lnrLoScale.setVisibility(View.VISIBLE);
        }

        //ver dashboard
        if (aplicacion.autohide && !aplicacion.hide) {
            // Auto-hide sends message 1 (MSG_HIDE_DASH) after 10 s; otherwise the dashboard stays
            // visible.
            handler.sendEmptyMessageDelayed(1, 10000);
        } else {
            scvDashboard.setVisibility(View.VISIBLE);
        }
        tocado = 15;
        visibiliza();


        //mover cursor o vista
        mueveCursor(aplicacion.mueveCursor);
        mueveVista(aplicacion.mueveCursor);


        //modo compass
        if (aplicacion.alwCompass) {
            // The compass-only mode starts the sensor even when the map does not rotate.
            modoSoloBrujula();
            if (aplicacion.viewCursor) {
                viewCursor = true;
                brujulaView2.setVisibility(View.VISIBLE);

            } else {
                viewCursor = false;
                brujulaView2.setVisibility(View.GONE);
            }
        } else {
            this.desactivaModoSoloBrujula();
            viewCursor = false;
            brujulaView2.setVisibility(View.GONE);
        }

        // The old rotation mode is torn down before the new one is applied, so only one is active.
        resetMapMode();
        setModoMapa(aplicacion.modoMapa);


    }

    /**
     * Pushes preferences to the trackers, applies the orientation lock, replaces the wake lock,
     * re-takes it while tracking if required, and refreshes the scale text.
     */
    private void restauraPreferencias() {

        trackActual.resetPreferences();
        rutaActual.resetPreferences();

        if (heartLogger != null)
            heartLogger.resetPreferences();

        //autorrotation
        this.cambiaAutorrotacion(!aplicacion.autorotation);
        // cambiaAutorrotacion(true) locks the orientation, so passing the negated preference locks
        // it when autorotation is off.
        autorrotacionActivada = aplicacion.autorotation;
        //CHEQUEA CONFIGURACION SENSOR GPS
        if (logging && aplicacion.minDGPS == 0 && aplicacion.minTGPS == 0) {
            // Warns when logging with both minDGPS and minTGPS at zero.
            showDialog(ConstantesActividades.DIALOG_WARNING_GPS);
        }
        //wake screen
        if (lockPantallaSiempreON != null && lockPantallaSiempreON.isHeld()) {
            // The old lock is released before it is replaced, so a held lock is not left behind.
            lockPantallaSiempreON.release();
        }

        PowerManager pM =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        lockPantallaSiempreON = pM.newWakeLock(aplicacion.wake_screen,
                this.toString());

        // activar bloqueo pantalla si tracking activo y opcion siempre activo
        if (tracking && aplicacion.alwaysOnOnLogging
                && !lockPantallaSiempreON.isHeld()) {
            // The new lock is taken at once if GPS is on and the keep-on preference is set.
            lockPantallaSiempreON.acquire();
        }
        //muestra precision
        if (tracking) {
            dibujaPrecision(aplicacion.precision);
        }


        //unidades escala
        textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist
                * metrosEscala)
                + aplicacion.unitsDist);

    }


    /**
     * Loads a named online map; asking for the map already shown does nothing. An unknown name
     * leaves the screen with -5.
     */
    private void cargaMapaOnline(final String name, final int nivel, boolean activaTracking) {
        MapaRaiz mc = aplicacion.mapasOnManager.getMapa(name, aplicacion.sdcard + "/oruxmaps/mapfiles/");
        if (mc != null) {
            // Returning here also skips the GPS start that activaTracking would ask for.
            if (mc == mapaActual) return;
            cargaMapa(mc, nivel, false, coordCentroMapa, null);
            if (activaTracking && !tracking)
                c_start_gps();

        } else {
            backMainScreen(-5);
            Log.w(TAG, "cargaMapaOnline no encuentra mapa");
        }

    }

    /**
     * Loads the offline map with this id, if any, at layer 0 and the current centre; no match does
     * nothing.
     */
    private void cargaMapaOffline(final long id) {
        for (final MapaRaiz m : aplicacion.mapasOffManager.mapas()) {
            if (m.id == id) {
                cargaMapa(m, 0, false, coordCentroMapa, null);
                break;
            }
        }
    }

    private void cargaMapaOffline(final String substring) {
        MapaRaiz mc = aplicacion.mapasOffManager.mapaAqui(substring);
        if (mc == null) {
            dismissDialog();
            backMainScreen(-5);
            Log.w(TAG, "cargaMapaOffline no encuentra mapa");
        } else {
            Location aqui = new Location("");
            // restoreLastPosition returns the saved layer or -1; with -1 the map opens at layer 0
            // and no position, so reiniciaMapa falls back to the map centre.
            int nivel = mc.restoreLastPosition(aqui);
            if (nivel != -1)
                cargaMapa(mc, nivel, false, aqui, null);
            else
                cargaMapa(mc, 0, false, null, null);
        }
    }

    /**
     * Loads the map at the current GPS position, waiting for the first position behind a
     * cancellable spinner. If GPS cannot start (result 1), MSG_ERR_GPS returns to the menu with
     * -7.
     */
    private void cargaMapaAqui() {
        // waits until the first location fix arrives through the callback below
        final Thread hiloTrabajador = new Thread() {
            // Synchronized on this thread so wait() may use its monitor. The position callback
            // interrupts it, which ends the wait; if a position is already known the wait is
            // skipped.
            public synchronized void run() {
                if (coordActualesGPS == null) {
                    try {
                        Thread.currentThread().wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Cancelling the spinner also interrupts the wait, with no position set, so
                // nothing is loaded then.
                if (coordActualesGPS != null) {
                    dismissDialog();
                    cargaMapaAqui(coordActualesGPS.getLatitude(),
                            coordActualesGPS.getLongitude(), true);
                }

            }
        };

        final CallMeLocation callme = new CallMeLocation() {
            public void callMe(Location location) {
                coordActualesGPS = location;
                hiloTrabajador.interrupt();
                final CallMeLocation o = this;
                // The one-shot callback is removed on the UI thread later rather than from inside
                // its own call.
                handler.post(new Runnable() {

                    public void run() {
                        trackActual.borraCallMe(o);
                    }
                });
            }

        };
        // Mode 3 and no autosegment, the same arguments activaTracking passes.
        if (trackActual.empiezaTracking(false,
                3, callme, 0, 0) == 1) {
            handler.sendEmptyMessage(14);
        } else {
            DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    trackActual.borraTodosCallMe();
                    trackActual.terminaTracking(0);
                    hiloTrabajador.interrupt();
                    backMainScreen(-8);
                }
            };
            displayProgressDialog(getString(R.string.esperando_fix), null,
                    ocl);
            hiloTrabajador.start();
        }
    }

    /**
     * Picks the offline map best suited for this position; with none, message 9 loads the default
     * online map instead.
     */
    private void cargaMapaAqui(final double lat, final double lon, final boolean startTracking) {
        final MapaRaiz mc = aplicacion.mapasOffManager.mapaAquiMejor(lon, lat);

        if (mc != null) {
            final Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(lat);
            loc.setLongitude(lon);

            // A saved layer of that map is reused; otherwise the current layer index is kept.
            int nivel = mc.restoreLastPosition(loc);
            if (nivel != -1)
                cargaMapa(mc, nivel, false, loc, null);
            else
                cargaMapa(mc, indiceCapaMapaActual, false, loc, null);

            // GPS starts only after the map load is queued, and only if the activity is not
            // finishing; a finishing activity stops the GPS instead.
            handler.post(new Runnable() {

                public void run() {
                    if (!isFinishing()) {
                        if (startTracking && !tracking)
                            c_start_gps();
                    } else {
                        trackActual.terminaTracking(0);
                    }
                }
            });
        } else {
            handler.sendEmptyMessage(9);
        }
    }


    /**
     * Called when the centre leaves the current offline map: looks for other maps covering the
     * centre near the current absolute level (capaInicio plus the layer's level).
     */
    private void cargaMapaDistintoActual() {
        double lat = coordCentroMapa.getLatitude();
        double lon = coordCentroMapa.getLongitude();
        // An invalid longitude means no position yet, so nothing is searched.
        if (Double.isInfinite(lon) || Double.isNaN(lon))
            return;

        ArrayList<MapaRaiz> mapas = aplicacion.mapasOffManager
                .mejorMapaAquiNoActual(lon, lat, mapaActual, mapaActual.capaInicio
                        + mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
        cargaMapaDistintoActual(mapas, mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
    }


    /**
     * No candidate: just centre; one: load it at the layer closest to nivel; several: let the user
     * choose.
     */
    private void cargaMapaDistintoActual(ArrayList<MapaRaiz> mapas, int nivel) {

        int cont = mapas.size();
        if (cont == 0) {
            mosaicViewMapa.centerOn(xReal, yReal);
        } else if (cont == 1) {
            MapaRaiz mp = mapas.get(0);
            int level = 0;
            if (mp.tieneCapas)
                level = mp.bestIndexZoomLevel(nivel, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
            cargaMapa(mp, level, true, coordCentroMapa, null);
        } else {
            //opciones mapa
            seleccionaMapaOffline(mapas, nivel, cont);

        }

    }

    /**
     * quietoparao freezes moves while the list is open. A successful choice leaves it set until
     * reiniciaMapa clears it; cancelling clears it, re-applies the current digital zoom and
     * re-centres.
     */
    private void seleccionaMapaOffline(final ArrayList<MapaRaiz> mapas, final int nivel, int cont) {

        final String[] datos = new String[cont];
        for (int i = 0; i < cont; i++) {
            datos[i] = mapas.get(i).mapName;
        }
        // Cleared again in the click handler when cargaMapa refuses the load.
        quietoparao = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.intro_mapa));
        builder.setItems(datos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MapaRaiz mp = aplicacion.mapasOffManager.mapaAqui(datos[which]);
                if (mp != null) {
                    int level = 0;
                    if (mp.tieneCapas)
                        level = mp.bestIndexZoomLevel(nivel, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
                    if (!cargaMapa(mp, level, true, coordCentroMapa, null)) {
                        quietoparao = false;
                    }
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                quietoparao = false;
                hacerZoomUpDigital(0);
                mosaicViewMapa.centerOn(xReal, yReal);
            }
        });

        final AlertDialog dialogo = builder.create();
        dialogo.show();
    }
	// map default

	// Starts loading a map (or a new layer of the current one); returns false if nothing is loaded.
	private boolean cargaMapa(MapaRaiz mc, int nivel, boolean forceNivel, Location aqui, Bitmap[][] mapasCache) {
		// Nothing happens when the map and layer are unchanged, when mc is null, or while another
		// load is pending.
		boolean cargado;
		if (mc != null && !cargandoMapa && (mc != mapaActual || indiceCapaMapaActual != nivel)) {
			int level;
			// An out-of-range layer is clamped to the last one; for example nivel 7 on a
			// five-layer map gives 4.
			if (nivel < mc.capasMapa.length) {
				level = nivel;
			} else {
				level = mc.capasMapa.length - 1;
			}
			// keep a similar scale when switching to another map
			if (!forceNivel && mapaActual != null && mapaActual != mc && aqui != null) {
				// Unless forceNivel, moving to another map picks the layer closest to the old
				// absolute zoom level on layered maps, or to the old scale otherwise, so the view
				// keeps a similar scale.
				if (mapaActual.tieneCapas) {
					int capaInicio = mapaActual.capaInicio;
					level = mc.bestIndexZoomLevel(mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa + capaInicio,
							aqui.getLatitude(), aqui.getLongitude());
				} else {
					level = mc.bestIndexZoomLevelScala(mapaActual.capasMapa[indiceCapaMapaActual].getEscala());
				}
			}
			final int nivelFinal = level;
			// Drawing stays off and further loads are refused until reiniciaMapa's last runnable
			// has run on the handler.
			cargandoMapa = true;
			mosaicViewMapa.setDibujate(false);
			mosaicViewMapa.paraRecolocador(new Runnable() {
				@Override
				public void run() {
					if (!ActivityMap.this.destroyed) {
						ActivityMap.this.reiniciaMapa(mc, nivelFinal, aqui, mapasCache);
					}
				}
			}, handler);
			cargado = true;
		} else {
			cargado = false;
		}
		return cargado;
	}

	/**
	 * Makes mc at layer nivel the current view. For a new map it opens the tile source, saves and
	 * closes the previous map and carries over the download lock. Then it sets derivaPlano, resets
	 * digital zoom and pushes zoom and translator to every overlay. A second relocator pass
	 * recentres and refreshes scale and dashboard.
	 */
	private void reiniciaMapa(MapaRaiz mc, int nivel, Location aqui, Bitmap[][] mapasCache) {
		quietoparao = true;
		if (mapaActual != mc) {
			MyLogger.getLogger().log(System.currentTimeMillis() + "-->" + mc.calVersion + "--map loaded\n");
			Toast.makeText(getApplicationContext(), getString(R.string.cargando_map) + " " + mc.mapName,
					Toast.LENGTH_SHORT).show();
			// An offline map may have no downloader, because switching away from it dropped it.
			if (mc.getDownloader() == null) {
				mc.setDownloader(MapDownloaderFactory2.getInstance(mc, null, null));
			}
			// When the source cannot be opened, the state flags are cleared and the old map kept;
			// with no map at all the default online map is loaded.
			boolean open = mc.getDownloader().openSource(aplicacion.directorioMapas);
			if (!open) {
				Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
				mosaicViewMapa.reiniciaRecolocador(new Runnable() {
					@Override
					public void run() {
						ActivityMap.this.quietoparao = false;
						ActivityMap.this.cargandoMapa = false;
						if (ActivityMap.this.mapaActual != null) {
							ActivityMap.this.mosaicViewMapa.setDibujate(true);
							ActivityMap.this.mosaicViewMapa.invalidate();
						} else {
							ActivityMap.this.cargaDefaultMapaOnline(false, null);
						}
					}
				}, handler);
				return;
			}
			// release the previous map
			if (mapaActual != null) {
				// The previous map's position and layer are saved before its tiles and source are
				// released.
				PrefManager.saveLastMapa(mapaActual, coordCentroMapa, indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
				mosaicViewMapa.reciclaBitmaps();
				if (mapaActual.getDownloader() != null) {
					mapaActual.getDownloader().closeSource();
					mapaActual.getDownloader().setHandler(null);
					mapaActual.getDownloader().setCacheSize(0);
					// Offline maps drop their downloader; online ones keep it.
					if (!mapaActual.online) {
						mapaActual.setDownloader(null);
					}
				}
				mc.lockDownloads = mapaActual.lockDownloads;
			}
			// From here on mapaActual is the new map, so later steps read its layers.
			mapaActual = mc;
			setNombreMapaObs();
			if (mc.website != null) {
				tex_website.setText(Html.fromHtml(mc.website));
				tex_website.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				tex_website.setText("");
			}
		} else {
			MyLogger.getLogger().log(System.currentTimeMillis() + "-->" + nivel + "--map zoom\n");
		}
		// Layer index and zoom are applied both for a new map and for a layer change of the same
		// map.
		indiceCapaMapaActual = nivel;
		float[] results = { 0.0f, 0.0f };
		// Bearing from calibration point 3 to point 0 (results[1] of distanceBetween). Negated, it
		// becomes derivaPlano; for example a bearing of 2 degrees gives -2.
		Location.distanceBetween(mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lat,
				mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lon,
				mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lat,
				mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lon, results);
		derivaPlano = -(int) results[1];
		mosaicViewMapa.iniciaMosaico(mapaActual, nivel, mapasCache);
		// The digital zoom returns to the base index 8 plus preZoom on every map or layer change.
		zoomActual = 8;
		zoomActual += aplicacion.preZoom;
		trackActual.setNivelZoom(zooms[zoomActual]);
		trackActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
		rutaActual.setNivelZoom(zooms[zoomActual]);
		rutaActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
		lineToNextWpt.setNivelZoom(zooms[zoomActual]);
		lineToPositionView.setNivelZoom(zooms[zoomActual]);
		mosaicViewMapa.setImageZoom(zooms[zoomActual], false);
		precisionView.setNivelZoom(zooms[zoomActual]);
		setZoomObs();
		// The measuring line's anchor is re-projected into the new layer's pixels.
		if (aplicacion.muestraDistanciaUltimaPosicion && muestraDistanciaPuntoVerde) {
			int[] xy = new int[2];
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(coodUltimoPuntoTracking.getLatitude() + shiftLat,
					coodUltimoPuntoTracking.getLongitude() + shiftLon, xy);
			lineToPositionView.setPintate(true);
			lineToPositionView.setFirstPosition(xy[0], xy[1]);
			lineToPositionView.setLastPosition(xReal, yReal);
		}
		// reproject the map constructor points onto the new layer
		if (mapConstructorOn) {
			// The constructor's two points keep their latitude and longitude and get new pixel
			// positions on the new layer.
			int[] xy = new int[2];
			PuntoMapa p = pint.getCentro();
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(p.lat, p.lon, xy);
			p.x = xy[0];
			p.y = xy[1];
			PuntoMapa p2 = pint.getPunto();
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(p2.lat, p2.lon, xy);
			p2.x = xy[0];
			p2.y = xy[1];
			pint.reset();
			pint.addPoint(p);
			pint.addPoint(p2);
		}
		// Runs once the tile view has repositioned for the new map; it clears quietoparao and
		// cargandoMapa and turns drawing back on.
		mosaicViewMapa.reiniciaRecolocador(new Runnable() {
			@Override
			public void run() {
				ActivityMap.this.quietoparao = false;
				ActivityMap.this.mosaicViewMapa.setDibujate(true);
				// go to the requested point, else to the last saved position, else to the map center
				if (aqui != null && ActivityMap.this.mapaActual.capasMapa[nivel]
						.dentroMapa(aqui.getLatitude(), aqui.getLongitude())) {
					ActivityMap.this.irLatLon(aqui.getLatitude(), aqui.getLongitude());
				} else {
					Location aqui2 = new Location("");
					if (ActivityMap.this.mapaActual.restoreLastPosition(aqui2) != -1
							&& ActivityMap.this.mapaActual.capasMapa[nivel]
							.dentroMapa(aqui2.getLatitude(), aqui2.getLongitude())) {
						ActivityMap.this.irLatLon(aqui2.getLatitude(), aqui2.getLongitude());
					} else {
						double[] latlon = ActivityMap.this.mapaActual.capasMapa[nivel].centroMapa();
						ActivityMap.this.irLatLon(latlon[0], latlon[1]);
					}
				}
				ActivityMap.this.setEscalaText();
				// With digital zoom not at the plain index 8, the scale text is divided by the
				// zoom factor; at index 10 (2.0) a 250 m bar reads 125.
				if (ActivityMap.this.zoomActual != 8) {
					int x = (int) (ActivityMap.this.metrosEscala / ActivityMap.this.zooms[ActivityMap.this.zoomActual]);
					ActivityMap.this.textViewScale.setText(StringUtilities.df2.format(ActivityMap.this.aplicacion.coefUnitsDist
							* x) + ActivityMap.this.aplicacion.unitsDist);
				}
				ActivityMap.this.callBackPrecision();
				ActivityMap.this.actualizaDashboard(14);
				ActivityMap.this.cargandoMapa = false;
			}
		}, handler);
	}

	/**
	 * metrosPixel is metres per map pixel at the centre multiplied by density, and the scale bar
	 * spans 100 px. Example: 1.2 m per pixel at density 1.5 gives 1.8 and a bar of 180 m.
	 */
	private void setEscalaText() {
		metrosPixel = mapaActual.capasMapa[indiceCapaMapaActual]
				.getEscalaTrue(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude()) * aplicacion.dips;
		metrosEscala = 100.0 * metrosPixel;
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist * metrosEscala) + aplicacion.unitsDist);
	}

	/**
	 * Menu positions of the geocaching dialog: 0 hides caches, 1 stops geocaching, 2 toggles the
	 * waypoint proximity alarm. The dashboard is rebuilt afterwards in each case.
	 */
	private void gestionaGeocaching(int modo) {
		switch (modo) {
			case 0:
				ocultaGeocaches();
				break;
			case 1:
				desactivaGeocaching();
				break;
			case 2:
				// Turns the alarm on and leaves; the code after this block runs only when it was
				// already on, and turns it off.
				if (!alarmaWpt) {
					alarmaWpt = true;
					rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
					break;
				}
				rutaActual.resetAvisadorWpt();
				alarmaWpt = false;
				break;
			default:
				break;
		}
		placeDashboard();
	}

	/**
	 * Central switch for route modes by numeric code: 0 hides the route, 1 reverses it, 2 toggles
	 * following, 3 and 44 toggle waypoint navigation, 33 toggles geocaching, 4 the off-route
	 * alarm, 5 the waypoint alarm, 6 and 7 move to the next or previous target. Every path ends by
	 * rebuilding dashboard and status bar.
	 */
	private void gestionaRouting(int modo) {
		switch (modo) {
			case 0:
				ocultaRuta();
				break;
			case 1:
				rutaActual.reverseRuta();
				break;
			case 2:
				// toggle route following
				if (!routing) {
					// Following and waypoint navigation are exclusive: startTracking(0) ends the
					// other mode first. Mode numbers passed to startTracking here: 0 none, 1
					// follow route, 2 waypoints of the route, 3 geocache, 4 single waypoint.
					if (wptNavigation) {
						wptNavigation = false;
						rutaActual.startTracking(0, trackActual);
					}
					routing = true;
					rutaActual.startTracking(1, trackActual);
					break;
				}
				// Stopping also clears both alarms.
				routing = false;
				alarmaRuta = false;
				alarmaWpt = false;
				rutaActual.resetAvisadorAlejamiento();
				rutaActual.resetAvisadorWpt();
				rutaActual.startTracking(0, trackActual);
				break;
			case 3:
			case 33:
			case 44:
				// toggle waypoint (3, 44) or geocache (33) navigation
				if (!wptNavigation && !geocaching) {
					// Route waypoint navigation (3) needs at least one waypoint; single-target
					// navigation (44) and geocaching use the target set earlier with setCache.
					if (modo == 3 && rutaActual.getTrack().wayPoints.size() == 0) {
						Toast.makeText(this, getString(R.string.no_wpts_curr), Toast.LENGTH_LONG).show();
						break;
					}
					if (routing) {
						routing = false;
						rutaActual.startTracking(0, trackActual);
					}
					// 33 starts geocaching; 3 and 44 start waypoint navigation.
					if (modo != 3 && modo != 44) {
						geocaching = true;
						rutaActual.startTracking(3, trackActual);
					} else {
						wptNavigation = true;
						if (modo == 3) {
							rutaActual.startTracking(2, trackActual);
						} else {
							rutaActual.startTracking(4, trackActual);
						}
					}
					// The line to the target is drawn from the centre pixel to the target's pixel
					// position.
					rutaActual.resetAvisadorAlejamiento();
					lineToNextWpt.setPintate(true);
					lineToNextWpt.setFirstPosition(xReal, yReal);
					PuntoInteresMapa poi = rutaActual.getCache();
					lineToNextWpt.setLastPosition(poi.x, poi.y);
					mosaicViewMapa.invalidate();
					break;
				}
				// Any of the three codes turns off whichever navigation is on and clears the
				// target and its line.
				wptNavigation = false;
				geocaching = false;
				alarmaRuta = false;
				alarmaWpt = false;
				rutaActual.resetAvisadorAlejamiento();
				rutaActual.resetAvisadorWpt();
				rutaActual.startTracking(0, trackActual);
				rutaActual.resetPoiNav();
				lineToNextWpt.setPintate(false);
				mosaicViewMapa.invalidate();
				break;
			case 4:
				// toggle the off-route alarm
				if (!alarmaRuta && !wptNavigation) {
					// Turning the off-route alarm on also starts following if needed. It is not
					// available during waypoint navigation, and in that case this code changes
					// nothing.
					if (!routing) {
						gestionaRouting(2);
					}
					alarmaRuta = true;
					rutaActual.setAvisadorAlejamiento(aplicacion.distanciaAlarmaRuta,
							aplicacion.distanciaAlarmaRutaStop);
					break;
				}
				// Only reached when the alarm was on or waypoint navigation is active; only the
				// first case turns it off.
				if (!wptNavigation) {
					rutaActual.resetAvisadorAlejamiento();
					alarmaRuta = false;
				}
				break;
			case 5:
				// toggle the waypoint proximity alarm
				if (!alarmaWpt) {
					// Without any navigation, the waypoint alarm starts route following so there
					// is something to check against.
					if (!routing && !wptNavigation) {
						gestionaRouting(2);
					}
					alarmaWpt = true;
					rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
					break;
				}
				rutaActual.resetAvisadorWpt();
				alarmaWpt = false;
				break;
			case 6:
				{
					// Moves the target to the next waypoint and redraws the line to it.
					rutaActual.nextPoiNav();
					actualizaDashboard(1);
					PuntoInteresMapa poi = rutaActual.getCache();
					lineToNextWpt.setLastPosition(poi.x, poi.y);
					mosaicViewMapa.invalidate();
					break;
				}
			case 7:
				{
					// Moves the target to the previous waypoint.
					rutaActual.prevPoiNav();
					actualizaDashboard(1);
					PuntoInteresMapa poi = rutaActual.getCache();
					lineToNextWpt.setLastPosition(poi.x, poi.y);
					mosaicViewMapa.invalidate();
					break;
				}
			default:
				break;
		}
		placeDashboard();
		resetStatusBar();
	}

	/**
	 * Hides the route and ends any navigation together with its alarms and target line, then
	 * removes all loaded routes.
	 */
	private void ocultaRuta() {
		muestraRuta = false;
		rutaActual.resetAvisadorAlejamiento();
		rutaActual.resetAvisadorWpt();
		// startTracking(0) runs only when a navigation mode was active.
		if (routing || wptNavigation || geocaching) {
			alarmaRuta = false;
			alarmaWpt = false;
			routing = false;
			wptNavigation = false;
			geocaching = false;
			lineToNextWpt.setPintate(false);
			rutaActual.startTracking(0, trackActual);
		}
		rutaActual.removeAllRutas();
		placeDashboard();
		mosaicViewMapa.invalidate();
		rutaActual.setPintate(false);
		actualizaDashboard(8);
	}

	/**
	 * Stops geocaching and hides both the caches and the route.
	 */
	private void ocultaGeocaches() {
		desactivaGeocaching();
		muestraCache = false;
		muestraRuta = false;
		placeDashboard();
		mosaicViewMapa.invalidate();
		rutaActual.setPintate(false);
		actualizaDashboard(8);
	}

	// Loads a track in the background and shows it on the map.
	private void cargaTrack(long rut) {
		// The database read runs on a worker; the result is applied on the UI thread only if the
		// activity still exists, and the map centres on the track's last point. A failed load
		// shows a short toast (length 0).
		new Thread() {
			@Override
			public void run() {
				Track tr = Track.cargaTrack(rut, true, true, true);
				if (tr != null) {
					ActivityMap.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (!ActivityMap.this.destroyed) {
								ActivityMap.this.trackActual.setTrack(tr);
								PuntoTrack mpt = ActivityMap.this.trackActual.track.ultimoPunto();
								if (ActivityMap.this.mapaActual != null && mpt != null) {
									ActivityMap.this.irLatLon(mpt.lat, mpt.lon);
								}
								ActivityMap.this.mosaicViewMapa.invalidate();
								ActivityMap.this.actualizaDashboard(2);
								ActivityMap.this.resetStatusBar();
							}
						}
					});
				} else {
					ActivityMap.this.safeToast(R.string.msg_trck_ko, 0);
				}
			}
		}.start();
		Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lists route files in the routes directory; the chosen name is joined to the directory path.
	 */
	private void seleccionaRuta() {
		String[] datos = RutaTracker.dameRutasDirectorio(aplicacion.directorioRutas);
		new AlertDialog.Builder(this).setTitle(R.string.intro_ruta)
				.setItems(datos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(ActivityMap.this.getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
				ActivityMap.this.cargaRuta(null, ActivityMap.this.aplicacion.directorioRutas + datos[which], null, false);
			}
		}).create().show();
	}

	// Loads routes in the background, from track ids or from a file/stream.
	private void cargaRuta(long[] rut, String ruta, InputStream is, boolean backtrack) {
		// Loads on a worker thread: tracks by id when both ruta and is are null, otherwise one
		// route from the file or stream.
		new Thread() {
			@Override
			public void run() {
				ArrayList<Track> tr = new ArrayList<>();
				if (ruta == null && is == null) {
					if (rut != null) {
						// Each loaded track is passed 8000 divided by the number of tracks
						// (already loaded plus requested) to reducePor2TrackLog; for example 2
						// loaded and 2 requested give 2000 each.
						int cont = ActivityMap.this.rutaActual.getNumTracks();
						cont += rut.length;
						for (long l : rut) {
							Track trk = Track.cargaTrack(l, true, true, true);
							if (trk != null) {
								tr.add(trk);
								trk.reducePor2TrackLog(8000 / cont);
							}
							// Loading stops quietly if the activity starts finishing.
							if (ActivityMap.this.isFinishing()) {
								return;
							}
						}
					}
				} else {
					Track trk = RutaTracker.leeRuta(ruta, is, true);
					if (trk != null) {
						trk.filePath = ruta;
						tr.add(trk);
					}
				}
				// All tracks join the route on the UI thread and the view moves to its start.
				if (!ActivityMap.this.destroyed && tr != null) {
					ActivityMap.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (!ActivityMap.this.destroyed) {
								for (Track tk : tr) {
									ActivityMap.this.rutaActual.setTrack(tk);
								}
								ActivityMap.this.rutaCargada(true);
								// With a single route: backtrack reverses it, starts following and
								// starts logging; otherwise, when not logging, dialog 654645
								// offers navigation options.
								if (ActivityMap.this.rutaActual.getNumTracks() == 1) {
									if (backtrack) {
										ActivityMap.this.gestionaRouting(1);
										ActivityMap.this.gestionaRouting(2);
										if (!ActivityMap.this.logging) {
											ActivityMap.this.c_start_stopLogging(false);
										}
										return;
									}
									if (!ActivityMap.this.logging) {
										ActivityMap.this.showDialog(654645);
										return;
									}
								}
								return;
							}
						}
					});
				} else {
					ActivityMap.this.safeToast(R.string.msg_ruta_ko, 0);
				}
			}
		}.start();
		Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
	}


	// /////////////////
	//                 //
	// Logging methods //
	//                 //
	// /////////////////

	/**
	 * Start or continue a logging
	 * @param nuevo 0 si es nuevo log, otro valor si es continuar (reanudar)
	 * @return true if success, false if no
	 */
	private boolean activaLogging(int nuevo) {

		// When minDGPS and minTGPS are both zero a warning dialog appears, but logging still
		// continues.
		if (	(aplicacion.minDGPS==0) && (aplicacion.minTGPS==0)  ) {
			showDialog(ConstantesActividades.DIALOG_WARNING_GPS);
		}

		// GPS is started if needed, and whether it was already on is remembered so stopping
		// logging can restore the previous state.
		if (!tracking) {
			trackingAlInicioLogging = false;
			boolean res = activaTracking(false);
			if (!res)
				return false;
		}
		else
			trackingAlInicioLogging = true;

		// nuevo 0 starts a fresh track and saves it at once to create its database record; if that
		// fails, GPS is turned off again when this method turned it on. Dialog 1 passes 1 for its
		// continue button and 2 for its new-segment button.
		if (nuevo==0) {
			trackActual.resetTrack();
			if (pulsometroActivo) {
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			}
			if (!trackActual.track.updateTrackLogCompletoDB()) {
				// no se pudo crear nuevo
				Toast.makeText(getApplicationContext(),
						R.string.error_no_log_create, Toast.LENGTH_SHORT)
						.show();
				if (!trackingAlInicioLogging)
					desactivaTracking();
				return false;

			}
			else if (aplicacion.pideDatosTrack)
				showDialog(87078);
		}
		else if (pulsometroActivo) {
			// continuing a log
			HeartLogger.HeartBeatLog hb=trackActual.track.getCurrentHeartLog();
			// Continuing reuses the track's heart-beat log, or attaches a new one when the track
			// has none.
			if (hb==null) {
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			}
			else {
				heartLogger.setHeartBeatLog(hb);
			}
		}
		// Starts delivering positions to callMeNewLocation with the autosegment time and distance.
		trackActual.empiezaTracking(
			gpsExterno, //boolean external
			nuevo,  //firstPt 0:nuevo track
			callMeNewLocation,  //callback
			aplicacion.autoTime,  // autosegment time, milisec
			aplicacion.autoDist // autosegment distance
		);
		logging = true;
		// Live tracking starts with every log when enabled in preferences.
		if (aplicacion.liveTracking) {
			trackActual.startService(TrackLogger.SERVICE.LIVETRACKING);
			liveTracking = true;
		}
		//Actualizamos servicios
		startService();
		resetStatusBar();
		mosaicViewMapa.invalidate();
		// With autosegment on, the toast also shows its settings; for example an autoTime of
		// 1800000 ms shows 30 minutes.
		Toast.makeText(getApplicationContext(),
				getString(R.string.gps_logging)+ ((aplicacion.autoTime+aplicacion.autoDist==0)?"":"\n"+getString(R.string.autosegment)+
						":\n"+(getString(R.string.minutos_autosegemt)+": "+aplicacion.autoTime/(1000*60))+"\n"+
						(getString(R.string.dist)+"("+aplicacion.unitsDist+")"+": "+aplicacion.autoDist*aplicacion.coefUnitsDist)),
				Toast.LENGTH_LONG).show();
		placeDashboard();
		return true;
	}

	/**
	 * Desactiva el logging de track
	 * @param trackingTambien true si además de parar el logging queremos parar el tracking
	 */
	private void desactivaLogging(boolean trackingTambien) {
		// Multitracking is cleared before resetStatusBar so its icon goes off with the logging
		// icon.
		logging = false;
		multitracking=false;  //antes de resetStatusBar
		// Binds the service; mConnectionStop stops it only if logging is still off when the bind
		// completes.
		stopService();
		resetStatusBar();
		// Either GPS is stopped too, or only logging ends on the logger (terminaTracking(1)) and
		// the dashboard is rebuilt here, since desactivaTracking would otherwise do it.
		if (trackingTambien) {
			desactivaTracking();
		} else {
			trackActual.terminaTracking(1);
			placeDashboard();   //done in desactivatacking
		}

		// export gpx KML at the same time
		if (aplicacion.exportaGPX || aplicacion.exportaKML) {
			// Exports on a worker from a fresh database copy of the track. With both formats
			// enabled, the toast reports the result of the KML export, the last one attempted.
			new Thread(new Runnable() {
				public void run() {
					Track tk = Track.cargaTrack(trackActual.track.id, false, true, true);
					boolean ok = false;
					if (tk != null) {
						if (aplicacion.exportaGPX)
							ok = Utilities.guardarTrackGPX(aplicacion.directorioRutas, tk);
						if (aplicacion.exportaKML)
							ok = Utilities.guardarTrackKML(aplicacion.directorioRutas, tk, false);
					}
					if (ok) {
						safeToast(R.string.file_create, Toast.LENGTH_LONG);
					} else {
						safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
					}
				}
			}).start();
		}
	}


	/**
	 * The array order fixes the indices that resetStatusBar uses.
	 */
	private void iniciaStatusBar() {
		View[] temp = {
				(ImageView) findViewById(R.id.Iv_01),
				(ImageView) findViewById(R.id.Iv_02),
				(ImageView) findViewById(R.id.Iv_06),
				(ImageView) findViewById(R.id.Iv_04),
				(ImageView) findViewById(R.id.Iv_05),
				(ImageView) findViewById(R.id.Iv_08),
				(ImageView) findViewById(R.id.Iv_07),
				(ImageView) findViewById(R.id.Iv_03),
				(ImageView) findViewById(R.id.Vc_Bearing),
				(ImageView) findViewById(R.id.Iv_09),
				(ImageView) findViewById(R.id.Iv_10),
				(ImageView) findViewById(R.id.Iv_11),
				(ImageView) findViewById(R.id.Iv_12),
				(ImageView) findViewById(R.id.Iv_13),
				(ImageView) findViewById(R.id.Iv_14),
				(ImageView) findViewById(R.id.Iv_15)
		};
		statusBar=temp;
	}

	private void resetStatusBar() {
		if (statusBar==null) {
			iniciaStatusBar();
		}
		// Each icon mirrors one flag or condition; status icon 8 is the small compass.
		statusBar[0].setVisibility(tracking?View.VISIBLE:View.GONE);
		statusBar[1].setVisibility(logging?View.VISIBLE:View.GONE);

		statusBar[2].setVisibility((liveTracking||okliveTracking)?View.VISIBLE:View.GONE);
		statusBar[3].setVisibility(pulsometroActivo?View.VISIBLE:View.GONE);
		statusBar[4].setVisibility( wptNavigation ? View.VISIBLE : View.GONE);
		statusBar[5].setVisibility( routing ? View.VISIBLE : View.GONE);
		statusBar[6].setVisibility(geocaching ? View.VISIBLE : View.GONE);
		statusBar[7].setVisibility((alarmaRuta||alarmaWpt)?View.VISIBLE:View.GONE);
		statusBar[8].setVisibility((rotarMapaConBrujula||muestraBrujula)?View.VISIBLE:View.GONE);
		statusBar[9].setVisibility((modoGps==2)?View.VISIBLE:View.GONE);
		statusBar[10].setVisibility((modoGps==1)?View.VISIBLE:View.GONE);
		statusBar[11].setVisibility(trackActual.isTrackStarted()?View.VISIBLE:View.GONE);
		statusBar[12].setVisibility((muestraRuta||muestraCache)?View.VISIBLE:View.GONE);
		statusBar[13].setVisibility(hand_scroll?View.VISIBLE:View.GONE);
		statusBar[14].setVisibility(multitracking?View.VISIBLE:View.GONE);
		statusBar[15].setVisibility(varioOn?View.VISIBLE:View.GONE);
	}






	/**
	 * Starts the GPS feed with first-point mode 3 and no autosegment. Result 0 means success: the
	 * flags are set, the wake lock taken if configured and the UI refreshed. Any other result
	 * shows an error, leaves tracking false and returns false.
	 */
	private boolean activaTracking(boolean external) {

		gpsScrolling = true; // para resetear el bicho
		if (hand_scroll)
			precisionView.setPintaCentro(true);
		else
			precisionView.setPintaCentro(false);
		int res = trackActual.empiezaTracking(external,3,callMeNewLocation,0L,0.0F);
		if (res == 0) {
			//resultado correcto
			gpsExterno = external;
			tracking = true;
			// The wake lock is only taken when the keep-on preference is set.
			if (aplicacion.alwaysOnOnLogging) {
				if (!lockPantallaSiempreON.isHeld())
					lockPantallaSiempreON.acquire();
			}
			resetStatusBar();
			placeDashboard();
			return true;
		} else {
			safeToast(R.string.error_gps_no_enabled, Toast.LENGTH_LONG);
			tracking=false;
			return tracking;
		}
	}

	/**
	 * Stops the GPS feed, disconnects an external receiver, removes the callback, releases the
	 * wake lock, clears the last position and removes bearing-based rotations.
	 */
	private void desactivaTracking() {
		tracking = false;
		// detenemos el tracking
		trackActual.terminaTracking(0);

		if (gpsExterno) {
			GpsManager.getGpsManager().disconnect();
		}
		trackActual.borraCallMe(callMeNewLocation);
		desactivaLineaUltPunto();
		if (lockPantallaSiempreON.isHeld())  lockPantallaSiempreON.release();
		coordActualesGPS = null;
		// In direction-up mode only derivaPlano remains, which keeps north at its grid position.
		if (rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngle(derivaPlano);
		}
		centroView.setDireccion(0);
		precisionView.setPintaCentro(false);
		placeDashboard();


		resetStatusBar();
	} // end deactivaTracking




	/**
	 * Sensor listener callback; only the azimuth is used, pitch and roll are ignored.
	 */
	@Override
	public void notifica(float ang, float pit, float rol) {
		callBackCompass(ang,false);
	}


	/**
	 * Registers this activity with the shared compass, passing the screen rotation, then rebuilds
	 * the dashboard so heading fields appear.
	 */
	private void activaSensorBrujula() {
		mySensorManager=MySensorManager.getMySensorManager();
		mySensorManager.setAnguloRotacionPantalla(anguloRotacionPantalla);
		mySensorManager.addListener(this);
		placeDashboard();
	}

	/**
	 * Removes the listener and drops the reference, so mySensorManager is null whenever no compass
	 * mode is on.
	 */
	private void desactivaSensorBrujula() {
		if (mySensorManager!=null) mySensorManager.removeListener(this);
		mySensorManager=null;
		placeDashboard();
	}

	/**
	 * Returns map, cursor and compass overlay to unrotated.
	 */
	private void resetRotacionesCentroMapa() {
		mosaicViewMapa.setAngle(0);
		mosaicViewMapa.setRotation(false);
		centroView.setDireccion(0);
		brujulaView2.setDireccion(0);
		centroView.invalidate();
		brujulaView2.invalidate();
	}

	/**
	 * Shows the compass without rotating the map. The forced callback applies the last azimuth at
	 * once, without waiting for the sensor.
	 */
	private void modoSoloBrujula() {
		muestraBrujula = true;
		activaSensorBrujula();
		callBackCompass(azimut, true);
		resetStatusBar();
		if (aplicacion.viewCursor) {
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
	}

	/**
	 * North-up: the map turns by derivaPlano alone, and the arrow is reset.
	 */
	private void modoNorteUp() {
		rotarMapaNorteArriba = true;
		mosaicViewMapa.setRotation(true);
		mosaicViewMapa
		.setAngle(derivaPlano);
		centroView.setDireccion(0);
	}

	private void desactivaModoNorteArriba() {
		rotarMapaNorteArriba = false;
		resetRotacionesCentroMapa();
	}


	/**
	 * The sensor is kept when the compass-rotation mode still needs it.
	 */
	private void desactivaModoSoloBrujula() {
		muestraBrujula = false;
		if (!rotarMapaConBrujula) {
			azimut = 0;
			desactivaSensorBrujula();
			resetStatusBar();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
	}

	/**
	 * Map rotates with the compass; the forced callback turns it to the last azimuth right away.
	 */
	private void modoRotarMapaConBrujula() {
		rotarMapaConBrujula = true;
		activaSensorBrujula();
		mosaicViewMapa.setRotation(true);
		resetStatusBar();
		if (aplicacion.viewCursor) {
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
		callBackCompass(azimut, true);
	}

	/**
	 * The sensor is kept when the compass-only mode still needs it; the map rotation is reset in
	 * both cases.
	 */
	private void desactivaModoRotarMapaConBrujula() {
		rotarMapaConBrujula = false;
		if (!muestraBrujula) {
			azimut = 0;
			desactivaSensorBrujula();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
		resetStatusBar();
		resetRotacionesCentroMapa();
	}


	/**
	 * The arrow points to -(derivaPlano + bearing); for example derivaPlano -2 and bearing 90 give
	 * -88.
	 */
	private void modoRotarSoloFlecha(int modo) {
		rotarCursor = true;
		if (coordActualesGPS != null)
			centroView.setDireccion(-derivaPlano-coordActualesGPS.getBearing());
		centroView.setCompassMode(modo);
		mueveCursor(aplicacion.mueveCursor);
		centroView.invalidate();
	}

	private void desactivaModoRotarSoloFlecha() {
		rotarCursor = false;
		centroView.setDireccion(0);
	}

	/**
	 * The map turns by derivaPlano plus the logger's last bearing, and the arrow stays upright.
	 */
	private void modoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = true;
		mosaicViewMapa.setRotation(true);
		mosaicViewMapa.setAngle(derivaPlano+trackActual.rumbo);
		centroView.setDireccion(0);
	}

	private void desactivaModoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = false;
		resetRotacionesCentroMapa();
	}



	/**
	 * Switching off sets the accuracy to zero so nothing is left drawn.
	 */
	private void dibujaPrecision(boolean pinta) {
		if (pinta == true) {
			precisionView.setPintate(true);
			callBackPrecision();
		} else {
			precisionView.setPrecision(0, 0, 0);
			precisionView.setPintate(false);
		}
		mosaicViewMapa.invalidate(); //actualiza la pantalla
	}


	/**
	 * Stops whatever navigation runs (each gestionaRouting call on an active mode toggles it off),
	 * sets the target, seeds the route tracker with the centre, then starts single-waypoint
	 * navigation (44).
	 */
	private void activaWptNav(PuntoInteresMapa mp) {
		// stop any current navigation first
		if (routing) {
			gestionaRouting(2);
		} else if (wptNavigation) {
			gestionaRouting(3);
		} else if (geocaching) {
			gestionaRouting(33);
		}
		rutaActual.setCache(mp);
		rutaActual.posicionActual(coordCentroMapa, 0.0, 0L, 0.0);
		gestionaRouting(44);
	}

	/**
	 * Same sequence as activaWptNav but ends by starting geocaching (33).
	 */
	private void activaGeocaching(PuntoInteresMapa mp) {
		// stop any current navigation first
		if (routing) {
			gestionaRouting(2);
		} else if (wptNavigation) {
			gestionaRouting(3);
		} else if (geocaching) {
			gestionaRouting(33);
		}
		rutaActual.setCache(mp);
		rutaActual.posicionActual(coordCentroMapa, 0.0, 0L, 0.0);
		gestionaRouting(33);
	}

	/**
	 * Expects geocaching or waypoint navigation to be on, so the 33 toggle switches it off and
	 * hides the target line.
	 */
	private void desactivaGeocaching() {
		rutaActual.startTracking(0,trackActual);
		gestionaRouting(33);  // to erase line to next
	}




	/**
	 * Moves the centre to a coordinate; ignored while a map change holds quietoparao.
	 */
	private void irLatLon(double lat, double lon) {
		if (quietoparao)
			return;
		setXY(lat,lon);
		callBackMovimiento();
	}

	private void setXY(double lat, double lon) {
		coordCentroMapa.setLatitude(lat);
		coordCentroMapa.setLongitude(lon);
		int [] coord = new int[2];
		// The shift is added only for the pixel lookup; for example a shift of +0.001 latitude
		// makes the lookup use lat + 0.001 while coordCentroMapa keeps the raw value.
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(lat+shiftLat, lon+shiftLon,coord);
		xReal = coord[0];
		yReal = coord[1];
	}

	/**
	 * Inverse of the other setXY: sets the centre pixel and derives the unshifted coordinate from
	 * it.
	 */
	private void setXY(int x, int y) {
		xReal = x;
		yReal = y;
		double [] coord = new double[2];
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(x,y,coord);
		coordCentroMapa.setLatitude(coord[0]-shiftLat);
		coordCentroMapa.setLongitude(coord[1]-shiftLon);
	}

	/**
	 * Pixel-space move, also ignored before a map exists.
	 */
	private void irXY(int x, int y) {
		if (quietoparao || mapaActual == null)
			return;
		setXY(x,y);
		callBackMovimiento();
	}


	/**
	 * Per-position update. Rotations come first: in direction-up mode the map turns by derivaPlano
	 * plus the bearing; in compass mode the arrow shows the bearing relative to the azimuth; in
	 * arrow or north-up mode the arrow turns by -(derivaPlano + bearing).
	 */
	private void callBackGPS(Location location) {

		coordActualesGPS = location;
		if ( rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngle(derivaPlano+(int)coordActualesGPS.getBearing());
			if ( viewCursor&& (rotarMapaConBrujula || muestraBrujula)) {
				brujulaView2.setDireccion(-azimut + coordActualesGPS.getBearing());
			}
		} else {
			if ( rotarMapaConBrujula) {
				if (rotarCursor)
					centroView.setDireccion(azimut - coordActualesGPS.getBearing());
			} else if ( rotarCursor || rotarMapaNorteArriba)
				centroView.setDireccion(-derivaPlano-coordActualesGPS
						.getBearing());

		}

		if (!paused) {//salvaguarda de que esta activo, en algun moment lleg com listener de muchas cosas
			this.callBackPrecision();
			actualizaDashboard(1);
			// The map follows the position only while following is on and manual scroll off;
			// otherwise it is just redrawn with the new position.
			if (gpsScrolling && !hand_scroll) {
				irLatLon(location.getLatitude(),location.getLongitude());
			}
			else {
				mosaicViewMapa.invalidate();
			}
		}
	}




	/**
	 * Updates the accuracy circle when a map exists, the accuracy preference is on, GPS is on and
	 * a position is known.
	 */
	private void callBackPrecision() {
		if (mapaActual != null && aplicacion.precision
				&& coordActualesGPS != null && tracking) {
			mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(coordActualesGPS.getLatitude()+shiftLat, coordActualesGPS.getLongitude()+shiftLon, xyGps);
			// Radius in screen pixels = density × accuracy / metrosPixel; for example density 1.5,
			// 20 m accuracy and 3 m per pixel give 10 px.
			precisionView.setPrecision(aplicacion.dips*coordActualesGPS.getAccuracy()/(float)metrosPixel, xyGps[0], xyGps[1]);
		} // end if
	}

	private void callBackCompass(float amsg, boolean forzado) {
		if (this.destroyed) return;
		// Changes under 1.7 degrees are ignored unless forced; for example 90.0 to 91.5 is
		// skipped, 90.0 to 93.0 applied.
		if ( !forzado && Math.abs(amsg-azimut)<1.7) return;
		azimut = (int) amsg;
		setHeading();

		// Compass mode turns the map by derivaPlano plus the azimuth; the overlay then stays at 0
		// because the map itself turns.
		if (rotarMapaConBrujula) {
			mosaicViewMapa.setAngle(derivaPlano+azimut);
			if (rotarCursor) {
				centroView.setDireccion(amsg
						- ((coordActualesGPS != null) ? coordActualesGPS
								.getBearing() : 0));
			}
			if (viewCursor)
				brujulaView2.setDireccion(0);
		} else if (rotarMapaDireccionArriba) {
			// In direction-up mode the overlay shows the bearing minus the azimuth.
			if (viewCursor) {
				brujulaView2.setDireccion(+ ((coordActualesGPS != null) ? coordActualesGPS
						.getBearing() : 0)
					+ (-amsg ));//viene del track
			}
		} else {
			if (viewCursor) {
				brujulaView2.setDireccion(-derivaPlano- amsg);
			}
		}

		if (viewCursor)
			brujulaView2.invalidate();
		// The small compass turns whenever a compass mode is on; 64 refreshes the heading fields.
		if (muestraBrujula || rotarMapaConBrujula) {
			brujulaView.setDireccion(amsg);
			brujulaView.invalidate();
		}

		actualizaDashboard(64);

	}



	/**
	 * Runs after every change of centre: refreshes coordinate text, moves the guide lines, then
	 * may switch offline maps before centring the tile view.
	 */
	private void callBackMovimiento() {
		setCoordenadasObs();

		if (geocaching || wptNavigation) {
			PuntoInteresMapa p = rutaActual.getCache();
			lineToNextWpt.setLastPosition(p.x, p.y);
			lineToNextWpt.setFirstPosition(xReal, yReal);
		}

		// While not following, the measuring line ends at the centre.
		if (!gpsScrolling)
			lineToPositionView.setLastPosition(xReal, yReal);
		// With autoLoadMapAlways, any better offline map at the centre is loaded at its last
		// layer; with autoLoadMap, another map is only looked for once the centre leaves the
		// current one.
		if (!mapaActual.online  && aplicacion.autoLoadMapAlways) {
			MapaRaiz mmc = aplicacion.mapasOffManager.mapaAquiMejor(coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude());
			if (mmc!=null && mmc!=mapaActual) {
				this.cargaMapa(mmc,mmc.capasMapa.length-1,true,coordCentroMapa,null);
			} else 
				mosaicViewMapa.centerOn(xReal, yReal);

		} else if (!mapaActual.online && aplicacion.autoLoadMap && !mapaActual.capasMapa[indiceCapaMapaActual]
		                                                                                .dentroMapa(coordCentroMapa.getLatitude(),
		                                                                                		coordCentroMapa.getLongitude())) {
			cargaMapaDistintoActual();
		} else
			mosaicViewMapa.centerOn(xReal, yReal);
	}




	/**
	 * Centres on the route's first track point, or its first waypoint when it has no track points.
	 */
	private void vetePrimerPuntoRuta() {
		if (rutaActual.getTrack() != null && mapaActual!=null) {
			// if track is already loaded
			PuntoTrack mpt = rutaActual.getTrack().primerPunto();
			if (mpt != null) {
				irLatLon(mpt.lat,mpt.lon);
			}
			else {
				// no track points, search for first wpt
				PuntoInteresMapa poi =  rutaActual.getTrack().primerWpt();
				if ( poi!= null) {
					irLatLon(poi.lat,poi.lon);
				}
			}
		}
	}

	/**
	 * Centres on the route waypoint at this index, if it exists and a map is loaded.
	 */
	private void veteWpt(int wpt) {
		if (rutaActual.getTrack().wayPoints.size()>wpt && mapaActual!=null) {
			PuntoInteresMapa poi =   rutaActual.getTrack().wayPoints.get(wpt);
			irLatLon(poi.lat,poi.lon);
		}
	}

	/**
	 * Shows the loaded route and optionally centres on its start or on waypoint wptIr, which is
	 * reset to -1 afterwards; with no route an error toast appears.
	 */
	private void rutaCargada(boolean mueveInicio) {
		if (rutaActual.getTrack() != null) {
			muestraRuta = true;
			rutaActual.setPintate(true);
			if (mueveInicio) {
				if (wptIr==-1)
					vetePrimerPuntoRuta();
				else
					veteWpt(wptIr);
			}
			wptIr=-1;
			placeDashboard();
			mosaicViewMapa.invalidate(); // actualiza la pantalla
			resetStatusBar();
		} else {
			safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
		}
	}






	/**
	 * Makes the cursor visible and undoes arrow rotation; setCursor turns it on again afterwards.
	 */
	private void resetCentroView() {
		centroView.setVisibility(View.VISIBLE);
		if (rotarCursor)
			desactivaModoRotarSoloFlecha();
	}

	/**
	 * Tears down whichever rotation mode is on; the modes are exclusive, so one check is enough.
	 */
	private void resetMapMode() {
		if (rotarMapaConBrujula) {
			desactivaModoRotarMapaConBrujula();
		} else if (rotarMapaDireccionArriba) {
			desactivaModoRotarMapaDireccionArriba();
		} else if (rotarMapaNorteArriba) {
			desactivaModoNorteArriba();
		}
	}

	/**
	 * 0 none, 1 compass rotation, 2 direction up, 3 north up.
	 */
	private void setModoMapa(int which) {

		switch (which) {
		case 0:
			// normal
			break;
		case 1:
			// compass
			modoRotarMapaConBrujula();
			break;
		case 2:
			// dir up
			modoRotarMapaDireccionArriba();
			break;
		case 3:
			// north up
			modoNorteUp();
			break;
		}
	}

    /**
     * Every cursor mode turns the arrow; extra selects its compass style.
     */
    private void setCursor(int extra){
    	modoRotarSoloFlecha(extra);
    }
	
	/**
	 * Método que desactiva el scrolling automático y pone el temporizador para su vuelta
	 * @param forzar
	 */
	private void desactivaScrolling(boolean forzar){
		// Without forzar it only acts while GPS is on. Every call stamps ultimoMovimiento, which
		// pushes back runGPSScroll's return.
		if (!forzar && !tracking) return;
		ultimoMovimiento=System.currentTimeMillis();
		// The rest runs when forced or when following was on: following stops, the accuracy view
		// marks its centre, and the return timer is re-armed unless manual scroll is on.
		if (forzar || gpsScrolling){
			gpsScrolling=false;
			if (tracking){
                Toast.makeText(getApplicationContext(), R.string.gps_disabling_scrolling, Toast.LENGTH_SHORT).show();
				precisionView.setPintaCentro(true);			
			}
			handler.removeCallbacks(runGPSScroll);
			if (!hand_scroll){
				handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling);
			}
		}
	}
	
	/**
	 * Guarda las coordenadas del centro del mapa y activa la línea hasta ese punto
	 */
	private void activaLineaUltPunto(){
	// Almacena coordenadas temporalmente para dibujar el último tramo
        muestraDistanciaPuntoVerde=true;
		// The anchor is the current centre. The line is drawn only with the measuring-line
		// preference, and the scale bar is hidden so the distance text takes its place.
		coodUltimoPuntoTracking.set(coordCentroMapa);
		if (aplicacion.muestraDistanciaUltimaPosicion){
			lineToPositionView.setPintate(true);
			lineToPositionView.setFirstPosition(xReal, yReal);
			lineToPositionView.setLastPosition(xReal, yReal);
		}
		muestraDistanciaPuntoVerde=true;
		textViewDistancia.setText("");
		// lo mostramos y ocultamos la barra inferior para evitar ruidos
		textViewDistancia.setVisibility(View.VISIBLE);
		lnrLoScale.setVisibility(View.GONE);
	}
		/**
		 * Hides the measuring line and distance text and brings the scale bar back.
		 */
		private void desactivaLineaUltPunto(){
			lineToPositionView.setPintate(false);
			muestraDistanciaPuntoVerde=false;
			// Lo ocultamos y restauramos la barra inferior
			textViewDistancia.setVisibility(View.GONE);
			lnrLoScale.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Raises the digital zoom index by nivZo, capped at maxZoom; for example 12 + 5 gives 14
	 * (4.0). nivZo 0 just re-applies the current factor.
	 */
	private void hacerZoomUpDigital(int nivZo) {
		if (zoomActual<=maxZoom){
			int fin=zoomActual+nivZo;
			if (fin>maxZoom) fin=maxZoom;
			zoomActual = fin;
			setZoomDigital(zooms[zoomActual]);	
		}
	}
	
	/**
	 * Lowers the index by nivZo, floored at 0 (factor 0.01).
	 */
	private void hacerZoomDownDigital(int nivZo) {
		if (zoomActual>=0){
			int fin=zoomActual-nivZo;
			if (fin<0) fin=0;
			zoomActual=fin;
			setZoomDigital(zooms[zoomActual]);	
		}
	}
	
	/**
	 * Applies factor z to the tile view and every overlay without changing zoomActual, so pinching
	 * can preview factors between the listed steps. The scale text becomes metrosEscala divided by
	 * z; for example 200 m at 2.0 reads 100.
	 */
	private void setZoomDigital (float z){
		mosaicViewMapa.setImageZoom(z,true);
		rutaActual.setNivelZoom(z);
		trackActual.setNivelZoom(z);
		lineToNextWpt.setNivelZoom(z);
		lineToPositionView.setNivelZoom(z);
		precisionView.setNivelZoom(z);
		setZoomObs();
		actualizaDashboard(4);
		int x = (int)(metrosEscala/z);
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*x) + aplicacion.unitsDist);
		callBackPrecision();
	}
	
	/**
	 * Subida de zoom por capas
	 * @param nivZoUp
	 */
	private void hacerZoomUp(int nivZoUp){
		// Layer zoom-in by nivZoUp layers, clamped to the last layer; for example at layer 3 of 6,
		// +5 gives 5. Ignored at the last layer or during a map change.
		if (!quietoparao)
			if (indiceCapaMapaActual < mapaActual.capasMapa.length - 1){
				int fin=indiceCapaMapaActual+nivZoUp;
				if (fin>=mapaActual.capasMapa.length) fin=mapaActual.capasMapa.length-1;
				cargaMapa(mapaActual, fin,true,coordCentroMapa,null);
			}
	}
	/**
	 * Zoom-in policy. modo 2 is digital only. Otherwise the layer path is taken when digital zoom
	 * sits at its base and a higher layer exists; in modo 1 it is also taken above base. The other
	 * branch steps digital zoom in modo 0, resets to base in modo 1 when below it, and otherwise
	 * may switch to an offline map one level deeper.
	 */
	private void hacerZoomUp(int quien,int modo){
		if (mapaActual!=null && !quietoparao){
			if (modo==2) hacerZoomUpDigital(1);
			else {
				if ((zoomActual-aplicacion.preZoom!=8 && (zoomActual - aplicacion.preZoom<=8 || modo!=1))
						|| indiceCapaMapaActual >= mapaActual.capasMapa.length-1){
					// modo 0: primero digital luego capas
					if (zoomActual-aplicacion.preZoom!=8 && modo==0) hacerZoomUpDigital(1);
					// si capa=precarga reseteo
					else if (modo==1 && zoomActual - aplicacion.preZoom <8) {
						resetZoom();
					}
					else {
						// Online maps, or autoload off, fall back to digital zoom.
						if (mapaActual.online || !aplicacion.zoomAutoload){
							if (modo==0) hacerZoomUpDigital(1);
							else hacerZoomDownDigital(0);
						} else {
							// Looks for other offline maps here one level more detailed; with
							// none, digital zoom continues.
							ArrayList<MapaRaiz> mmc=aplicacion.mapasOffManager.mapaAquiCapasNoActualDown(coordCentroMapa.getLongitude(),
									coordCentroMapa.getLatitude(), mapaActual);
							if (mmc.size()>0) {
								cargaMapaDistintoActual(mmc,mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa+1);
							}
							else {
								if (modo==0) hacerZoomUpDigital(1);
								else hacerZoomUpDigital(0);
							}
							}
					}
				}
				// subida capa si cambio =8 y capa<total capas
				else {
					// Next layer of the same map.
					cargaMapa(mapaActual, indiceCapaMapaActual+1,true,coordCentroMapa,null);
				}
			}
		}
	}
	
	/**
	 * Bajada de zoom por capas
	 * @param nivZoDown
	 */
	private void hacerZoomDown(int nivZoDown){
		// Layer zoom-out by nivZoDown layers, floored at 0; ignored at layer 0 or during a map
		// change.
		if (!quietoparao)
			if (indiceCapaMapaActual > 0){
				int fin=indiceCapaMapaActual-nivZoDown;
				if (fin<0) fin=0;
				cargaMapa(mapaActual, fin,true,coordCentroMapa,null);
			}
	}

	/**
	 * Mirror of the zoom-in policy, using the lower layer, reset when above base in modo 1, and
	 * offline maps one level less detailed.
	 */
	private void hacerZoomDown(int quien,int modo){
		if (mapaActual!=null  && !quietoparao){
			if (modo==2) hacerZoomDownDigital(1);
			else{
			if ((zoomActual-aplicacion.preZoom!=8 && (zoomActual - aplicacion.preZoom>=8 || modo!=1))
					|| indiceCapaMapaActual <= 0){
				// modo 0: primero digital luego capas
				if (zoomActual-aplicacion.preZoom!=8 && modo==0) hacerZoomDownDigital(1);
				// si capa=precarga reseteo
				else if (modo==1 && zoomActual - aplicacion.preZoom >8) {
					resetZoom();
				}

				else {
					if (mapaActual.online || !aplicacion.zoomAutoload){
						if (modo==0) hacerZoomDownDigital(1);
						else hacerZoomDownDigital(0);
					} else {
						ArrayList<MapaRaiz> mmc=aplicacion.mapasOffManager.mapaAquiCapasNoActualUp(coordCentroMapa.getLongitude(),
								coordCentroMapa.getLatitude(), mapaActual);
						if (mmc.size()>0) {
							cargaMapaDistintoActual(mmc,mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa-1);
						}
						else {
							if (modo==0) hacerZoomDownDigital(1);
							else hacerZoomDownDigital(0);
						}
					}
				}
			}
			else {
				cargaMapa(mapaActual, indiceCapaMapaActual-1,true,coordCentroMapa,null);
			}
			}
		}
	}

	/**
	 * Back to the base index 8 plus preZoom.
	 */
	private void resetZoom() {
		zoomActual = aplicacion.preZoom + 8;
        setZoomDigital(zooms[zoomActual]);

	}

	/**
	 * Asigna el zoom indicado, independientemente de las capas del mapa
	 * @param zoom índice del zoom en zooms
	 */
	private void hacerZoom(int zoom){
		zoomActual = zoom;
		setZoomDigital(zooms[zoomActual]);	
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Rotates a screen-space displacement into map-pixel axes by the map's current rotation
	 * (derivaPlano plus bearing, derivaPlano alone, or derivaPlano plus azimuth); 0.017453293 is
	 * π/180. Example: at 90 degrees a (10, 0) drag becomes (0, 10).
	 */
	private float[] toMapDistance(float distanceX, float distanceY){
		// Si el mapa rota con GPS
		if (rotarMapaDireccionArriba){
			double cosA=Math.cos((derivaPlano+(coordActualesGPS!=null?coordActualesGPS.getBearing():0))
					*0.017453293);
			double senA=Math.sin((derivaPlano+(coordActualesGPS!=null?coordActualesGPS.getBearing():0))
					*0.017453293);
			double xx=distanceX*cosA-distanceY*senA;
			double yy=distanceX*senA+distanceY*cosA;
			cacheToMapDistance[0]=(float) xx;		
			cacheToMapDistance[1]=(float) yy;		
		}
		// mapa rota norte arriba
		else if (rotarMapaNorteArriba){
			double cosA=Math.cos(derivaPlano*0.017453293);
			double senA=Math.sin(derivaPlano*0.017453293);
			double xx=distanceX*cosA-distanceY*senA;
			double yy=distanceX*senA+distanceY*cosA;
			cacheToMapDistance[0]=(float) xx;
			cacheToMapDistance[1]=(float) yy;
		}
		// mapa rota con brujula
		else if (rotarMapaConBrujula && azimut!=0){
			double cosA=Math.cos((derivaPlano+azimut)*0.017453293);
			double senA=Math.sin((derivaPlano+azimut)*0.017453293);
			double xx=distanceX*cosA-distanceY*senA;
			double yy=distanceX*senA+distanceY*cosA;
			cacheToMapDistance[0]=(float) xx;
			cacheToMapDistance[1]=(float) yy;
		}
		// mapa planar normal
		else{
			cacheToMapDistance[0]=distanceX;		
			cacheToMapDistance[1]=distanceY;
		}
		return cacheToMapDistance;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		// The drag is first turned into map axes so scrolling matches the rotated image.
		float[] dists = toMapDistance(distanceX, distanceY);
		distanceX=dists[0];
		distanceY=dists[1];
		// The first drag while following anchors the measuring line and suspends following.
		if (tracking && gpsScrolling && !hand_scroll){
			activaLineaUltPunto();
			desactivaScrolling(false);
		}
		ultimoMovimiento = System.currentTimeMillis();
		// Distances are divided by the zoom factor; a 20 px drag at 2.0 moves 10 map pixels.
		irXY(xReal+(int) (distanceX/zooms[zoomActual]), yReal+(int) (distanceY/zooms[zoomActual]));
		actualizaDashboard(2);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	/**
	 * Replaces any pending hide for this view with one in 10 s; removeMessages matches the view,
	 * so each bar times out on its own.
	 */
	private void postHideLayout(View view){
		handler.removeMessages(11, view);
		if (view!=null){
			Message msg=handler.obtainMessage(11);
			msg.obj=view;
			handler.sendMessageDelayed(msg, 10000);
		}
	}

    /**
     * Shows each bar marked in tocado and arms its auto-hide when enabled; the bottom bit also
     * shows the dashboard, which follows the autohide preference.
     */
    private void visibiliza(){
        if (tocado!=-1){
            if ((tocado& 0x1)!=0){
                lnrLoUpWrapper.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoUpWrapper);
            }
            if ((tocado& 0x4)!=0){
                lnrLoLeft.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoLeft);
            }
            if ((tocado& 0x8)!=0){
                lnrLoRight.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoRight);
            }
            if ((tocado& 0x2)!=0 ){
                scvDashboard.setVisibility(View.VISIBLE);
                lnrLoDown.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoDown);
                if (aplicacion.autohide)
                    postHideLayout(scvDashboard);
            }
        }
        tocado=-1;

    }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps within 300 ms form a double tap, which cancels any pending bar reveal. A single tap
		// adds a point in map-constructor mode; near an edge it reveals that bar after 300 ms if
		// hidden; elsewhere it lists points near the tap.
		boolean handled=false;
		int y = (int) e.getRawY();
		int x = (int) e.getRawX();
        long tempT = System.currentTimeMillis();
        long difT = tempT - ultimaTecla;
        // Doble tap
        if (difT < 300) {
        	// Resetting ultimaTecla means a third quick tap counts as a new single tap.
        	ultimaTecla = 0;
         	tocado=-1;
        	tapTapPress(e);
        	handled=true;
        }
        else {
            ultimaTecla = tempT;
        // Tap sencillo
            int cor[] = xyPantallaToMapa(x, y);
            // Constructor points keep both their pixel position and their coordinate.
            if (mapConstructorOn) {
                double[] res =new double[2];
                mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(cor[0], cor[1], res);
                PuntoMapa p = new PuntoMapa(cor[0], cor[1],res[1],res[0], 0);
                pint.addPoint(p);
                mosaicViewMapa.invalidate();
                handled = true;
            } else {
                // Zona tap para dash
                handled = true;
                // The top band's height is the top dashboard height plus 80, scaled by density;
                // side bands exclude the top and bottom 80 dp.
                if (y<=(lnrLoDashUp.getHeight()+80)*aplicacion.dips){
                    if (!lnrLoUpWrapper.isShown()){
                        tocado=0x1;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }
                else if (y> altoPantalla-80*aplicacion.dips){
                    if (!scvDashboard.isShown() || !lnrLoDown.isShown()){
                        tocado=0x2;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }
                else if (x<80*aplicacion.dips && y>80*aplicacion.dips && y<altoPantallaR-80*aplicacion.dips ){
                    if (!lnrLoLeft.isShown()){
                        tocado=0x4;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }
                else if (x>anchoPantallaR-80*aplicacion.dips && y>80*aplicacion.dips && y<altoPantallaR-80*aplicacion.dips){
                    if (!lnrLoRight.isShown()){
                        tocado=0x8;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }

                ArrayList<PuntoInteresMapa> res = new ArrayList<PuntoInteresMapa>();
                // Si hay waypoints comprueba cercanía

                trackActual.tap(res, cor[0], cor[1], zooms[zoomActual]);
                // Points on the recorded track are checked first, and the route only when none are
                // found there. A fake (unsaved) point opens the list in mode 2 with save actions.
                boolean trackpoi = true;
                boolean isfake=false;
                if (res.size() == 0) {
                    rutaActual.tap(res, cor[0], cor[1], zooms[zoomActual]);
                    trackpoi = false;
                } else {
                    isfake=res.get(0) instanceof PuntoInteresMapa.FakePuntoInteresMapa;
                }

                // Muestra los puntos encontrados
                if (res.size() >= 0) {
                    // Mode 0 lists track points, 1 route points, 2 unsaved points; an empty result
                    // list shows nothing.
                    if (isfake)
                        muestraWpts(res, 2);
                    else if (trackpoi)
                        muestraWpts(res, 0);
                    else
                        muestraWpts(res, 1);
                }
            }
        }
		return handled;
	}

	/**
	 * Hides all bars when the top one shows, cancelling their pending hides; otherwise shows all
	 * four (0xf).
	 */
	private void centroPulsado(){
    	if (lnrLoUpWrapper.isShown()) {
            handler.removeMessages(11);
            lnrLoUpWrapper.setVisibility(View.GONE);
			lnrLoDown.setVisibility(View.GONE);
			lnrLoLeft.setVisibility(View.GONE);
			lnrLoRight.setVisibility(View.GONE);
		}
		else {
			// Muestra todas las barras
			tocado=0xf;
			visibiliza();
		}    	
	}
    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // Events within 300 ms of a pinch release are dropped and reported as handled.
        boolean drop=System.currentTimeMillis()- waitingNoMoveTime<300;
        boolean ret=true;

        if (!drop){
        // Tracks the pinch state machine described with the touch constants; ACTION_MASK separates
        // the action from the pointer index.
        switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
           mode = 1;
           break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
           // Releasing after a pinch-zoom commits it to whole zoom steps and starts the 300 ms
           // drop window.
           if (mode == 3) {
        	   calculaZoom(oldDist, newDist);
        	   waitingNoMoveTime=System.currentTimeMillis();
           }
           mode = 0;
           break;
        case MotionEvent.ACTION_POINTER_DOWN:
        	// A second finger closer than 2 px does not start a pinch.
        	oldDist = spacing(rawEvent);
        	if (oldDist > 2f) {
        		mode = 2;
        	}
           break;
        case MotionEvent.ACTION_MOVE:
           if (mode == 2) { // pinch zoom o perspectiva
        	   float oldYY=oldY;
        	   // spacing() overwrites oldY, so the previous value is kept in oldYY for the
        	   // vertical comparison.
        	   newDist = spacing(rawEvent);
        	   // si se ha movido poco no hacemos nada
        	   if ((Math.abs(newDist - oldDist) + Math.abs(oldYY - oldY) < 15f)){
        		   // A move of less than 15 px in spacing change plus vertical travel is ignored,
        		   // and oldY is put back so small moves add up.
        		   oldY=oldYY;
        		   break;
                 }
        	   if (aplicacion._3DActivo){
	        	   // With 3D on, a mostly vertical two-finger move (spacing change under 0.4 of
	        	   // vertical travel) tilts instead of zooming; for example +4 px spacing with 20
	        	   // px vertical gives 0.2, so tilt.
	        	   if (oldYY-oldY!=0 && Math.abs((newDist-oldDist)/(oldYY-oldY))<0.4f)
	        		   mode=4;
	        	   else mode=3;
        	   }
        	   else mode=3;
           }
           if (mode==3) {
        	   newDist = spacing(rawEvent);
        	   if (newDist > 2f){
        		   // pequeño escalado
        		   float scale = newDist/oldDist;
        		   // Live preview: the factor is scaled by the spread ratio, for example 1.0 × 1.3
        		   // gives 1.3. calculaZoom picks the final step on release.
        		   setZoomDigital(zooms[zoomActual]+(scale-1)*zooms[zoomActual]);
        	   }
           }
           else if (mode==4){
        	   float oldYY=oldY;
        	   newDist = spacing(rawEvent);
        	   // Fingers moving up lower the tilt by 2, moving down raise it by 2.
        	   if (oldYY-oldY>0) mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva()-2);
        	   else mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva()+2);
           }
           break;
        }
        // The gesture detector only sees events outside pinch and tilt, so a pinch never scrolls
        // or long-presses.
        if (mode!=2 && mode!=3 && mode!=4) 
        	ret= gestureScanner.onTouchEvent(rawEvent);
        }
		return ret;
    }

    
    /**
     * Turns a pinch into zoom steps: floor(log2(ratio)) + 1. Example: spread from 100 to 250 px
     * gives log2 2.5 ≈ 1.32, so 2 steps.
     */
    private void calculaZoom(float antes, float despues) {
		if (despues>antes){
			int nivZoUp=(int)(Math.log(despues/antes) / Math.log(2))+1;
			// Unless zoom_pinch is 2, steps that would carry the index past 8 go to layers when a
			// higher layer exists; at index 8 two steps become two layers.
			if (aplicacion.zoom_pinch!=2 && zoomActual+nivZoUp>8 && indiceCapaMapaActual<mapaActual.capasMapa.length-1){
				hacerZoomUp(nivZoUp-(8-zoomActual));
			}
			else if (zoomActual==8 && indiceCapaMapaActual==mapaActual.capasMapa.length-1) hacerZoomUp(0,aplicacion.zoom_pinch);
			else 
				{
				if (zoomActual<maxZoom) hacerZoomUpDigital(nivZoUp);
				else hacerZoomUpDigital(0);
				}
		}
		else if (despues<antes){
			int nivZoDown=(int)(Math.log(antes/despues) / Math.log(2))+1;
			// Zooming out mirrors this: steps below index 8 become layers down while a lower layer
			// exists.
			if (aplicacion.zoom_pinch!=2 && zoomActual-nivZoDown<8 && indiceCapaMapaActual>0){
				hacerZoomDown(nivZoDown-(zoomActual-8));
			}
			else if (zoomActual==8 && indiceCapaMapaActual==0) hacerZoomDown(0,aplicacion.zoom_pinch);
			else {
				if (zoomActual>0) hacerZoomDownDigital(nivZoDown);
				else hacerZoomDownDigital(0);
				}
		}
	}
    
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       // Side effect: records the first finger's y for the tilt logic.
       oldY=event.getY(0);
       return FloatMath.sqrt(x * x + y * y);
    }

   	// desplazamiento con trackball	
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
		// Trackball deltas are scaled by 100 and treated as a scroll; pressing the ball toggles
		// the bars.
		if (aplicacion.trackBallActivado && event.getAction() == MotionEvent.ACTION_MOVE){
			float x = event.getRawX()*100.0f;
			float y = event.getRawY()*100.0f;
			onScroll(null, null, x, y);    	
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			centroPulsado();
		}
    	return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

    	// Volume key releases are always consumed here, so they never reach the default handling.
    	if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_VOLUME_UP) return true;
    	else return super.onKeyUp(keyCode, event);
    }
    // ************ Manejadores

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is refused while logging. Otherwise a second press within 4 s saves the map
        // position, frees caches, stops GPS, hides the route and returns to the menu with code 0.
        if (keyCode == KeyEvent.KEYCODE_BACK && logging) {
            Toast.makeText(getApplicationContext(),
                    R.string.disable_logging, Toast.LENGTH_LONG).show();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !logging) {
            if (System.currentTimeMillis() - lastTimeBack < 4000) {
                mosaicViewMapa.reciclaBitmaps();
                PrefManager.saveLastMapa(mapaActual, coordCentroMapa, indiceCapaMapaActual);
                if (mapaActual != null) {
                    mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
                    mapaActual.getDownloader().setCacheSize(0);
                }
                if (tracking)
                    desactivaTracking();
                ocultaRuta();
                backMainScreen(0);
            } else {
                lastTimeBack = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), getString(R.string.pulse_again), Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            centroPulsado();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // D-pad keys scroll by 10 px steps through onScroll, so they also suspend following.
            onScroll(null, null, 0, 10);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            onScroll(null, null, -10, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            onScroll(null, null, 10, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            onScroll(null, null, 0, -10);
            return true;
        } else if (aplicacion.zoom_vol_en && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            hacerZoomDown(0, aplicacion.zoom_vol);
            return true;
        } else if (aplicacion.zoom_vol_en && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            hacerZoomUp(0, aplicacion.zoom_vol);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean cambioWpts = false;
        // cambioWpts marks results from the waypoint and track managers, after which the logged
        // track's waypoints are written back.
        switch (requestCode) {
            // *******************Vuelta de preferencias
            case 0:
                // Request 0 returns from preferences or profiles; afterwards everything that
                // depends on preferences is rebuilt, including buttons and cursor.
                boolean autorotacionTemp = aplicacion.autorotation;
                boolean autorotacionTemp2 = autorrotacionActivada;
                aplicacion.restorePreferences();
                if (autorotacionTemp == aplicacion.autorotation && autorotacionTemp != autorotacionTemp2)
                    cambiaAutorrotacion(autorrotacionActivada);
                restauraPreferencias();
                restauraPreferenciasUI();
                placeDashboard();
                placeButtons();
                resetCentroView();
                setCursor(aplicacion.modoCursor);
                break;
            // The antPlus monitor screen returns 1 on success; otherwise the monitor-lost message
            // runs. Both cases fall through into 98.
            case 1234321:
                if (resultCode == 1) {
                    activaHeartRate();
                } else {
                    handler.sendEmptyMessage(53332);
                }
                // continúa con la comprobación de logging
            case 98:
                // Resyncs the local flags with the logger, which may have started or stopped
                // logging while another screen was open.
                if (!logging && trackActual.isLogging()) {
                    if (!tracking) {
                        tracking = true;
                    }
                    trackActual.anyadeCallMe(callMeNewLocation);
                    logging = true;
                    startService();
                    resetStatusBar();
                    placeDashboard();  //aparecerán controles de logging
                } else if (logging && !trackActual.isLogging()) {
                    logging = false;
                    pulsometroActivo = false;
                    liveTracking = false;
                    resetStatusBar();
                    placeDashboard();  //desaparecen controles de logging
                }
                break;
            // *******************Cargar ventana de tracks
            case 363:
            // Result codes: 363 loads a track (refused while logging), 364 one route, 33633
            // several, 636 and 696 add waypoints (696 also lists them), 686 and 575 turn waypoints
            // into a route (575 also starts navigation and logging).
            case 666:
                cambioWpts = true;
                if (data != null) {
                    if (resultCode == 363) {
                        if (logging) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.disable_logging_first,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final long t = data.getLongExtra("track", -1);
                            if (t > -1)
                                cargaTrack(t);
                        }
                    } else if (resultCode == 364) {
                        final long t = data.getLongExtra("route", -1);
                        if (t > -1)
                            cargaRuta(new long[]{t}, null, null, false);
                    } else if (resultCode == 33633) {
                        final long[] t = data.getLongArrayExtra("tracks");
                        if (t != null && t.length > 0)
                            cargaRuta(t, null, null, false);
                    } else if (resultCode == 636 || resultCode == 696) {
                        final long[] t = data.getLongArrayExtra("wpts");
                        loadPois(t, resultCode);
                    } else if (resultCode == 686 || resultCode == 575) {
                        final long[] t = data.getLongArrayExtra("ruta");
                        startRutaFromPois(t, resultCode);
                    }
                }
                break;
            // *******************Cambio de mapa
            case 9889:
                // A newly created map requires a rescan of the maps directory.
                if (data != null) {
                    if (data.getBooleanExtra("newMap", false)) {
                        restauraBaseDatosMapas();
                    }
                }
                break;
            // *******************Cargar WPT
            case 4554:
                // A waypoint id adds that waypoint to the track and centres on it. Otherwise a
                // latitude/longitude pair starts direct navigation when directto is set, or just
                // centres on it.
                if (data != null) {
                    long wpt_id = data.getLongExtra("wpt_id", -1);
                    if (wpt_id > -1) {
                        PuntoInteresMapa mp = PuntoInteresMapa.poiFromDB(wpt_id);
                        if (mp != null && mp.id > -1) {
                            trackActual.anyadeWpt(mp, false);
                            mp.updateFromDB();
                            if (mapaActual != null)
                                irLatLon(mp.lat, mp.lon);
                        }
                    } else {
                        double lat = data.getDoubleExtra("lat", Double.NaN);
                        double lon = data.getDoubleExtra("lon", Double.NaN);
                        if (!Double.isNaN(lat + lon)) {
                            if (data.getBooleanExtra("directto", false)) {
                                cargaGeo(true, "geo:" + lat + "," + lon, false);
                            } else {
                                if (mapaActual != null)
                                    irLatLon(lat, lon);
                                // A zero scroll suspends following so the chosen point stays
                                // centred.
                                if (tracking)
                                    onScroll(null, null, 0, 0);
                            }
                        }
                    }
                }
                break;
            case 4555:
                if (data != null) {
                    long wpt_id2 = data.getLongExtra("wpt_id", -1);
                    if (wpt_id2 > -1) {
                        PuntoInteresMapa mp2 = PuntoInteresMapa.poiFromDB(wpt_id2);
                        if (mp2 != null && mp2.id > -1) {
                            trackActual.anyadeWpt(mp2, true);
                        }
                    }
                }
                break;
            // *******************Cuando se usa popup gestion galeria
            case REQUEST_PHOTO:
                // With an output URI its path is used directly; otherwise the gallery URI is
                // resolved to a file through the media store DATA column.
                File f = null;
                if (photoUri != null) {
                    f = new File(photoUri.getPath());
                } else if (data != null || photoUri != null) {
                    Uri u;

                    if (photoUri != null) {
                        u = photoUri;
                    } else {
                        u = data.getData();
                    }
                    if (u != null) {
                        final Cursor c = getContentResolver().query(u, new String[]{Images.ImageColumns.DATA},
                                null, null, null);
                        if (c != null && c.getCount() > 0) {
                            c.moveToFirst();
                            final String cadena = c.getString(0);
                            f = new File(cadena);
                        }
                        if (c != null)
                            c.close();
                    }
                }
                // A non-empty file is attached as an image extension to the newest track waypoint,
                // the one c_wptPhoto created, and stored.
                if (f != null && f.exists() && f.length() > 0) {
                    final int cont = trackActual.track.wayPoints.size();
                    if (cont > 0) {
                        final PuntoInteresMapa poi = trackActual.track.wayPoints.get(cont - 1);
                        final WaypointExtension wptExt = new WaypointExtension(WaypointExtension.TIPO.IMAGEN, f.getAbsolutePath(), 0);
                        poi.extensiones.add(wptExt);
                        poi.updateFromDB();
                    }
                }
                photoUri = null;
                break;
            // Result of the file-picker intent from c_rutaLoad.
            case 45678:
                if (resultCode == RESULT_OK && data != null) {
                    String filename = data.getData().getPath();
                    if (filename != null)
                        cargaRuta(null, filename, null, false);
                }
                break;
            // After the user was asked to enable Bluetooth: connects the external receiver if
            // Bluetooth is now on and an address is set.
            case 7766677:
                int res = BluetoothService.isBTEnabled();
                if (res == 0)
                    //No ha sido cancelado
                    if (aplicacion.externalGpsMac.length() == 17)
                        //Si hay un GPS seleccionado
                        GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
                break;
            // Result 99 from the map selector carries either an online map name or an offline map
            // id.
            case 8778778:
                if (resultCode == 99) {
                    String i = data.getStringExtra("mapaName");
                    if (i != null)
                        cargaMapaOnline(i, 0, false);
                    else {
                        final long l = data.getLongExtra("mapaId", -1);
                        if (l > -1)
                            cargaMapaOffline(l);
                    }
                }
                break;
            case 77611677:
                int rbh = BluetoothService.isBTEnabled();
                if (rbh == 0)
                    activaHeartRate();
                break;
            default:
        }

        // Any manager result may have changed waypoints, so a track that has a database record
        // rewrites them.
        if (cambioWpts && trackActual.track.id != -1)
            trackActual.track.actualizaWptsBD(handler);
        mosaicViewMapa.invalidate();
    }

    /**
     * Appends waypoints from the database to the route, creating an empty route if none is loaded,
     * and centres on the first new one through wptIr. Returns that waypoint's position, or null
     * when none was added.
     */
    private Location loadPois(long[] t, int resultCode) {
        Location res = null;
        if (t != null && t.length > 0) {
            Toast.makeText(getApplicationContext(),
                    R.string.proceso_largo, Toast.LENGTH_SHORT).show();
            if (!rutaActual.isRutaLoaded()) {
                rutaActual.setTrack(new Track());
            }

            wptIr = rutaActual.getTrack().wayPoints.size();
            PuntoInteresMapa.addPuntosFromDB(rutaActual.getTrack().wayPoints, t);
            rutaActual.actualizaPosicionamientoWpts();
            if (wptIr < rutaActual.getTrack().wayPoints.size()) {
                PuntoInteresMapa pt = rutaActual.getTrack().wayPoints.get(wptIr);
                res = new Location(coordCentroMapa);
                res.setLatitude(pt.lat);
                res.setLongitude(pt.lon);
            }
            rutaCargada(true);
            wptIr = -1;
            // 696 also opens the route waypoint list.
            if (resultCode == 696)
                muestraWpts(1);
            if (wptNavigation)
                rutaActual.resetDistanciaFinalWptNav();
        }
        return res;
    }

    /**
     * Builds a route whose single segment joins the chosen waypoints in order, as track points
     * with time 0, analyses it and installs it. Returns the first waypoint's position.
     */
    private Location startRutaFromPois(long[] t, int resultCode) {
        Location res = null;
        if (t != null && t.length > 0) {
            Toast.makeText(getApplicationContext(),
                    R.string.proceso_largo, Toast.LENGTH_SHORT).show();
            Track temp = new Track();
            PuntoInteresMapa.addPuntosFromDB(temp.wayPoints, t);
            ArrayList<PuntoTrack> ptm = new ArrayList<>();
            temp.anyadeSegmento();
            temp.trkActual.trackPoints = ptm;
            for (PuntoInteresMapa wpw : temp.wayPoints) {
                ptm.add(new PuntoTrack(wpw.lon, wpw.lat, (float) wpw.alt, 0L));
            }
            temp.restetAnalisis(true);
            rutaActual.setTrack(temp);
            rutaCargada(true);

            if (temp.wayPoints.size() > 0) {
                res = new Location(coordCentroMapa);
                PuntoInteresMapa pt = temp.wayPoints.get(0);
                res.setLatitude(pt.lat);
                res.setLongitude(pt.lon);
            }
            // 575 stops the current navigation, starts waypoint navigation and starts logging if
            // off; other codes open the route options dialog.
            if (resultCode == 575) {
                if (routing)
                    gestionaRouting(2);
                else if (wptNavigation || geocaching)
                    gestionaRouting(3);
                gestionaRouting(3);
                if (!logging)
                    c_start_stopLogging(false);
            } else
                showDialog(654645);
        }

        return res;
    }

    /**
     * The service is started so it outlives the short binding made through mConnectionStart.
     */
    private void startService() {
        Intent i = new Intent(ActivityMap.this, GpsService.class);
        startService(i);
        bindService(new Intent(ActivityMap.this, GpsService.class),
                mConnectionStart, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binds only; mConnectionStop decides whether to stop based on logging at connection time.
     */
    private void stopService() {
        bindService(new Intent(ActivityMap.this, GpsService.class), mConnectionStop,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts and binds the service; mConnectionRestore re-attaches the map to the running logger.
     */
    private void restoreFromService() {
        Intent i = new Intent(ActivityMap.this, GpsService.class);
        startService(i);
        bindService(new Intent(ActivityMap.this, GpsService.class), mConnectionRestore, Context.BIND_AUTO_CREATE
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // ************************** Gestion del ciclo de vida (paused, resume...)
    @Override
    protected void onPause() {
        // State is saved first, and only while logging with a map.
        super.onPause();
        saveState();
        if (qa != null) {
            qa.dismiss();
            qa = null;
        }
        // Tile loading pauses and bitmaps are freed; onResume resumes the source.
        if (mapaActual != null) {
            mapaActual.getDownloader().pause();
            mapaActual.getDownloader().setHandler(null);
            mosaicViewMapa.reciclaBitmaps();
            mosaicViewMapa.setDibujate(false);
        }
        paused = true;
        // While logging, notification id 1 leads back to this activity and is cleared in onResume.
        if (logging) {
            final Notification notification = new Notification(
                    R.drawable.logginggrey, getText(R.string.msg_logging),
                    System.currentTimeMillis());
            // The LED blinks 200 ms on and 4000 ms off.
            if (aplicacion.ledNotify) {
                notification.ledARGB = 0xff995171;
                notification.ledOnMS = 200;
                notification.ledOffMS = 4000;
                notification.flags = Notification.FLAG_SHOW_LIGHTS;
            }
            final Intent notificationIntent = new Intent(this, ActivityMap.class);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            notification.setLatestEventInfo(getApplicationContext(), "OruxMaps",
                    getText(R.string.msg_logging), contentIntent);
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, notification);
        } else {
            // With GPS on but no logging or navigation, GPS is stopped to save power, but tracking
            // is set back to true so onResume restarts it.
            if (tracking) {
                if (!routing && !wptNavigation && !geocaching) {
                    trackActual.pause();
                    desactivaTracking();
                    tracking = true;
                }
            }
        }
        // The heart monitor and the vario are shut down when not logging, and their flags set back
        // so onResume restores them.
        if (!logging) {
            if (pulsometroActivo) {
                desactivaHeartRate();
                pulsometroActivo = true;
                heartLogger.setUIHandler(null);
            }
            if (varioOn) {
                c_startVario();
                varioOn = true;
            }
        }
        if (muestraBrujula || rotarMapaConBrujula)
            desactivaSensorBrujula();
        if (lockPantallaSiempreON.isHeld()) {
            lockPantallaSiempreON.release();
        }
        // Stops the periodic refresh and detaches from the logger so no UI messages arrive while
        // paused.
        handler.removeMessages(18);
        trackActual.setUIHandler(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the state file here means only a pause not followed by a resume leaves state
        // for onCreate.
        deleteState();
        // If the tile source cannot reopen, the default online map is loaded at the current
        // centre.
        if (mapaActual != null) {
            boolean open = mapaActual.getDownloader().resume();
            if (!open) {
                Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG)
                        .show();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cargaDefaultMapaOnline(false, coordCentroMapa);
                    }
                });
            } else {
                mosaicViewMapa.retomaDownloaderHandler();
                if (!cargandoMapa) {
                    mosaicViewMapa.setDibujate(true);
                }
            }
        }

        paused = false;
        trackActual.setUIHandler(handler);
        if (pulsometroActivo)
            heartLogger.setUIHandler(handler);
        // Restores the direction-up angle from the logger's last bearing.
        if (rotarMapaDireccionArriba)
            mosaicViewMapa.setAngle(derivaPlano + trackActual.rumbo);
        // While logging, the notification is cleared, the last known position replayed and the
        // service bound again.
        if (logging) {
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(1);
            if (coordActualesGPS != null) {
                callBackGPS(coordActualesGPS);
            }
            startService();
        } else {
            if (tracking) {
                // GPS is restarted only when the GPS manager is not already requesting updates; an
                // external receiver needs Bluetooth on, otherwise GPS is stopped.
                if (!GpsManager.getGpsManager().requestingUpdates) {
                    if (gpsExterno) {
                        if (BluetoothService.isBTEnabled() == 0) {
                            GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
                        } else {
                            desactivaTracking();
                        }
                    } else {
                        activaTracking(gpsExterno);
                    }
                    trackActual.resume();
                }
            }

            if (!logging) {
                if (pulsometroActivo)
                    activaHeartRate();
                if (varioOn) {
                    varioOn = false;
                    c_startVario();
                }
            }

            // Re-applies centre and digital zoom, since the tile view dropped its bitmaps in
            // onPause.
            irXY(xReal, yReal);
            if (zoomActual != 8)
                hacerZoom(zoomActual);
            actualizaDashboard(63);
        }
        // The wake lock released in onPause is taken again under the same conditions as in
        // activaTracking.
        if (tracking && aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()) {

            lockPantallaSiempreON.acquire();
        }
        if (muestraBrujula || rotarMapaConBrujula)
            activaSensorBrujula();

        resetStatusBar();
    }

    @Override
    protected void onDestroy() {
        // Set first so worker threads and posted runnables stop before the view fields below
        // become null.
        destroyed = true;
        if (mosaicViewMapa != null)
            mosaicViewMapa.liberaRecursos();
        // The map source is closed here as well, since onPause only paused it.
        if (mapaActual != null && mapaActual.getDownloader() != null) {
            mapaActual.getDownloader().closeSource();
            mapaActual.getDownloader().setHandler(null);
            mapaActual.getDownloader().setCacheSize(0);
            if (!mapaActual.online)
                mapaActual.setDownloader(null);
        }

        // The logger is a singleton that outlives this activity, so it must stop sending messages
        // here.
        trackActual.setUIHandler(null);
        unbindDrawables(findViewById(R.id.main_mapa_view));

        mosaicViewMapa = null;
        lnrLoUp = null;
        lnrLoUpWrapper = null;
        lnrLoDown = null;
        lnrLoLeft = null;
        lnrLoRight = null;
        lnrLoDashboard = null;
        scvDashboard = null;
        lnrLoDashUp = null;
        progressDialog = null;
        tex_website = null;
        textViewScale = null;
        lnrLoScale = null;
        centroView = null;
        brujulaView = null;
        brujulaView2 = null;
        precisionView = null;
        lineToPositionView = null;
        lineToNextWpt = null;

        pint = null;
        textViewDistancia = null;
        dash_comp = null;
        dashUp_comp = null;
        qab = null;
        buttonMenu = null;
        statusBar = null;
        qa = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Walks the view tree depth first, detaching background drawables from their views, then
     * removes each group's children.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }

    }

	/**
	 * Buffer size for copying the state file.
	 */
	private static final int IO_BUFFER_SIZE = 256;
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Only while logging with a map: saves the track to the database and writes a Bundle with map,
	 * centre, zoom, layer, flags and route reference as raw Parcel bytes to the private file
	 * STATE_.
	 */
	private void saveState() {
		if (mapaActual != null && logging) {
			Bundle outState = new Bundle();

			// track
			trackActual.track.updateTrackLogCompletoDB(null);
			outState.putLong("track", trackActual.track.id);

			outState.putString("mapa", mapaActual.mapName);// mapa
			outState.putBoolean("online", mapaActual.online); // online
			outState.putString("onlineSource", mapaActual.mapName);// fuentenlinea
			// The order of this array must match the indices read in recuperarEstado.
			outState.putBooleanArray("status", new boolean[] { tracking,
					logging, muestraRuta, trackingAlInicioLogging,
					pulsometroActivo });
			// "x" holds longitude and "y" latitude.
			outState.putDouble("x", coordCentroMapa.getLongitude()); // center
			outState.putDouble("y", coordCentroMapa.getLatitude());
			outState.putInt("zoom", zoomActual); // zoom
			outState.putBoolean("autoLoadMap", aplicacion.autoLoadMap);
			outState.putBoolean("autoLoadMapAlways", aplicacion.autoLoadMapAlways);
			outState.putInt("gpsStatus", modoGps);
			outState.putInt("indiceCapaMapaActual", indiceCapaMapaActual);
			outState.putBoolean("externalgps", gpsExterno);

			// ruta
			Track tr = rutaActual.getTrack();
			// A route is stored by database id, else by file path, else as -1.
			if (tr != null) {
				if (tr.id>-1)
					outState.putLong("ruta", tr.id);
				else if (tr.filePath!=null)
					outState.putString("rutaFile", tr.filePath);
				else
					outState.putLong("ruta", -1l);					
			} else {
				outState.putLong("ruta", -1l);
			}

			// Write failures are ignored, so no state survives such a failure.
			try {
				FileOutputStream fos = openFileOutput(STATE_, MODE_PRIVATE);
				Parcel p = Parcel.obtain();
				outState.writeToParcel(p, 0);
				fos.write(p.marshall());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			}
		}
	}

	/**
	 * Removes the state file in the app's private files directory, if present.
	 */
	private void deleteState() {
		File sdcard = getFilesDir();
		if (sdcard != null && sdcard.exists()) {
			File miState = new File(sdcard, STATE_);
			if (miState != null && miState.exists())
				miState.delete();
		}
	}

	/**
	 * Reads the Parcel bytes back into a Bundle. A missing file or an empty Bundle returns null,
	 * which makes onCreate start a fresh session.
	 */
	private Bundle restoreFromState() {
		Bundle res = null;
		try {

			FileInputStream fileIn = openFileInput(STATE_);
			BufferedInputStream in = new BufferedInputStream(fileIn,
					IO_BUFFER_SIZE);

			// We need the input stream as raw bytes before reading each Parcel.  so use a buffered output stream to do that
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream,
					IO_BUFFER_SIZE);

			try {
				copy(in, out, IO_BUFFER_SIZE);
			} finally {
				in.close();
			}
			out.flush();
			byte[] data = dataStream.toByteArray();

			// The Parcel must be rewound after unmarshall before readBundle can read it from the
			// start.
			Parcel p = Parcel.obtain();
			p.unmarshall(data, 0, data.length); // we are reading in raw bytes from the ByteArrayOutput stream built above
			p.setDataPosition(0);// and do not forget to reset the internal pointer of the Parcel to its start, so it can be read properly.
			res = p.readBundle();

			if (res.isEmpty()) {
				res = null;
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

		return res;
	}

	/**
	 * Copies the stream until end of input in chunks of the given size.
	 */
	private void copy(InputStream in, OutputStream out, int IO_BUFFER_SIZE)
			throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1)
			out.write(b, 0, read);
	}

	@SuppressWarnings("unchecked")
	private void muestraWpts() {
		// Without a route or caches the track list shows directly; otherwise the user picks the
		// track list or the route or cache list.
		if (!muestraRuta && !muestraCache)
			muestraWpts(0);
		else { // hay que elegir que lista pedir
			CharSequence[] el = new CharSequence[2];
			el[0] = getString(R.string.wpt_lista_track);
			el[1] = (muestraRuta) ? getString(R.string.wpt_lista_ruta)
					: getString(R.string.menu_geocache);
			new AlertDialog.Builder(ActivityMap.this)
					.setTitle(R.string.select_opt).setItems(el,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									muestraWpts(which);
								}
							}).create().show();
		}
	}

	@SuppressWarnings("unchecked")
	private void muestraWpts(int modo){
		// 0 track - 1 ruta - 2 old
		List<PuntoInteresMapa> res;
		if (modo == 0)
			res = (List<PuntoInteresMapa>) trackActual.track.wayPoints.clone();
		else
			res = (List<PuntoInteresMapa>) rutaActual.getTrack().wayPoints.clone();
		muestraWpts(res, modo);

	}
	
	/**
	 * Builds the rows on a worker thread, then shows them in a dialog on the UI thread if the
	 * activity is still active. More than 100 points shows an error instead, and an empty list
	 * shows nothing.
	 */
	private void muestraWpts(final List<PuntoInteresMapa> puntos,final int modo) {

		// pintamos la lista de puntos en un scrollview
		int cont = puntos.size();
		if (cont != 0) {
			if (cont > 100) // controla el numero maximo de puntos
				Toast.makeText(getApplicationContext(), R.string.error_too_many,
						Toast.LENGTH_LONG).show();
			else {

				Toast
						.makeText(getApplicationContext(),
								R.string.proceso_largo, Toast.LENGTH_SHORT)
						.show();
				new Thread() {
					public void run() {
						final ScrollView sc = (ScrollView) getLayoutInflater().inflate(
								R.layout.lista_wpt, null);
						LinearLayout ll = (LinearLayout) sc
								.findViewById(R.id.LinearLayout_lista_wpt_track);

						TextView nombre = (TextView) sc
								.findViewById(R.id.LinearLayout_lista_nombre);
						if (modo == 0)
							nombre.setText(R.string.wpt_lista_track);
						else
							nombre.setText(((muestraRuta) ? R.string.wpt_lista_ruta
									: R.string.menu_geocache));
						ViewConstructor vc = new ViewConstructor();
						float[] d = new float[1];
						// Each row shows the distance from the map centre in user units.
						for (PuntoInteresMapa p : puntos) {
							Location.distanceBetween(p.lat, p.lon,
									coordCentroMapa.getLatitude(), coordCentroMapa
											.getLongitude(), d);

							View llo = null;
							// Each mode gets its own row type and set of listeners; mode 1 gives
							// route tracks an activate action and plain waypoints none.
							switch (modo) {
							case 0: // waypoints track
								llo = vc.dameViewWpt(ActivityMap.this, p, 1, ""
										+ StringUtilities.df2.format(d[0]
												* aplicacion.coefUnitsDist)
										+ aplicacion.unitsDist, lirA, ldelete,
										ledit, lirAGoogleNav, lnavto, lgeocaching);
								break;
							case 1: // waypoints ruta
								if (p.tipoPunto != PuntoInteresMapa.TIPO.NORMAL)
									llo = vc.dameViewWpt(ActivityMap.this, p, 3, ""
											+ StringUtilities.df2.format(d[0]
													* aplicacion.coefUnitsDist)
											+ aplicacion.unitsDist, lirA, lnavto,
											ldelete, lirAGoogleNav, lActiva,
											lgeocaching);
								else
									llo = vc.dameViewWpt(ActivityMap.this, p, 2, ""
											+ StringUtilities.df2.format(d[0]
													* aplicacion.coefUnitsDist)
											+ aplicacion.unitsDist, lirA, lnavto,
											null, lirAGoogleNav, null, lgeocaching);
								break;
							// Unsaved points get the keep toggle and, when not logging, the
							// save-only action.
							case 2: // old
								llo = vc.dameViewWpt(ActivityMap.this, p, -1, ""
										+ StringUtilities.df2.format(d[0]
												* aplicacion.coefUnitsDist)
										+ aplicacion.unitsDist, noGrabar, (logging) ? null
										: grabaSolo, lnavto, null, null, null);
								break;
							}
							ll.addView(llo);

						}
						// The dialog is skipped if the activity paused or started finishing while
						// the rows were built.
						if (!paused && !isFinishing())
							handler.post(new Runnable() {
								public void run() {
									if (!destroyed) {
										progressDialog = new AlertDialog.Builder(
												ActivityMap.this).setView(sc)
												.setOnCancelListener(
														new DialogInterface.OnCancelListener() {

															public void onCancel(
																	DialogInterface dialog) {
																progressDialog = null;

															}
														}).create();
										progressDialog.show();
									}
								}
							});
					}
				}.start();
			}
		}
	}

	/**
	 * Swaps the calibration point stored by the calibrator's add button with the current centre:
	 * the centre goes back to the stored point and the current centre becomes the shift handed to
	 * both trackers, then the view re-centres.
	 */
	private void setShifts(){
		
		double temp=  coordCentroMapa.getLatitude();
		coordCentroMapa.setLatitude(shiftLat);
		shiftLat=temp;
		
		temp=  coordCentroMapa.getLongitude();
		coordCentroMapa.setLongitude(shiftLon);
		shiftLon=temp;
		
		rutaActual.setShifts(shiftLat, shiftLon);
		trackActual.setShifts(shiftLat, shiftLon);
		rutaActual.setTraductor(trackActual.getTraductor());
		trackActual.setTraductor(trackActual.getTraductor());
		
		irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
	}
	
	/**
	 * With autoWpt a waypoint named WPT plus the next number is created at the given point and
	 * stored at once; otherwise the editor opens (result 4554).
	 */
	private void creaWptThere(Location coordCentroMapa) {
		double alt = 0;
		// Altitude is taken from the GPS only when the point is exactly on the last position.
		if (coordActualesGPS != null
				&& coordActualesGPS.getLatitude() == coordCentroMapa.getLatitude()
				&& coordCentroMapa.getLongitude() == coordActualesGPS.getLongitude())
			alt = coordActualesGPS.getAltitude();

		if (aplicacion.autoWpt) {
			PuntoInteresMapa poi= new PuntoInteresMapa(trackActual.track, 0, 0,
					coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude(),
					(float) alt, new Date(), 1, "WPT"
							+ StringUtilities.formatter000.format(trackActual.track.wayPoints.size() + 1), "");
			poi.createInDB();
			trackActual.anyadeWpt(poi, false);
			mosaicViewMapa.invalidate();
		} else {
			Intent i = new Intent(this, ActivityWptCreation.class);
			i.putExtra("track_id", trackActual.track.id);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("alt", alt);
			startActivityForResult(i, 4554);
		}
	}


	// * Dialogos
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds a dialog for each id on its first showDialog. Ids later removed with removeDialog
		// are rebuilt the next time, so they reflect the state at that moment.
		AlertDialog dialogo=null;
		if (id==ConstantesActividades.DIALOG_NOGPS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.error_gps_no_enabled)
			.setTitle(R.string.error)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					try {
						startActivity(intent);
					} catch (Exception ex) {
					}
				}
			});
			dialogo=builder.create();
		} else if (id==ConstantesActividades.DIALOG_NAVIGATOR) {
			final View view = View.inflate(ActivityMap.this, R.layout.dialog_nav,null);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(ActivityMap.this)
			.setView(view)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (poinav!=null) {
						boolean google = ((RadioButton) view.findViewById(R.id.Rb_google_nav))
						.isChecked();
						boolean coche = ((RadioButton) view.findViewById(R.id.Rb_en_coche))
						.isChecked();
						String url;
						if (google){
							url="google.navigation:ll="+poinav.lat+","+poinav.lon;
							if (!coche) url+="&mode=w";
						} else {
							url="http://com.sygic.aura/type="+(coche?"drive":"walk")+"?lon="+poinav.lon+"?lat="+poinav.lat;
						}	
						try {
							startActivity(new Intent("android.intent.action.VIEW",Uri.parse(url)));
						} catch (Exception e){
							safeToast(R.string.no_navigator,Toast.LENGTH_LONG);
						}
						poinav=null;
					}
				}
			})
			.setNegativeButton(getString(R.string.cancel), null);
			dialogo=builder2.create();
		} else if (id==1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.continuar_tracklog)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(getString(R.string.continuar),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (activaLogging(1)){
						Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();	
					} else {
						Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNeutralButton(getString(R.string.nuevo_seg),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (activaLogging(2)){
						Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();	
					} else {
						Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(getString(R.string.nuevo_trk),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					activaLogging(0);
				}
			});
			dialogo=builder.create();
		} else if (id==5555) {
			final View vvv =View.inflate(ActivityMap.this, R.layout.dialog_altitude, null);
			TextView message= (TextView)vvv.findViewById(R.id.Tv_msg);
			final SpannableString s = new SpannableString(this.getText(R.string.warn_hxm));
			Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
			message.setText(s);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			final CheckBox cb=(CheckBox) vvv.findViewById(R.id.checkBox1);
			cb.setText(R.string.no_otravez);

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setView(vvv).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.aviso)
			.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (cb.isChecked())	PrefManager.saveFirstTimeZephyr(false);
				}
			});
			dialogo = builder.create();
		} else if (id == ConstantesActividades.DIALOG_LAYAR) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt).setItems(PrefManager.getLayars(),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					openLayar(PrefManager.getLayars()[arg1]);
				}
			});
			dialogo = builder.create();
		}else if (id == ConstantesActividades.DIALOG_STATS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt).setItems(R.array.entries_list_which_stats,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					android.content.Intent enableIntent = new android.content.Intent(ActivityMap.this, ActivityStats.class);
					if (arg1==0) enableIntent.putExtra("mainTrack", true);
					else enableIntent.putExtra("mainRoute", true);
					startActivity(enableIntent);
				}
			});
			dialogo = builder.create();

		} else if (id==654645)	{
			// The replay options depend on whether the route has waypoints.
			final boolean replayMode = rutaActual.getTrack().primerWpt() != null;
			final ViewRoute textEntryView = new ViewRoute(this, replayMode,true);
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this).setView(textEntryView)
			.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(654645);
					// The current navigation is stopped first, then the choices apply in order:
					// reverse, waypoint navigation or following, alarms, and finally a new track,
					// GPS start, or continuing the track.
					if (routing) gestionaRouting(2);
					else if (wptNavigation || geocaching) gestionaRouting(3);
					if (textEntryView.isInvertir()) gestionaRouting(1);
					if (textEntryView.isWptNav()) gestionaRouting(3);
					else if (!textEntryView.noNav()) gestionaRouting(2);
					if (textEntryView.isAlarmaRuta()) gestionaRouting(4);
					if (textEntryView.isAlarmaWptSeguir() || textEntryView.isAlarmaWptWptNav()) gestionaRouting(5);
					if (textEntryView.isNuevoTrack()) {
						if (logging) c_start_stopLogging(false);
						activaLogging(0);
					} else if (textEntryView.startGPS()) {
						if (!tracking) c_start_gps();
					} else if (textEntryView.isContinueTrack()) {
						// Stops logging if on, then toggles it on again; with a started track the
						// second call shows dialog 1.
						if (logging) c_start_stopLogging(false);
						c_start_stopLogging(false);
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					removeDialog(654645);
				}					
			});
			dialogo = builder.create();

		} else if	(id == ConstantesActividades.DIALOG_MAPMYTRACKS) {
			final View textEntryView = getLayoutInflater().inflate(R.layout.mapmytracks,null);
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setView(textEntryView)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.enable_live_tracking)
			.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Spinner privacidad=(Spinner)textEntryView.findViewById(R.id.Spinner01);
					final String privacy = privacidad.getSelectedItemPosition() > 0 ? "public":"private";
					final String actividad=((Spinner)textEntryView.findViewById(R.id.Spinner02)).getSelectedItem().toString();
					trackActual.startService(TrackLogger.SERVICE.LIVETRACKING,privacy,actividad);
					liveTracking=true;
					Toast.makeText(getApplicationContext(), R.string.start_livetracking, Toast.LENGTH_LONG).show();
					resetStatusBar();
				}	 
			}); 
			dialogo = builder.create();
		} else if (id==87078) {
			final View textEntryView = getLayoutInflater().inflate(R.layout.entry_text2,null);
			Spinner sp=((Spinner)textEntryView.findViewById(R.id.Sp_TipoTrack));
			sp.setSelection(Track.posicionTipo(aplicacion.defTrackTipo));
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setView(textEntryView)
			.setTitle(getString(R.string.track_actual))
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					Track ttl=trackActual.track;
					String nombre = ((EditText)textEntryView.findViewById(R.id.entry_text_et)).getText().toString();
					((EditText)textEntryView.findViewById(R.id.entry_text_et)).setText("");
					String descr = ((EditText)textEntryView.findViewById(R.id.entry_text_descr)).getText().toString();
					((EditText)textEntryView.findViewById(R.id.entry_text_descr)).setText("");									
					ttl.nombre=nombre;
					ttl.descripcion=descr;
					String tipo = ((Spinner)textEntryView.findViewById(R.id.Sp_TipoTrack)).getSelectedItem().toString();
					try {
						ttl.tipo=Track.tiposTrack().get(tipo);
					} catch(Exception e){
						ttl.tipo=0;
					}
					ttl.updateTrackLogSoloDB();
				}
			}).create();	
			//Borrar
		} else if (id == ConstantesActividades.DIALOG_CLEAN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this).setMessage(R.string.clean)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					trackActual.resetTrack();
					mosaicViewMapa.invalidate();
					resetStatusBar();;
				}
			}).setNegativeButton(getString(R.string.no), null);
			dialogo = builder.create();
			// Borrar ruta
		} else if (id == ConstantesActividades.DIALOG_SURE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.clean_)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					routeMode=false;
					if (aplicacion.mueveCursor) mueveCursor(true);
					FrameLayout fl=(FrameLayout) findViewById(R.id.main_mapa_view);
					final View v=fl.findViewById(R.id.route_creator);
					if (v!=null) {
						fl.removeView(v);	
						v.setVisibility(View.GONE);	
					}	
					trackActual.resetTrack();
				}
			}).setNegativeButton(getString(R.string.no), null);
			dialogo = builder.create();
		} else if (id==919) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.send_fc_orux)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					EnviarCorreo.enviar(ExceptionHandler.getNvps(),ActivityMap.this);
					ExceptionHandler.setNvps(null);
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ExceptionHandler.setNvps(null);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ExceptionHandler.setNvps(null);
				}
			});
			dialogo = builder.create();
		} else if (id==7) {
			LayoutInflater li = getLayoutInflater();
			View v = li.inflate(R.layout.acercade,null);
			TextView tv=(TextView)v.findViewById(R.id.msg2);
			tv.setText("Id: "+Installation.id(getApplicationContext()));
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setView(v)
			.setTitle(R.string.acercade).setIcon(R.drawable.logoorux48)
			.setPositiveButton(getString(R.string.ok),null).create();
		} else if (id==65669) {
			dialogo = new TourDialog(this, 1, null);
		} else if (id==8) {
			final ViewGoto v = new ViewGoto(this);
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					removeDialog(8);
					double[] latlon = {0.0,0.0};
					try {
						latlon = v.getLatLon();
					} catch (Exception e){
						Toast.makeText(getApplicationContext(), R.string.error_parsing_coord,Toast.LENGTH_SHORT).show();
						return;
					}
					// Following is suspended before the jump, so the map stays on the typed point.
					desactivaScrolling(false);
					irLatLon(latlon[0], latlon[1]);
					actualizaDashboard(2);
				}
			})
			.setNegativeButton(getString(R.string.cancel), null)
			.setView(v).create();
		} else if (id==ConstantesActividades.DIALOG_WARNING_GPS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.aviso)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.gps_warning)
			.setPositiveButton(getString(R.string.ok), null);
			dialogo = builder.create();
		} else if (id==ConstantesActividades.DIALOG_GPSMODE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.gps_mode).setItems(R.array.entries_gps_menu,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int which) {
					if (modoGps!=which){
						modoGps=which;
						resetStatusBar();
						trackActual.setStatusGps(which);
					}	
				}
			});
			dialogo = builder.create();
		} else if (id == ConstantesActividades.DIALOG_BARALT) {
			final View v = View.inflate(this, R.layout.dialog_barometer, null);
			final EditText et=(EditText)v.findViewById(R.id.Et_alt_bar);
			final CheckBox cb=(CheckBox)v.findViewById(R.id.Cb_reset_alts) ;
			dialogo = new AlertDialog.Builder(this).setTitle(R.string.pref_gps_pstb).setView(v)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BarometerSensor bar=BarometerSensor.getMySensorManager();
					double val;
					try {
						val=Double.parseDouble(et.getText().toString());
					}catch (NumberFormatException e) {
						Toast.makeText(aplicacion, R.string.error_barometer, Toast.LENGTH_LONG).show();
						return;
					}
					// Altitude before and after the new reference; their difference is the
					// correction.
					double alt0= bar.getAlt();
					bar.setCurrLat(val);
					double pstb = bar.getPstb();
					aplicacion.pstb=pstb;
					PrefManager.savePstb(pstb);
					double alt1=bar.getAlt();
					trackActual.resetBarometer(alt1-alt0,cb.isChecked());
				}
			})
			.setNeutralButton(R.string.auto, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(aplicacion, R.string.bar_cal, Toast.LENGTH_LONG).show();
					trackActual.resetAutoBarometro(cb.isChecked());
				}
			})
			.setNegativeButton(getString(R.string.cancel),null).create();		
		} else if (id==ConstantesActividades.DIALOG_DATUM) {
			final Datum[] datums = DatumFactory.dameDatums();
			final String[] datumsS= new String[datums.length];
			for (int i=0;i<datums.length;i++){
				datumsS[i]=datums[i].datum+":"+datums[i].region;
			}
			AlertDialog.Builder builder28 = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_datum)
			.setItems(datumsS,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					aplicacion.datum=datums[arg1];
					if (mapaActual!=null) {
						MapaRaiz._datum=aplicacion.datum;
						mapaActual.initTranslator(true);
						mapaActual.resetUtm();
						setCoordenadasObs();
						setDatumObs();
						actualizaDashboard(17);
						PrefManager.saveDatumPreferences(aplicacion.perfilActual);
					}
				}
			});
			return builder28.create();
		} else if (id==ConstantesActividades.DIALOG_AUTOLOAD){
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt)
        	.setItems(R.array.entries_list_autoloadmap_entr,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0,int arg1) {
					switch (arg1) {
					case 0:
						Toast.makeText(getApplicationContext(),getString(R.string.modo_auto_alw),Toast.LENGTH_SHORT).show();
						aplicacion.autoLoadMapAlways=true;
						aplicacion.autoLoadMap=false;
						break;
					case 1:
						Toast.makeText(getApplicationContext(),getString(R.string.modo_auto_on),Toast.LENGTH_SHORT).show();
						aplicacion.autoLoadMap=true;
						aplicacion.autoLoadMapAlways=false;
						break;
					case 2:
						Toast.makeText(getApplicationContext(),getString(R.string.modo_auto_off),Toast.LENGTH_SHORT).show();
						aplicacion.autoLoadMapAlways=false;
						aplicacion.autoLoadMap=false;
						break;
					}
				}

			}).create();
		} else if (id==ConstantesActividades.DIALOG_GOTO) {
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.ira)
			.setItems(R.array.entries_list_ira_entr, new 
					DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Targets: typed coordinates, route start, track start, centre of the current
					// layer, last GPS position; following is suspended afterwards in every case.
					switch (which) {
					case 0:
						showDialog(8);
						break;
					case 1:
						vetePrimerPuntoRuta();
						break;
					case 2:
						PuntoTrack mp;
						if ((mp=trackActual.track.primerPunto())!=null){
							desactivaScrolling(false);
							irLatLon(mp.lat, mp.lon);
						}
						break;
					case 3:
						desactivaScrolling(false);
						irXY(mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion/2,
								mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion/2);
						actualizaDashboard(2);
						break;
					case 4:
						if (coordActualesGPS!=null){
							irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
						}
						break;
					}
					desactivaScrolling(false);
				}
			}).create();
		}else if (id==ConstantesActividades.DIALOG_ROUTES) {
			String[] entradas; 
			if (routing) {
				entradas=getResources().getStringArray(R.array.entries_routing_menu2);
				entradas[2]+=" "+getString(R.string.on);
				entradas[3]+=" "+getString(alarmaRuta?R.string.on:R.string.off);
				entradas[4]+=" "+getString(alarmaWpt?R.string.on:R.string.off);
			} else if (wptNavigation) {
				entradas=getResources().getStringArray(R.array.entries_routing_menu3);
				entradas[1]+=" "+getString(R.string.on);
				entradas[2]+=" "+getString(alarmaWpt?R.string.on:R.string.off);
			} else {
				entradas=getResources().getStringArray(R.array.entries_routing_menu);
				entradas[2]+=" "+getString(R.string.off);
				entradas[3]+=" "+getString(R.string.off);
			}
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt)
			.setItems(entradas, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Map the visible menu position to the routing action code
							int which2 = which;
							ActivityMap.this.removeDialog(ConstantesActividades.DIALOG_ROUTES);
							// Menu positions are mapped to gestionaRouting codes. While following,
							// item 3 becomes 4 and item 4 becomes 5; in waypoint navigation items
							// 1, 2, 3, 4 become 3, 5, 6, 7. Any other position passes through
							// unchanged, for example 0 hides the route.
							if (routing) {
								switch (which) {
								case 3:
									which2 = 4;
									break;  
								case 4:which2 = 5;
								break;

								}
							} else if (wptNavigation) {
								switch (which) {
								case 1: which2 = 3;
								break;
								case 2: which2 = 5;
								break;
								case 3: which2 = 6;
								break;
								case 4: which2 = 7;
								break;
								}
							}
							ActivityMap.this.gestionaRouting(which2);
						}
					}).create();
		} else if (id==ConstantesActividades.DIALOG_CACHES) {
			String[] entradas;
			if (geocaching){
				entradas=getResources().getStringArray(R.array.entries_caching_menu);
				if (alarmaWpt){
					entradas[2]+=" "+getString(R.string.on);
				} else entradas[2]+=" "+getString(R.string.off);
			} else {
				entradas=getResources().getStringArray(R.array.entries_caching_no_menu);
			}
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt).setItems(entradas, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(ConstantesActividades.DIALOG_CACHES);
					gestionaGeocaching(which);
				}


			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(ConstantesActividades.DIALOG_CACHES);
				}
			}).create();
		}
		return dialogo;
	}

	/**
	 * Icon failures are ignored so the menu still shows.
	 */
	private void setIcon(SubMenu s, int icon) {
		try {
			s.setIcon(icon);
		} catch (Throwable e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean resultado = true;
		// Without a map the menu group is hidden.
		if (mapaActual == null) {
			menu.setGroupVisible(0, false);
			resultado = super.onPrepareOptionsMenu(menu);
		} else {
			menu.setGroupVisible(0, true);

			// Only the older flavour uses the options menu; the newer one uses the popup buttons.
			if (aplicacion.oldFlavour) {
				SubMenu sm = menu.addSubMenu(0, 599, 0,
						getString(R.string.menu_track));
				setIcon(sm, android.R.drawable.ic_menu_share);
				sm = menu.addSubMenu(0, ConstantesActividades.MENU_MAPA, 0, getString(R.string.menu_mapa));
				setIcon(sm, android.R.drawable.ic_menu_mapmode);
				sm = menu.addSubMenu(0, ConstantesActividades.MENU_WPT, 0, getString(R.string.waypoints));
				setIcon(sm, android.R.drawable.ic_menu_mylocation);
				sm = menu.addSubMenu(0, 66, 0, getString(R.string.menu_tools));
				setIcon(sm, android.R.drawable.ic_menu_manage);
				sm = menu.addSubMenu(0, 1999, 0, getString(R.string.menu_tweaks));
				setIcon(sm, android.R.drawable.ic_menu_preferences);
				sm = menu.addSubMenu(0, 3999, 0, getString(R.string.configurar));
				setIcon(sm, android.R.drawable.ic_menu_more);
				sm.add(0, ConstantesActividades.MENU_PREFERENCES, 0, getString(R.string.settings));

				sm.add(0, ConstantesActividades.MENU_BKTRK, 0, getString(R.string.backtrack));
				sm.add(0, 799, 0, getString(R.string.menu_geocache));
				sm.add(0, ConstantesActividades.MENU_MAPMYTRACKS, 0, getString(R.string.enable_live_tracking));
				sm.add(0, ConstantesActividades.MENU_HELP, 0, getString(R.string.help));
				sm.add(0, ConstantesActividades.MENU_TOUR, 0, getString(R.string.tour));
			}

		}
		return resultado;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean resultado;
		if (mapaActual == null) {
			menu.setGroupVisible(0, false);
			resultado = super.onPrepareOptionsMenu(menu);

		} else {
			menu.setGroupVisible(0, true);

			resultado = super.onPrepareOptionsMenu(menu);
		}

		return resultado;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado = true;
		if (mapaActual != null) {
			switch (item.getItemId()) {
			// Items that open other screens return false; the rest report the event handled.
			case 599:
				c_rutaMng();
				resultado = false;
				break;
			case ConstantesActividades.MENU_MAPA:
				c_mapNew();
				resultado = false;
				break;
			case ConstantesActividades.MENU_WPT:
				c_wptMng();
				resultado = false;
				break;
			case ConstantesActividades.MENU_PREFERENCES:
				openPreferences(-1);
				break;
			case ConstantesActividades.MENU_TOUR:
				c_oruxTuto();
				break;
			case ConstantesActividades.MENU_MAPMYTRACKS:
				c_liveTracking();
				break;
			case 799:
				c_wptGeos();
				break;
			case ConstantesActividades.MENU_BKTRK:
				c_trackback();
				break;
			// Tools and tweaks popups are anchored to the bottom bar here.
			case 66:
				QuickActionBuilder.ToolKit tk = qab.creaToolKit(
						QuickActionBuilder.Tipo.TOOLS, new Status());
				Command[] com1 = commander(tk.command);
				showQuickAction(lnrLoDown, tk.textos, tk.iconos, com1);
				break;
			case 1999:
				QuickActionBuilder.ToolKit tk2 = qab.creaToolKit(
						QuickActionBuilder.Tipo.TWEAK, new Status());
				Command[] com2 = commander(tk2.command);
				showQuickAction(lnrLoDown, tk2.textos, tk2.iconos, com2);
				break;
			default:
				resultado = false;
				break;
			}
		}
		return resultado;
	}

	/**
	 * true locks the current orientation and marks autorotation off; false releases the lock.
	 */
	private void cambiaAutorrotacion(boolean activada) {
		if (activada) {
			autorrotacionActivada = false;
			ActivityUtils.lockOrientation(this);
		} else {
			autorrotacionActivada = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * The result arrives later through handler messages 53330 and up.
	 */
	private void activaHeartRate() {
		Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
		heartLogger = HeartLogger.getHeartLogger();
		heartLogger.connect(aplicacion.heartRateMac, handler);
	}

	/**
	 * Disconnects, resets the log and removes the pulse fields from the dashboard.
	 */
	private void desactivaHeartRate() {
		pulsometroActivo = false;
		heartLogger.disconnect();
		heartLogger.resetHeartBeatLog();
		placeDashboard();
		resetStatusBar();
	}

	/**
	 * -1 opens the root preferences screen; any other value goes in the "to" extra.
	 */
	private void openPreferences(int to) {
		Intent intentPreferences;
		intentPreferences = new Intent(this, ActivityPreferencesXML.class);
		if (to >= 0)
			intentPreferences.putExtra("to", to);
		startActivityForResult(intentPreferences, 0);
	}

	/* **************************************************************
	 * MAPA CREATOR /CALIBRATOR
	 * ****************************************************
	 */
	private void mapConstructor() {
		// Only online maps can be downloaded. A selector overlay is added and taps add corner
		// points to it.
		if (mapConstructorOn)
			return;
		if (!mapaActual.online) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.only_online), Toast.LENGTH_LONG).show();
			return;
		}
		pint = new MapSelectorView();


		mosaicViewMapa.addPintable(pint);
		pint.setPintate(true);
		mapConstructorOn = true;

		LayoutInflater inflaterSelector = getLayoutInflater();
		final View v = inflaterSelector.inflate(R.layout.map_creator, null);
		final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);

        android.widget.FrameLayout.LayoutParams lo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        lo.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		fl.addView(v, lo);

		ImageButton btAdd = (ImageButton) v.findViewById(R.id.Bt_add);
		btAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View actual) {
				fl.removeView(v);
				v.setVisibility(View.GONE);
				Intent i;
				i = new Intent(ActivityMap.this, ActivityMapDownloader.class);
				i.putExtra("mapa", mapaActual.mapName);
				PuntoMapa centro = pint.getCentro();
				PuntoMapa punto = pint.getPunto();
				// Equal x or y means an empty rectangle, so nothing is downloaded.
				if (centro.x == punto.x || centro.y == punto.y)
					safeToast(R.string.nada_que_bajar, 1);
				else {
					// Corners are ordered: lat0 and lon0 come from the point with the smaller y
					// and x, lat1 and lon1 from the larger ones.
					i.putExtra("lat0", centro.y < punto.y ? centro.lat
							: punto.lat);
					i.putExtra("lon0", centro.x < punto.x ? centro.lon
							: punto.lon);
					i.putExtra("lat1", centro.y > punto.y ? centro.lat
							: punto.lat);
					i.putExtra("lon1", centro.x > punto.x ? centro.lon
							: punto.lon);
					startActivityForResult(i, 9889);
				}
				// The selector is removed whether or not a download started.
				mapConstructorOn = false;
				mosaicViewMapa.removePintable(pint);
				pint = null;
			}
		});

		ImageButton btDel = (ImageButton) v.findViewById(R.id.Bt_del);
		btDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View actual) {
				fl.removeView(v);
				v.setVisibility(View.GONE);
				mapConstructorOn = false;
				mosaicViewMapa.removePintable(pint);
				pint=null;
			}
		});

		ImageButton btClear = (ImageButton) v.findViewById(R.id.Bt_clear);
		btClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View actual) {
				pint.reset();
				mosaicViewMapa.invalidate();
			}
		});

	}

	private void mapCalibrator() {
		if (mapCalibratorOn)
			return;
		// The calibrator needs GPS and is refused while logging.
		if (logging)
			safeToast(R.string.disable_logging_, 1);
		else{
			if (!tracking)
				c_start_gps();
	
			final Location curr = new Location(coordCentroMapa);
			mapCalibratorOn = true;
	
			LayoutInflater inflaterSelector = getLayoutInflater();
			final View v = inflaterSelector.inflate(R.layout.map_calibrator, null);
	
			final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
	
			 android.widget.FrameLayout.LayoutParams lo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		        lo.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			fl.addView(v, lo);
	
			final TextView t1 = (TextView) findViewById(R.id.info_downloader1);
			final TextView t2 = (TextView) findViewById(R.id.info_downloader2);
	
			final ImageButton a = (ImageButton) v.findViewById(R.id.Bt_add);
			a.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View actual) {
					t1.setText(getString(R.string.map_calibrator3));
					t2.setText(getString(R.string.map_calibrator4));
	
					// The first step stores the map position of the marked point and starts GPS
					// again.
					curr.set(coordCentroMapa);
					shiftLat = coordCentroMapa.getLatitude();
					shiftLon = coordCentroMapa.getLongitude();
	
					a.setVisibility(View.GONE);
					c_start_gps();
				}
			});
	
			ImageButton a2 = (ImageButton) v.findViewById(R.id.Bt_ok);
			a2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View actual) {
					fl.removeView(v);
					v.setVisibility(View.GONE);
					mapCalibratorOn = false;
					setShifts();
					actualizaDashboard(2);
					Toast.makeText(getApplicationContext(),
							R.string.map_calibrated, Toast.LENGTH_LONG).show();
				}
			});
	
			ImageButton a3 = (ImageButton) v.findViewById(R.id.Bt_cancel);
			a3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View actual) {
					fl.removeView(v);
					v.setVisibility(View.GONE);
					mapCalibratorOn = false;
	
					// Cancel zeroes the shifts, restores the old centre and turns GPS off when it
					// is on.
					shiftLat = 0;
					shiftLon = 0;
					coordCentroMapa.set(curr);
	
					rutaActual.setShifts(shiftLat, shiftLon);
					trackActual.setShifts(shiftLat, shiftLon);
	
					rutaActual.setTraductor(trackActual.getTraductor());
					trackActual.setTraductor(trackActual.getTraductor());
					irLatLon(coordCentroMapa.getLatitude(),
							coordCentroMapa.getLongitude());
					Toast.makeText(getApplicationContext(),
							R.string.map_calibr_reseted, Toast.LENGTH_LONG).show();
					if (tracking)
						c_start_gps();
				}
			});
		}
	}

	/**
	 * Manual track drawing: each add puts the centre as a track point (and as a waypoint when the
	 * checkbox is ticked) and keeps a running length in the text view's tag.
	 */
	private void routeMode() {
		if (logging)
			safeToast(R.string.error_clean, 1);
		else{
			routeMode = true;
	
			if (aplicacion.mueveCursor)
				mueveCursor(false);
			
			// The recorded track is cleared; this mode draws into it.
			trackActual.resetTrack();
			
			LayoutInflater inflaterSelector = getLayoutInflater();
			final View v = inflaterSelector.inflate(R.layout.route_creator, null);
			final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
			
			final TextView tv = (TextView) v.findViewById(R.id.Tv_01);
			final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
	
			android.widget.FrameLayout.LayoutParams lo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
	        lo.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			fl.addView(v, lo);
	
			Button btSegment = (Button) v.findViewById(R.id.buttonSegment);
			btSegment.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
					trackActual.track.anyadeSegmento();
					safeToast(R.string.segment_added, 1);
				}
			});
	
			ImageButton btAdd = (ImageButton) v.findViewById(R.id.Bt_add);
			btAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View actual) {
					PuntoInteresMapa poi = new PuntoInteresMapa(trackActual.track, 0, 0, coordCentroMapa.getLongitude() , coordCentroMapa.getLatitude(), 0f, new Date(), 1,
							"WPT"
									+ StringUtilities.formatter000.format(trackActual.track.wayPoints.size() + 1),"");
					if (cb.isChecked())
						trackActual.anyadeWpt(poi, false);
					
					PuntoTrack pt = new PuntoTrack(poi.lon, poi.lat, 0f, 0L);
					trackActual.track.trkActual.trackPoints.add(pt);
	
					// Example: legs of 100 m and 250 m give 350 m; delete subtracts the last leg.
					int size = trackActual.track.trkActual.trackPoints.size();
					if (size <= 1)
						tv.setTag(new Float(0));
					else {
						float[] results = { 0 };
						PuntoTrack pt0 = trackActual.track.trkActual.trackPoints
								.get(size - 2);
						Location.distanceBetween(poi.lat, poi.lon, pt0.lat,
								pt0.lon, results);
						Float current = (Float) tv.getTag() + results[0];
						tv.setTag(current);
					}
					tv.setText(StringUtilities.df2.format((Float) tv.getTag()
							* aplicacion.coefUnitsDist)
							+ aplicacion.unitsDist);
	
					trackActual.actualizaPosicionamiento();
					mosaicViewMapa.invalidate();
				}
			});
	
			ImageButton btDel = (ImageButton) v.findViewById(R.id.Bt_del);
			btDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View actual) {
					int size = trackActual.track.trkActual.trackPoints.size();
					int sizewpt = trackActual.track.wayPoints.size();
	
					if (size > 0) {
						PuntoTrack last = trackActual.track.trkActual.trackPoints
								.get(size - 1);
						PuntoInteresMapa wpt = null;
						if (sizewpt > 0)
							wpt = trackActual.track.wayPoints.get(sizewpt - 1);
						// A waypoint is removed only when it sits exactly on the deleted point.
						if (wpt != null && wpt.lat == last.lat
								&& wpt.lon == last.lon)
							trackActual.track.wayPoints.remove(sizewpt - 1);
	
						// With one or two points the total goes back to 0.
						if (size <= 2)
							tv.setTag(new Float(0));
						else {
							float[] results = { 0 };
							PuntoTrack pt0 = trackActual.track.trkActual.trackPoints
									.get(size - 2);
							Location.distanceBetween(last.lat, last.lon,
									pt0.lat, pt0.lon, results);
							Float current = (Float) tv.getTag() - results[0];
							tv.setTag(current);
						}
						tv.setText(StringUtilities.df2.format((Float) tv
								.getTag() * aplicacion.coefUnitsDist)
								+ aplicacion.unitsDist);
	
						trackActual.track.trkActual.trackPoints
								.remove(size - 1);
						trackActual.actualizaPosicionamiento();
						mosaicViewMapa.invalidate();
					}
				}
			});
	
			ImageButton btOk = (ImageButton) v.findViewById(R.id.Bt_ok);
			btOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View actual) {
					// Finishing analyses the drawn track and saves it in full.
					routeMode = false;
					fl.removeView(v);
					v.setVisibility(View.GONE);
					trackActual.track.restetAnalisis(true);
					trackActual.track.updateTrackLogCompletoDB(handler);
					if (aplicacion.mueveCursor)
						mueveCursor(true);
				}
			});
	
			ImageButton a3 = (ImageButton) v.findViewById(R.id.Bt_cancel);
			a3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View actual) {
					showDialog(ConstantesActividades.DIALOG_SURE);
				}
			});
		}
	}

	/**
	 * Offers other offline maps at this point, at the current absolute level.
	 */
	private void mapasCurrentPos(Location coord) {
		ArrayList<MapaRaiz> mapas = aplicacion.mapasOffManager
				.mapasAquiNoActual(coord.getLongitude(), coord.getLatitude(),
						mapaActual);
		int cont = mapas.size();
		if (cont == 0)
			Toast.makeText(this, R.string.no_mapas, Toast.LENGTH_SHORT).show();
		else
			seleccionaMapaOffline(mapas, mapaActual.capaInicio
					+ mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa,
					cont);
	}

	/**
	 * Callable from any thread: the toast is shown on the UI thread.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}

	/**
	 * Callable from any thread; also clears the reference so it is not dismissed twice.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				progressDialog = null;
			}
		});

	}

	/* IMPLEMENTS OBSERVABLE */
	@Override
	public String dameValor(int propiedad) {
		// Observable values by property: 0 coordinates, 1 zoom, 2 datum, 3 map name, 4 heading;
		// others return an empty string.
		String valor;
		switch (propiedad) {
		case 0:
			valor = coordenadasObs;
			break;
		case 1:
			valor = zoomObs;
			break;
		case 2:
			valor = datumObs;
			break;
		case 3:
			valor = nombreMapaObs;
			break;
		case 4:
			valor = heading;
			break;
		default:
			valor = "";
		}
		return valor;
	}

	/**
	 * Heading text in whole degrees.
	 */
	private void setHeading() {
		headingPelon = String.valueOf(azimut);
		heading = headingPelon + "º";
	}

	/**
	 * Coordinate text in the user's coordinate format.
	 */
	private void setCoordenadasObs() {
		if (mapaActual == null) {
			coordenadasObs = "---";
		} else
			coordenadasObs = mapaActual.transformaCoord(
					aplicacion.unitsCoord, coordCentroMapa);
	}

	/**
	 * Layered maps show absolute level and percentage; for example level 12 at factor 1.5 gives
	 * "12@150%".
	 */
	private void setZoomObs() {
		if (mapaActual != null && mapaActual.tieneCapas) {
			zoomObsPelon = String.valueOf((int) (zooms[zoomActual] * 100));
			zoomObsDec = String.valueOf(mapaActual.capaInicio
					+ mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
			zoomObs = zoomObsDec + "@" + zoomObsPelon + "%";
		} else {
			zoomObsPelon = String.valueOf((int) (zooms[zoomActual] * 100));
			zoomObs = zoomObsPelon + "%";
			zoomObsDec = "--";
		}
	}

	/**
	 * Datum names are cut to 24 characters.
	 */
	private void setDatumObs() {
		if (aplicacion.datum.datum.length() > 24)
			datumObs = aplicacion.datum.datum.substring(0, 24);
		else
			datumObs = aplicacion.datum.datum;
	}

    public enum COMMAND {
        START_TRACKING,
        STOP_TRACKING,
        DELETE_TRACK,
        TRACK_STATS,
        TRACK_CREATE,
        MULTITRACKING,
        VARIO,
        START_HRM,
        START_OKMAP,
        TRACK_MNG,
        TOOL_RADAR,
        TOOL_STATUS,
        TOOL_LAYAR,
        GPS_SCROLL,
        TWK_GPS,
        TWK_MEASURE,
        MAP_GOTO,
        MAP_NEW,
        MAP_HERE,
        MAP_SHARE,
        MAP_CREATE,
        MAP_RESUME,
        WPT_CREATE,
        WPT_LIST,
        WPT_SEARCH,
        WPT_MNG,
        RUTA_LOAD,
        RUTA_STAT,
        RUTA_DELETE,
        RUTA_FOLLOW,
        RUTA_WPTNAV,
        RUTA_MNG,
        RUTA_CACHE,
        RUTA_ALARM_RUTA,
        RUTA_ALARM_WPT,
        RUTA_WPT_NEXT,
        RUTA_WPT_PREV,
        RUTA_INV,
        WPT_LIST_RUTA,
        START_TRACKING_HEART,
        START_GPS,
        START_GPS_EXT,
        WPT_CREATE_PHOTO,
        TRACK_LIVE_TRK,
        TRACK_BACKTRK,
        WPT_CACHES,
        ORUX_MAIN,
        ORUX_HELP,
        ORUX_TUTO,
        ORUX_ACERCADE,
        TOOL_AREAS,
        TOOL_CAL,
        MAP_DATUM,
        TWK_LOCK,
        TWK_REFRESH,
        TWK_3D,
        TWK_PERFIL,
        TWK_BAROMETER,
        TWK_NIGHT,
        MAPA_PREF, 
        TRACK_PREF,
        WPT_PREF,
        MENU_CONF,
        MENU_TWEAK,
        MENU_TOOL,
    }
    
    /**
     * Snapshot of state handed to QuickActionBuilder when a popup is built. It reads mapaActual,
     * trackActual and the route track, so a map must be loaded.
     */
    public class Status {
        public boolean tracking;
        public boolean extGps; // Tengo GPS ext mac
        public boolean heartMonitor;
        public boolean logging;
        public boolean onlineMap;
        public boolean downloadable;
        public boolean isTrack;
        public boolean isRuta;
        public boolean followingRuta;
        public boolean wptNav;
        public boolean alarmRuta;
        public boolean alarmWpt;
        public boolean caching;
        public boolean isWptTrack;
        public boolean isWptRuta;
        public boolean canLiveTracking;
        public boolean locked;
        public boolean pulsometroOn;
        public boolean barometer;
        public boolean vario; 
        public boolean okmap;
        
        public Status(){
            tracking = ActivityMap.this.tracking;
            // Addresses count as configured only at 17 characters.
            extGps = aplicacion.externalGpsMac != null && aplicacion.externalGpsMac.length()==17;
            heartMonitor = aplicacion.antPlus || (aplicacion.heartRateMac != null && aplicacion.heartRateMac.length()==17);
            logging = ActivityMap.this.logging;
            onlineMap = mapaActual.online;
            downloadable = onlineMap && mapaActual.downloadable;
            isTrack = trackActual.isTrackStarted();
            isRuta = rutaActual.isRutaLoaded();
            followingRuta = routing;
            wptNav = wptNavigation;
            alarmRuta = alarmaRuta;
            alarmWpt = alarmaWpt;
            caching = geocaching;
            isWptTrack = trackActual.track.primerWpt() != null;
            isWptRuta = (rutaActual.getTrack().primerWpt() != null);
            canLiveTracking = aplicacion.canLiveTracking;
            locked = mapaActual.lockDownloads;
            pulsometroOn = pulsometroActivo;
            barometer = aplicacion.barometer;
            vario = varioOn;
            okmap = aplicacion.okmap;
        }
    } // este es el zoom predeterminado

	@Override
	public String dameDescr(int propiedad) {
		return "";
	}

	@Override
	public String dameUnidades(int propiedad) {
		// Zoom uses "%"; heading gets "0".
		String units = "";
		switch (propiedad) {
		case 1:
			units = "%";
			break;
		case 4:
			units = "0";
			break;
		default:
			break;
		}
		return units;
	}

	/**
	 * Names of 23 characters or more are cut to 18 plus "..", for example a 30-character name
	 * shows 20 characters.
	 */
	private void setNombreMapaObs() {
		if (mapaActual != null) {
			if (mapaActual.mapName != null) {
				if (mapaActual.mapName.length() < 23) {
					nombreMapaObs = (mapaActual.mapName);
				} else {
					nombreMapaObs = (mapaActual.mapName.substring(0, 18) + "..");
				}
			}
		}
	}

	@Override
	public String dameValorPelon(int propiedad) {
		// Same mapping as dameValor, but zoom and heading without units.
		String value = "";
		switch (propiedad) {
		case 0:
			value = coordenadasObs;
			break;
		case 1:
			value = zoomObsPelon;
			break;
		case 2:
			value = datumObs;
			break;
		case 3:
			value = nombreMapaObs;
			break;
		case 4:
			value = headingPelon;
			break;
		default:
			break;
		}
		return value;
	}

	@Override
	public String dameValorDecimales(int propiedad) {
		// Only zoom has a decimal part: the layer level.
		String decimales = "";
		switch (propiedad) {
		case 1:
			decimales = zoomObsDec;
			break;
		default:
			break;
		}
		return decimales;
	}

    /**
     * Converts screen coordinates into map pixel coordinates.
     * @param x screen x
     * @param y screen y
     * @return the shared cacheXY array holding map x and y
     */
    private int[] xyPantallaToMapa(int x, int y) {
        // Subtracts the reference offsets shown here (and the view's vertical offset), divides by
        // the zoom factor, rotates with toMapDistance and adds the centre pixel.
        float xx = x - (anchoPantallaR - anchoPantalla / 2);
        xx /= zooms[zoomActual];
        float yy = y - (altoPantallaR - altoPantalla / 2) - mosaicViewMapa.getDiffM();
        yy /= zooms[zoomActual];
        float[] dists = toMapDistance(xx, yy);
        cacheXY[0] = xReal + (int) dists[0];
        cacheXY[1] = yReal + (int) dists[1];
        return cacheXY;
    }

    /**
     * Method called when long click over map
     * @param e
     */
    @Override
    public void onLongPress(MotionEvent e) {

        // Acts only while one finger is down (mode 1) and a map is loaded; the press is converted
        // to latitude and longitude in res.
        if (mode == 1 && mosaicViewMapa != null && mapaActual != null ) {
	        QuickAction quickAction;
	        final CustomPopupWindow qa;
            int y = (int) e.getRawY();
            int x = (int) e.getRawX();
            int[] xy = xyPantallaToMapa(x, y);
            mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(xy[0], xy[1], res);
            quickAction = new QuickAction(findViewById(R.id.main_mapa_view));
            qa = quickAction;

            View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View dialog) {
					qa.dismiss();
                    ActivityMap.this.qa = null;
					// Each item's tag is its index in long_press_opt: 0 go there, 1 choose an
					// offline map there, 2 search there, 3 create a waypoint, 4 list waypoints
					// nearby, 5 navigate to it.
					switch ((Integer) ((ActionItem) dialog.getTag()).getTag()) {
					case 0: // go-to
                        irLatLon(res[0], res[1]);
						break;
					case 1: // redibuja in situ
                        coordCentroMapa.setLatitude(res[0]);
                        coordCentroMapa.setLongitude(res[1]);
                        mapasCurrentPos(coordCentroMapa);
						break;
					case 2: // search
                        abrirSearchActivity(null, res[0], res[1]);
						break;
					case 3: // create wpt
                        Location l = new Location("");
                        l.setLatitude(res[0]);
                        l.setLongitude(res[1]);
                        creaWptThere(l);
						break;
					case 4: // wpt here
                        Intent i = new Intent(ActivityMap.this, ActivityWaypoints.class);
                        i.putExtra("lat", res[0]);
                        i.putExtra("lon", res[1]);
                        // The search radius is the view width in metres (metrosPixel × width).
                        i.putExtra("dist", metrosPixel * anchoPantalla);
						startActivityForResult(i, 666);//Lanzar actividad resultado
						break;
					case 5: // load geo URI
						cargaGeo(false, "geo:" + res[0] + "," + res[1], false);
						break;
					}
				}
			};

            String[] datos = getResources().getStringArray(R.array.long_press_opt);
			for (int i = 0; i < datos.length; i++) {
                ActionItem first = new ActionItem();
                first.setTitle(datos[i]);
	            first.setOnClickListener(ocl);
	            first.setTag(i);
	            quickAction.addActionItem(first);
	            quickAction.setAnimStyle(3);
	        }
			quickAction.show(x,y);
            // Kept so onPause and the bar-hiding message can dismiss it.
            this.qa = qa;
        }
    }

    /**
     * @param anchor
     * @param textos
     * @param icon
     * @param acciones
     */
    private void showQuickAction(View anchor, String[] textos, Drawable[] icon, final Command[] acciones) {
        // The dropDown preference picks the popup style.
        final CustomPopupWindow qa;
        if (aplicacion.dropDown)  {
           qa = new QuickAction(anchor);
        } else {
            qa = new QuickActionExtended(anchor);
        }
		for (int i = 0; i < textos.length; i++) {
            ActionItem first = new ActionItem();
            first.setTitle(textos[i]);
		    first.setIcon(icon[i]);
		    final Command c = acciones[i];
            final CustomPopupWindow window = qa;

			// Each item dismisses the popup, then posts its command so it runs after the popup is
			// gone.
			first.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    try {
                        window.dismiss();
                        ActivityMap.this.qa = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                c.execute();
                            }
                        });
                    } catch (Exception e) {}
				}
			});
			first.setTag(i);
			qa.addActionItem(first);
		}
		qa.setAnimStyle(3);
		qa.show();
        this.qa = qa;
    }

    /**
     * Double taps are detected in onSingleTapUp, but no action is attached to them.
     */
    private void tapTapPress(MotionEvent e) {
    }
	
	/**
	 * Shares the centre as a geo: URI plus a web maps link through the system chooser.
	 */
	private void shareCenter() {
		if (coordCentroMapa != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String pos = coordCentroMapa.getLatitude() + "," + coordCentroMapa.getLongitude();
			intent.putExtra(Intent.EXTRA_TEXT, "geo:" + pos + "\n" + "http://maps.google.com/maps?q=" + pos);
			startActivity(Intent.createChooser(intent, ""));
		}
	}
}
