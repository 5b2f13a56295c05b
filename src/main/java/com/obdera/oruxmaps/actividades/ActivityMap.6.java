package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
        MySensorManager.MySensorListener {
    private static final String TAG = "oruxmaps--" + ActivityMap.class.getSimpleName() + "-->";
    private boolean tracking;
    private boolean logging;
    private int zoomActual = 8;
    private boolean quietoparao;
    private boolean viewCursor;
    private Handler handler;
    private TrackLogger trackActual;
    private RutaTracker rutaActual;
    private HeartLogger heartLogger;

    private boolean pulsometroActivo;
    private MapaRaiz mapaActual;
    private int indiceCapaMapaActual;
    private MosaicView mosaicViewMapa;
    private PowerManager.WakeLock lockPantallaSiempreON;
    private TextView textViewScale;
    private LinearLayout lnrLoScale;
    private Location coordActualesGPS;
    private Location coordCentroMapa;
    private View scvDashboard;
    private int tocado;
    private double metrosEscala;
    private boolean gpsExterno;
    private boolean trackingAlInicioLogging;
    private int modoGps;
    private boolean autorrotacionActivada;
    private RotatingViewView brujulaView2;
    private AppStatus aplicacion;
    private int xReal;
    private int yReal;
    private boolean destroyed;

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
            // Only the exact scheme "http" is downloaded. Any failure is logged and dropped.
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
                // A file URI that no longer exists is ignored without a message.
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
        // Every "geo:" is stripped and the rest is split on commas. Only the first two parts are
        // used, as latitude then longitude. For example, "geo:40.4,-3.7" gives lat 40.4 and lon
        // -3.7. Anything glued to the longitude, such as "?z=10", makes parsing fail.
        String[] coord = geo.replaceAll("geo:", "").split(",");
        if (coord.length < 2) return;
        Track ruta = rutaActual.getTrack();
        double lat, lon;
        try {
            lat = Double.parseDouble(coord[0]);
            lon = Double.parseDouble(coord[1]);
        } catch (Exception e) {
            // An unparsable coordinate leaves the route untouched. Nothing has been added yet at
            // this point.
            return;
        }
        // PuntoInteresMapa takes longitude before latitude.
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
     * Returns the location to centre on: a copy of the map centre adjusted by the extras. Returns
     * null when no recognised extra leads to a location.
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
                // The three ways of using points differ only in the method and in the second
                // argument, 0 or 575.
                res = startRutaFromPois(wpts, 575);
            }
        } else {
            double[] targetLat = i.getDoubleArrayExtra("targetLat");
            double[] targetLon = i.getDoubleArrayExtra("targetLon");
            String[] targetName = i.getStringArrayExtra("targetName");
            double[] targetLatP = i.getDoubleArrayExtra("targetLatPoints");
            double[] targetLonP = i.getDoubleArrayExtra("targetLonPoints");
            // Double.MAX_VALUE marks a missing latitude or longitude, so both must be present for
            // the single geocache point to count.
            double latitude = i.getDoubleExtra("latitude", Double.MAX_VALUE);
            double longitude = i.getDoubleExtra("longitude", Double.MAX_VALUE);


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

                        // Points outside ±90 latitude or ±180 longitude are dropped rather than
                        // clamped.
                        if (Math.abs(targetLat[j]) <= 90
                                && Math.abs(targetLon[j]) <= 180) {
                            poi = new PuntoInteresMapa(tr, 0, 0, targetLon[j],
                                    targetLat[j], 0, d, 1, name, "");
                            tr.wayPoints.add(poi);
                            // Targets also form the track line only when no separate line points
                            // were sent.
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

                // Routing is called with 0 before the track is replaced and with 3 after the new
                // route is loaded.
                gestionaRouting(0);
                rutaActual.setTrack(tr);
                rutaCargada(true);
                gestionaRouting(3);
            }
        }
        return res;
    }

    /**
     * A route id above -1 is loaded from storage. Otherwise a route file path is tried. Loading
     * runs on the calling thread, which may be a background thread. Applying the route is posted
     * to the handler.
     */
    private void restoreRoute(Bundle savedInstanceState) {
        long tB = savedInstanceState.getLong("ruta");
        if (tB > -1) {
            final Track tr = Track.cargaTrack(tB, true, true, true);
            if (destroyed || tr == null) {
                safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
            } else
                handler.post(new Runnable() {
                    public void run() {
                        // The activity can be destroyed between the post and this run, so the
                        // check is repeated here.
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

    private void recuperarEstado(final Bundle savedInstanceState) {

        MyLogger.getLogger().log(System.currentTimeMillis() + "-->restoring...\n");
        DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                backMainScreen(-5);
            }
        };
        displayProgressDialog(getString(R.string.recuperandose), null, ocl);

        // Flags are read by position: 0 tracking, 1 logging, 3 tracking at log start, 4 heart
        // monitor. Index 2 is not read here. A missing array ends restoring with code -8, and a
        // missing map ends it with -5.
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

            // "x" holds the longitude and "y" the latitude.
            final double lon = savedInstanceState.getDouble("x");
            final double lat = savedInstanceState.getDouble("y");
            zoomActual = savedInstanceState.getInt("zoom");
            indiceCapaMapaActual = savedInstanceState.getInt("indiceCapaMapaActual");
            aplicacion.autoLoadMap = savedInstanceState.getBoolean("autoLoadMap");
            aplicacion.autoLoadMapAlways = savedInstanceState.getBoolean("autoLoadMapAlways");
            modoGps = savedInstanceState.getInt("gpsStatus");
            String mapName = savedInstanceState.getString("mapa");
            MapaRaiz mr;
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
                if (modoGps != 0) {
                    trackActual.setStatusGps(modoGps);
                }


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
                    // Without logging, the route and track load off the UI thread. The track is
                    // set through the handler, and the dialog is dismissed from this thread once
                    // both loads are done.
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
                        // Tracking restarts with the saved choice of external GPS.
                        gpsExterno = savedInstanceState.getBoolean("externalgps");
                        activaTracking(gpsExterno);
                    }
                }
                placeDashboard();
                resetStatusBar();
            }

        }

    }

    private void restauraPreferenciasUI() {
        //ver barra superior
        if (aplicacion.noStatusBar) {
            // Exactly one of the two full-screen flags is set, and the other is cleared so they
            // never both apply. The map view then re-lays out for the new window size.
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
            // With auto-hide on and the dashboard not hidden, handler message 1 is sent after 10
            // s. Otherwise the dashboard is shown at once.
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

        resetMapMode();
        setModoMapa(aplicacion.modoMapa);


    }

    private void restauraPreferencias() {

        trackActual.resetPreferences();
        rutaActual.resetPreferences();

        if (heartLogger != null)
            heartLogger.resetPreferences();

        //autorrotation
        this.cambiaAutorrotacion(!aplicacion.autorotation);
        autorrotacionActivada = aplicacion.autorotation;
        //CHEQUEA CONFIGURACION SENSOR GPS
        if (logging && aplicacion.minDGPS == 0 && aplicacion.minTGPS == 0) {
            // Dialog 55 is shown only while logging and only when both the minimum GPS distance
            // and the minimum GPS time are zero.
            showDialog(55);
        }
        //wake screen
        if (lockPantallaSiempreON != null && lockPantallaSiempreON.isHeld()) {
            lockPantallaSiempreON.release();
        }

        PowerManager pM =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        lockPantallaSiempreON = pM.newWakeLock(aplicacion.wake_screen,
                this.toString());

        // activar bloqueo pantalla si tracking activo y opcion siempre activo
        if (tracking && aplicacion.alwaysOnOnLogging
                && !lockPantallaSiempreON.isHeld()) {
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


    private void cargaMapaOnline(final String name, final int nivel, boolean activaTracking) {
        MapaRaiz mc = aplicacion.mapasOnManager.getMapa(name, aplicacion.sdcard + "/oruxmaps/mapfiles/");
        if (mc != null) {
            // If the requested map is already the current one, nothing happens, and tracking is
            // not started either.
            if (mc == mapaActual) return;
            cargaMapa(mc, nivel, false, coordCentroMapa, null);
            if (activaTracking && !tracking)
                c_start_gps();

        } else {
            backMainScreen(-5);
            Log.w(TAG, "cargaMapaOnline no encuentra mapa");
        }

    }

    private void cargaMapaOffline(final long id) {
        // The first map with a matching id is loaded. With no match, nothing happens.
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
            int nivel = mc.restoreLastPosition(aqui);
            // -1 means no saved position. The map then opens at layer 0 with no centre given.
            if (nivel != -1)
                cargaMapa(mc, nivel, false, aqui, null);
            else
                cargaMapa(mc, 0, false, null, null);
        }
    }

    /**
     * Blocks a worker thread until the first location fix arrives, then loads the best offline map
     * for that spot. The worker's run() is synchronized, so it holds its own monitor and may wait
     * on it. The callback wakes it with interrupt(), not notify().
     */
    private void cargaMapaAqui() {
        // waits until the first location fix arrives through the callback below
        final Thread hiloTrabajador = new Thread() {
            // If the fix has already arrived, the wait is skipped. An interrupt that lands before
            // wait() stays pending and makes wait() throw at once. The exception is swallowed on
            // purpose: being woken is the signal.
            public synchronized void run() {
                if (coordActualesGPS == null) {
                    try {
                        Thread.currentThread().wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Cancelling the dialog also interrupts the thread while no fix has been stored,
                // so this check is what keeps a cancelled wait from loading a map.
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
                // The callback removes itself later through the handler, not from inside its own
                // invocation.
                final CallMeLocation o = this;
                handler.post(new Runnable() {

                    public void run() {
                        trackActual.borraCallMe(o);
                    }
                });
            }

        };
        // A result of 1 skips the wait and goes to handler message 14. Any other result shows a
        // cancellable wait dialog and only then starts the worker.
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

    private void cargaMapaAqui(final double lat, final double lon, final boolean startTracking) {
        final MapaRaiz mc = aplicacion.mapasOffManager.mapaAquiMejor(lon, lat);

        if (mc != null) {
            final Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(lat);
            loc.setLongitude(lon);

            int nivel = mc.restoreLastPosition(loc);
            if (nivel != -1)
                cargaMapa(mc, nivel, false, loc, null);
            else
                cargaMapa(mc, indiceCapaMapaActual, false, loc, null);

            handler.post(new Runnable() {

                public void run() {
                    // Tracking was started just to get a fix. If the activity is finishing, it is
                    // stopped here instead of being kept running.
                    if (!isFinishing()) {
                        if (startTracking && !tracking)
                            c_start_gps();
                    } else {
                        trackActual.terminaTracking(0);
                    }
                }
            });
        } else {
            // No offline map covers the point; handler message 9 is sent.
            handler.sendEmptyMessage(9);
        }
    }


    private void cargaMapaDistintoActual() {
        double lat = coordCentroMapa.getLatitude();
        double lon = coordCentroMapa.getLongitude();
        // Leaves the map as it is when the centre longitude is not finite.
        if (Double.isInfinite(lon) || Double.isNaN(lon))
            return;

        // The search uses capaInicio plus the layer's nivelCapa, while only nivelCapa is passed
        // on. For example, 2 + 13 searches at 15 but passes 13.
        ArrayList<MapaRaiz> mapas = aplicacion.mapasOffManager
                .mejorMapaAquiNoActual(lon, lat, mapaActual, mapaActual.capaInicio
                        + mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
        cargaMapaDistintoActual(mapas, mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
    }


    private void cargaMapaDistintoActual(ArrayList<MapaRaiz> mapas, int nivel) {

        // No other map means the view returns to xReal, yReal. One map loads directly, at layer 0
        // when it has no layers. More than one map opens a chooser.
        int cont = mapas.size();
        if (cont == 0) {
            mosaicViewMapa.irXY(xReal, yReal);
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

    private void seleccionaMapaOffline(final ArrayList<MapaRaiz> mapas, final int nivel, int cont) {

        final String[] datos = new String[cont];
        for (int i = 0; i < cont; i++) {
            datos[i] = mapas.get(i).mapName;
        }
        // quietoparao stays true while the chooser is open. It is cleared on cancel or when
        // loading the picked map fails.
        quietoparao = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.intro_mapa));
        builder.setItems(datos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The pick is looked up again by name, so the map loaded is whatever mapaAqui
                // returns for that name.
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
                // Cancelling undoes the digital zoom and returns the view to xReal, yReal.
                hacerZoomUpDigital(0);
                mosaicViewMapa.irXY(xReal, yReal);
            }
        });

        final AlertDialog dialogo = builder.create();
        dialogo.show();
    }




}
