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
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import java.util.ArrayList;
import net.londatiga.android.CustomPopupWindow;

/**
 * main activity to show maps.
 */
public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
        MySensorManager.MySensorListener {
    public static final int MSG_USB_DEVICE_DETACHED = 16;
    private static final String TAG = "oruxmaps--" + ActivityMap.class.getSimpleName() + "-->";
    public static String STATE_ = "state_";
    private static final int DRAG = 1;
    private static final int ZOOMoDOWN = 2;
    private static final int DOWN = 4;
    private static final int ZOOM = 3;
    private static final int NONE = 0;
    /**
     * These blank final message codes and defVal have no initializer, so every constructor must
     * assign them before it completes.
     */
    private final int MSG_HIDE_DASH;
    private final int MSG_BACK_MAIN;
    private final int MSG_ERR_GPS_INIT;
    private final int MSG_EMPTY_MAP;
    private final int MSG_HIDE_BAR;
    private final int MSG_ERR_GPS;
    private final int MSG_REFRESH;
    private boolean destroyed;
    private boolean paused;
    private int altoPantalla;
    private int anchoPantalla;
    private int altoPantallaR;
    private int anchoPantallaR;
    private int xReal;
    private int yReal;
    private double shiftLon;
    private double shiftLat;
    private View.OnClickListener lirAGoogleNav = new View.OnClickListener() {
        @Override
        public void onClick(View source) {
            // The clicked view's tag must be a PuntoInteresMapa or null; any other tag type makes
            // this cast throw.
            PuntoInteresMapa mp = (PuntoInteresMapa) source.getTag();
            if (mp != null) {
                // poinav is set before the dialog is requested.
                poinav = mp;
                showDialog(6666);
            }
            // The dialog is dismissed whether or not the tag held a point.
            dismissDialog();
        }
    };
    private AppStatus aplicacion;
    private MapaRaiz mapaActual;
    private MapSelectorView pint;
    private Dialog progressDialog;
    private boolean cargandoMapa;
    private boolean varioOn;
    private boolean quietoparao;
    private boolean autorrotacionActivada;
    private Location coodUltimoPuntoTracking;
    private View[] statusBar;
    private int anguloRotacionPantalla;
    private boolean pulsometroActivo;
    private boolean gpsExterno;
    private boolean geocaching;
    private PuntoInteresMapa poinav;
    private boolean alarmaWpt;
    private TextView textViewDistancia;
    private View buttonMenu;
    private TrackLogger trackActual;
    private boolean tracking;
    private View scvDashboard;
    private LinearLayout lnrLoScale;
    private TextView textViewScale;
    private PrecisionView precisionView;
    private TextView tex_website;
    private boolean rotarMapaConBrujula;
    private boolean rotarMapaDireccionArriba;
    private boolean rotarMapaNorteArriba;
    private boolean rotarCursor;
    private int indiceCapaMapaActual;
    private HeartLogger heartLogger;
    private int modoGps;
    private Location coordActualesGPS;
    private Location coordCentroMapa;
    private RutaTracker rutaActual;
    private boolean hand_scroll;
    //gestion teclado
    private long ultimaTecla;
    private MosaicView mosaicViewMapa;
    private boolean alarmaRuta;
    private boolean muestraRuta;
    private boolean muestraCache;
    private boolean muestraBrujula;
    private boolean muestraDistanciaPuntoVerde;
    private LineToPositionView lineToPositionView;
    private LineToPositionView lineToNextWpt;
    private MySensorManager mySensorManager;
    private ViewCursor centroView;
    private RotatingView brujulaView;
    private RotatingViewView brujulaView2;
    //state
    private int mode;
    private int derivaPlano;
    private boolean routeMode;
    private boolean multitracking;
    //POPUP
    private CustomPopupWindow qa;
    private long lastTimeBack;
    private boolean viewCursor;
    private float oldDist;
    private boolean logging;
    private boolean trackingAlInicioLogging;
    private float newDist;
    private boolean routing;
    private int azimut;
    private long lastTimeTouchView;
    private long ultimoMovimiento;
    private boolean modoMedicion;
    private boolean okliveTracking;
    private boolean modoNoche;
    private boolean liveTracking;
    private boolean mapConstructorOn;
    private boolean mapCalibratorOn;
    //DASHBOARD
    private LinearLayout lnrLoUp;
    private LinearLayout lnrLoUpWrapper;
    private FrameLayout lnrLoDown;
    private LinearLayout lnrLoDashUp;
    private ViewGroup lnrLoLeft;
    private ViewGroup lnrLoRight;
    private LinearLayout lnrLoDashboard;
    private double metrosEscala;
    private double metrosPixel;
    private int tocado;
    private Uri photoUri;
    private PowerManager.WakeLock lockPantallaSiempreON;
    private View.OnClickListener ldelete;
    private View.OnClickListener ledit;
    private View.OnClickListener lActiva;
    private View.OnClickListener lirA;
    private View.OnClickListener noGrabar;
    private View.OnClickListener grabaSolo;
    private View.OnClickListener lgeocaching;
    private View.OnClickListener lnavto;
    /**
     * Starts true, so the map follows GPS until the user scrolls by hand; runGPSScroll sets it
     * back to true once the delay has passed.
     */
    private boolean gpsScrolling = true;
    /**
     * Zoom factors indexed by zoomActual. There are 15 entries, so valid indices run from 0 to 14.
     * maxZoom is the last index, and the starting index 8 selects the 1.0f factor.
     */
    private float[] zooms = new float[]{0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f, 1.5f,
            2.0f, 3.0f, 4.0f, 10.0f};
    private long waitingNoMoveTime;
    /**
     * Must stay at zooms.length - 1 if the zooms table changes.
     */
    private int maxZoom = 14;
    private int zoomActual = 8;
    private float[] cacheToMapDistance = new float[2];
    private ArrayList<DashboardManager.DashComponentWrapper> dash_comp =
            new ArrayList<DashboardManager.DashComponentWrapper>();
    private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp =
            new ArrayList<DashboardManager.DashComponentWrapper>(3);
    private QuickActionBuilder qab = new QuickActionBuilder();
    private GestureDetector gestureScanner = new GestureDetector(this);
    private int[] xyGps = new int[2];
    private Handler handler;
    private Runnable runGPSScroll = new Runnable() {
        public void run() {
            // After destroy the task returns without reposting, which ends the self-rescheduling
            // chain.
            if (destroyed) return;
            // Elapsed time since the last manual move. While it is under the delay, the task
            // reposts itself for only the remaining time: with a 5000 ms delay and 2000 ms
            // elapsed, it runs again after 3000 ms.
            long t = System.currentTimeMillis() - ultimoMovimiento;
            if (t < aplicacion.delayGPSScrolling) {
                // sigue rodando
                handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling - t);
            } else {
                // ya no esperamos, volvemos a GPS
                gpsScrolling = true;
                if (tracking) precisionView.setPintaCentro(false);
                modoMedicion = false;
                desactivaLineaUltPunto();
                // While paused, GPS following is still switched back on, but the map is not
                // recentred and the dashboard is not refreshed.
                if (!paused) {
                    if (tracking)
                        Toast.makeText(getApplicationContext(), R.string.gps_enabling_scrolling, Toast.LENGTH_SHORT)
                                .show();
                    if (coordActualesGPS != null) {
                        irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
                    } else {
                        // Without a GPS fix the map recentres on the current map centre, so
                        // coordCentroMapa must be set by the time this runs.
                        irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
                    }
                    actualizaDashboard(2);
                }
            }

        }
    };
    private float oldY;
    private CallMeLocation callMeNewLocation = new CallMeLocation() {
        public void callMe(Location loc) {
            // Fixes that arrive after destroy, or before a map is loaded, are dropped rather than
            // passed on.
            if (destroyed || mapaActual == null) return;
            callBackGPS(loc);
        }
    };
    private boolean wptNavigation;
    private int wptIr = -1;
    private int[] cacheXY;
    private double[] res;
    private ServiceConnection mConnectionStart;
    private ServiceConnection mConnectionStop;
    private ServiceConnection mConnectionRestore;
    private Runnable runVisibiliza;
    private final String defVal;
    private String headingPelon;
    private String heading;
    private String coordenadasObs;
    private String zoomObs;
    private String zoomObsPelon;
    private String zoomObsDec;
    private String nombreMapaObs;
    private String datumObs;
}
