package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore.Images;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.WaypointExtension;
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
import com.obdera.oruxmaps.utilidades.PrefManager;
import java.io.File;
import java.util.ArrayList;
import net.londatiga.android.CustomPopupWindow;

public class ActivityMap extends Activity implements
        GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {

    private AppStatus aplicacion;
    private PowerManager.WakeLock lockPantallaSiempreON;
    private Handler handler;
    private View scvDashboard;
    private LinearLayout lnrLoDashUp;
    private LinearLayout lnrLoScale;
    private TextView textViewScale;
    private TextView tex_website;
    private MosaicView mosaicViewMapa;
    private Uri photoUri;
    private View buttonMenu;
    private CustomPopupWindow qa;
    private HeartLogger heartLogger;
    private double[] res;
    // ************ Actividad (estado)
    private boolean paused;
    private boolean destroyed;
    private boolean tracking;
    private boolean liveTracking;
    private boolean logging;
    private boolean geocaching;
    private boolean routing;
    private boolean wptNavigation;
    private boolean gpsExterno;
    private boolean rotarMapaConBrujula;
    private boolean rotarMapaDireccionArriba;
    private boolean pulsometroActivo;
    private boolean cargandoMapa;
    private boolean muestraBrujula;
    private boolean autorrotacionActivada;
    private boolean varioOn;
    private int xReal;
    private int yReal;
    /**
     * -1 means no waypoint is pending.
     */
    private int wptIr = -1;
    private int derivaPlano;
    private TrackLogger trackActual;
    private Location coordActualesGPS;
    private Location coordCentroMapa;
    // ************ Mapa
    private MapaRaiz mapaActual;
    private int indiceCapaMapaActual;
    // Objetos Ruta
    private RutaTracker rutaActual;
    // Objetos tracking
    private ViewCursor centroView;
    private RotatingView brujulaView;
    private RotatingViewView brujulaView2;
    private PrecisionView precisionView;
    private LineToPositionView lineToPositionView;
    private LineToPositionView lineToNextWpt;
    private Dialog progressDialog;
    private MapSelectorView pint;
    // Text View
    private TextView textViewDistancia;
    // Tiempo ultima pulsacion
    private long lastTimeBack;
    private CallMeLocation callMeNewLocation = new CallMeLocation() {
        @Override
        public void callMe(final Location location) {
            // Fixes are ignored after destruction or when no map is loaded.
            if (destroyed || mapaActual == null)
                return;
            callBackGPS(location);
        }
    };
    /**
     * Starting zoom level. onResume treats 8 as unchanged.
     */
    private int zoomActual = 8;
    // Interface
    private ArrayList<DashboardManager.DashComponentWrapper> dash_comp = new ArrayList<>();
    private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp = new ArrayList<>(3);

    private QuickActionBuilder qab = new QuickActionBuilder();
    private ServiceConnection mConnectionRestore, mConnectionStop, mConnectionStart;

    private View[] statusBar;
    private FrameLayout lnrLoDown;
    private LinearLayout lnrLoUp;
    private LinearLayout lnrLoDashboard;
    private ViewGroup lnrLoLeft;
    private ViewGroup lnrLoRight;
    private LinearLayout lnrLoUpWrapper;
    // ************ Manejadores

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While logging, back only shows a toast and the key is not consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && logging) {
            Toast.makeText(getApplicationContext(),
                    R.string.disable_logging, Toast.LENGTH_LONG).show();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !logging) {
            // A second back press within 4000 ms leaves the map. The first press only records the
            // time, shows a hint and consumes the key.
            if (System.currentTimeMillis() - lastTimeBack < 4000) {
                mosaicViewMapa.reciclaBitmaps();
                // The last map, centre and layer are saved before leaving, and the tile cache is
                // emptied.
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
            // The D-pad pans the map by 10 pixels through the scroll handler. The events are null,
            // so onScroll must not use them.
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
        switch (requestCode) {
            // *******************Vuelta de preferencias
            case 0:
                boolean autorotacionTemp = aplicacion.autorotation;
                boolean autorotacionTemp2 = autorrotacionActivada;
                aplicacion.restorePreferences();
                // Runs only when the autorotation preference was left unchanged but the current
                // rotation state differs from it. The current state is then re-applied after
                // restorePreferences has reloaded the preference.
                if (autorotacionTemp == aplicacion.autorotation && autorotacionTemp != autorotacionTemp2)
                    cambiaAutorrotacion(autorrotacionActivada);
                restauraPreferencias();
                restauraPreferenciasUI();
                placeDashboard();
                placeButtons();
                resetCentroView();
                setCursor(aplicacion.modoCursor);
                break;
            case 1234321:
                if (resultCode == 1) {
                    activaHeartRate();
                } else {
                    handler.sendEmptyMessage(53332);
                }
                // continúa con la comprobación de logging
            case 98:
                // Keeps the logging flag in step with trackActual. Logging implies tracking, and
                // the callback is registered so new fixes reach this activity.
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
            case 666:
                cambioWpts = true;
                if (data != null) {
                    // The result code selects the payload. 363 is one track ("track"), 364 a route
                    // ("route"), 33633 several tracks ("tracks"), 636/696 waypoints ("wpts") and
                    // 686/575 a route built from waypoints ("ruta").
                    if (resultCode == 363) {
                        // A track is not loaded while logging is active.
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
                if (data != null) {
                    if (data.getBooleanExtra("newMap", false)) {
                        restauraBaseDatosMapas();
                    }
                }
                break;
            // *******************Cargar WPT
            case 4554:
                if (data != null) {
                    long wpt_id = data.getLongExtra("wpt_id", -1);
                    if (wpt_id > -1) {
                        PuntoInteresMapa mp = PuntoInteresMapa.poiFromDB(wpt_id);
                        // Only a waypoint actually found in the database is added and centred on.
                        if (mp != null && mp.id > -1) {
                            trackActual.anyadeWpt(mp, false);
                            mp.updateFromDB();
                            if (mapaActual != null)
                                irLatLon(mp.lat, mp.lon);
                        }
                    } else {
                        double lat = data.getDoubleExtra("lat", Double.NaN);
                        double lon = data.getDoubleExtra("lon", Double.NaN);
                        // The sum is NaN if either extra is missing, so one check covers both
                        // coordinates.
                        if (!Double.isNaN(lat + lon)) {
                            if (data.getBooleanExtra("directto", false)) {
                                // Direct-to goes through the same path as an external geo: URI.
                                cargaGeo(true, "geo:" + lat + "," + lon, false);
                            } else {
                                if (mapaActual != null)
                                    irLatLon(lat, lon);
                                // A zero-length scroll while tracking refreshes the map state
                                // after the jump.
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
            case 99999:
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
                if (f != null && f.exists() && f.length() > 0) {
                    // The image is attached to the most recently added waypoint. With no
                    // waypoints, the image is dropped.
                    final int cont = trackActual.track.wayPoints.size();
                    if (cont > 0) {
                        final PuntoInteresMapa poi = trackActual.track.wayPoints.get(cont - 1);
                        final WaypointExtension wptExt = new WaypointExtension(WaypointExtension.TIPO.IMAGEN, f.getAbsolutePath(), 0);
                        poi.extensiones.add(wptExt);
                        poi.updateFromDB();
                    }
                }
                // Always cleared, whether or not an image was attached, so the next gallery result
                // cannot reuse a stale URI.
                photoUri = null;
                break;
            case 45678:
                if (resultCode == RESULT_OK && data != null) {
                    String filename = data.getData().getPath();
                    if (filename != null)
                        cargaRuta(null, filename, null, false);
                }
                break;
            case 7766677:
                int res = BluetoothService.isBTEnabled();
                if (res == 0)
                    //No ha sido cancelado
                    if (aplicacion.externalGpsMac.length() == 17)
                        //Si hay un GPS seleccionado
                        GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
                break;
            case 8778778:
                if (resultCode == 99) {
                    // A map name means an online map; otherwise the id of an offline map is used.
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

        // Waypoint changes are written to the database only for a track that has an id.
        if (cambioWpts && trackActual.track.id != -1)
            trackActual.track.actualizaWptsBD(handler);
        mosaicViewMapa.invalidate();
    }

    private Location loadPois(long[] t, int resultCode) {
        Location res = null;
        if (t != null && t.length > 0) {
            Toast.makeText(getApplicationContext(),
                    R.string.proceso_largo, Toast.LENGTH_SHORT).show();
            if (!rutaActual.isRutaLoaded()) {
                rutaActual.setTrack(new Track());
            }

            // Remembers the index of the first waypoint about to be added. With 5 existing
            // waypoints and 3 loaded, wptIr is 5 and the returned location is the sixth waypoint.
            // If nothing is added, the result stays null.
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
            // Goes back to the -1 sentinel once the ruta has been set up.
            wptIr = -1;
            // 696 also makes the loaded waypoints visible.
            if (resultCode == 696)
                muestraWpts(1);
            // Recomputes the remaining distance, because the waypoint list changed while
            // navigating.
            if (wptNavigation)
                rutaActual.resetDistanciaFinalWptNav();
        }
        return res;
    }

    private Location startRutaFromPois(long[] t, int resultCode) {
        Location res = null;
        if (t != null && t.length > 0) {
            Toast.makeText(getApplicationContext(),
                    R.string.proceso_largo, Toast.LENGTH_SHORT).show();
            Track temp = new Track();
            PuntoInteresMapa.addPuntosFromDB(temp.wayPoints, t);
            ArrayList<PuntoTrack> ptm = new ArrayList<>();
            temp.anyadeSegmento();
            // The list is attached before it is filled. Because it is the same list, the segment
            // ends up with one point per waypoint, in order, each with time 0.
            temp.trkActual.trackPoints = ptm;
            for (PuntoInteresMapa wpw : temp.wayPoints) {
                ptm.add(new PuntoTrack(wpw.lon, wpw.lat, wpw.alt, 0L));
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
            // 575 starts guidance and logging right away; 686 only opens a dialog.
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
     * Starting the service as well as binding keeps it alive after this activity unbinds. The
     * connection object decides what happens once it is bound.
     */
    private void startService() {
        Intent i = new Intent(ActivityMap.this, GpsService.class);
        startService(i);
        bindService(new Intent(ActivityMap.this, GpsService.class),
                mConnectionStart, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only binds, without starting the service. mConnectionStop does the stopping once connected.
     */
    private void stopService() {
        bindService(new Intent(ActivityMap.this, GpsService.class), mConnectionStop,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Same start and bind as startService, but with mConnectionRestore so the state held by the
     * service is taken back.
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
        super.onPause();
        saveState();
        if (qa != null) {
            qa.dismiss();
            qa = null;
        }
        if (mapaActual != null) {
            mapaActual.getDownloader().pause();
            // The downloader must not post to this activity while it is paused. onResume hands it
            // back through retomaDownloaderHandler.
            mapaActual.getDownloader().setHandler(null);
            mosaicViewMapa.reciclaBitmaps();
            mosaicViewMapa.setDibujate(false);
        }
        paused = true;
        if (logging) {
            final Notification notification = new Notification(
                    R.drawable.logginggrey, getText(R.string.msg_logging),
                    System.currentTimeMillis());
            if (aplicacion.ledNotify) {
                // ARGB colour with full alpha. The LED is on for 200 ms and off for 4000 ms.
                notification.ledARGB = 0xff995171;
                notification.ledOnMS = 200;
                notification.ledOffMS = 4000;
                // Replaces any other flags, leaving only the light flag.
                notification.flags = Notification.FLAG_SHOW_LIGHTS;
            }
            final Intent notificationIntent = new Intent(this, ActivityMap.class);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            notification.setLatestEventInfo(getApplicationContext(), "OruxMaps",
                    getText(R.string.msg_logging), contentIntent);
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification id 1 is the one onResume cancels.
            mNotificationManager.notify(1, notification);
        } else {
            if (tracking) {
                if (!routing && !wptNavigation && !geocaching) {
                    trackActual.pause();
                    desactivaTracking();
                    // desactivaTracking runs before this, so the flag is set back afterwards.
                    // onResume then sees tracking still set and restarts GPS updates. This
                    // pause-and-restart happens only for plain tracking; routing, waypoint
                    // navigation and geocaching keep the GPS running while paused.
                    tracking = true;
                }
            }
        }
        if (!logging) {
            if (pulsometroActivo) {
                desactivaHeartRate();
                // Same pattern as tracking: the heart rate monitor is stopped, but the flag is
                // kept set so onResume reconnects it. This only happens when not logging.
                pulsometroActivo = true;
                heartLogger.setUIHandler(null);
            }
            if (varioOn) {
                c_startVario();
                // varioOn is set back after c_startVario so onResume knows to restart the vario.
                // onResume clears the flag before calling c_startVario again, matching this order.
                varioOn = true;
            }
        }
        if (muestraBrujula || rotarMapaConBrujula)
            desactivaSensorBrujula();
        if (lockPantallaSiempreON.isHeld()) {
            lockPantallaSiempreON.release();
        }
        handler.removeMessages(18);
        trackActual.setUIHandler(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deleteState();
        if (mapaActual != null) {
            // resume returns false when the map source cannot be reopened. The fallback to the
            // default online map is posted to the handler, so it runs after onResume has returned.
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
                // Drawing stays off while a map is still loading.
                if (!cargandoMapa) {
                    mosaicViewMapa.setDibujate(true);
                }
            }
        }

        paused = false;
        trackActual.setUIHandler(handler);
        if (pulsometroActivo)
            heartLogger.setUIHandler(handler);
        // Heading-up mode: the map angle is the current bearing plus the plane drift.
        if (rotarMapaDireccionArriba)
            mosaicViewMapa.setAngulo(derivaPlano + trackActual.rumbo);
        if (logging) {
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(1);
            // The last known fix is replayed so the view is current before new fixes arrive.
            if (coordActualesGPS != null) {
                callBackGPS(coordActualesGPS);
            }
            startService();
        } else {
            if (tracking) {
                // GPS is restarted only if updates are not already being requested. An external
                // GPS reconnects only when Bluetooth reports 0 (enabled); otherwise tracking is
                // turned off.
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

            irXY(xReal, yReal);
            // 8 is the initial zoom level, so zoom is only re-applied after it has been changed.
            if (zoomActual != 8)
                hacerZoom(zoomActual);
            actualizaDashboard(63);
        }
        // The wake lock is taken only while tracking with the always-on option. onPause releases
        // it.
        if (tracking && aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()) {

            lockPantallaSiempreON.acquire();
        }
        if (muestraBrujula || rotarMapaConBrujula)
            activaSensorBrujula();

        resetStatusBar();
    }

    @Override
    protected void onDestroy() {
        // Set first so that callMeNewLocation drops any fix that arrives while the activity is
        // being torn down.
        destroyed = true;
        if (mosaicViewMapa != null)
            mosaicViewMapa.liberaRecursos();
        if (mapaActual != null && mapaActual.getDownloader() != null) {
            mapaActual.getDownloader().closeSource();
            mapaActual.getDownloader().setHandler(null);
            mapaActual.getDownloader().setCacheSize(0);
            // The downloader is detached only for offline maps; online maps keep theirs.
            if (!mapaActual.online)
                mapaActual.setDownloader(null);
        }

        trackActual.setUIHandler(null);
        // Detaches drawable callbacks and child views so the view tree no longer points back at
        // this activity.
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
     * Recursive. Children are cleaned before their parent removes them. The view passed in must
     * not be null.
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
}
