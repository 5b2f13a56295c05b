package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.Botonator;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.VersionWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener,
		Observable, MySensorManager.MySensorListener {

	private static final String TAG = "oruxmaps--"
			+ ActivityMap.class.getSimpleName() + "-->";

	private AppStatus aplicacion;

	private Location coordActualesGPS;
	private Location coordCentroMapa;

	private boolean geocaching;

	private boolean logging;

	private MapaRaiz mapaActual;

	private boolean muestraCache;

	private boolean muestraRuta;

	private RutaTracker rutaActual;
	private TrackLogger trackActual;

	private boolean tracking;

	private MosaicView mosaicViewMapa;
	private LinearLayout lnrLoUp;
	private FrameLayout lnrLoDown;

	private ViewGroup lnrLoRight;
	private ViewGroup lnrLoLeft;
	private MySensorManager mySensorManager;

	private int altoPantalla;
	private int anchoPantalla;
	private int altoPantallaR;
	private int anchoPantallaR;

	private int anguloRotacionPantalla;

	private Handler handler;

	private CallMeLocation callMeNewLocation = new CallMeLocation() {

		@Override
		public void callMe(Location location) {
			// Location fixes that arrive after destroy, or before any map is loaded, are dropped.
			if (!destroyed && mapaActual != null)
				callBackGPS(location);

		}

	};

	private long lastTimeTouchView;

	private void c_rutaLoad() {
		Intent i = new Intent("org.openintents.action.PICK_FILE");
		i.setData(Uri.fromFile(new File(aplicacion.directorioRutas)));
		try {
			// If no app handles the pick-file action, the exception falls back to the built-in
			// route selector.
			startActivityForResult(i, 45678);
		} catch (Exception e) {
			seleccionaRuta();
		}

	}

	private void c_rutainv() {
		// Routing actions: 1 invert route, 4 route alarm, 5 waypoint alarm, 6 next waypoint, 7
		// previous waypoint.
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
		// Preference pages: 0 maps, 1 waypoints, 2 tracks; the tools button passes -1.
		openPreferences(0);

	}

	private void c_pref_tracks() {
		openPreferences(2);

	}

	private void c_pref_wpts() {
		openPreferences(1);

	}

	private void placeButtons() {

		// remove previous buttons
		lnrLoUp.removeAllViews();
		lnrLoDown.removeAllViews();
		lnrLoRight.removeAllViews();
		lnrLoLeft.removeAllViews();
		// region buttons bar
		if (aplicacion.oldFlavour) {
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

		int cont;
		// The last argument of purge numbers the bar: 0 top, 1 bottom, 2 left, 3 right. The top
		// bar is purged only in the old flavour; otherwise placeUpButtons fills it.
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
		// Final because the long-click listener calls performClick on these two views.
		final View buttonTrack = findViewById(R.id.enable_tracklog_button);

		// region buttons listener
		View.OnClickListener bocl = new View.OnClickListener() {
			public void onClick(View v) {
				// Records the time of the last button use.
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

				case R.id.button_doroute:
					// With no route or cache shown this loads a route; with a route shown outside
					// geocaching it opens dialog 699, otherwise dialog 599.
					if (!muestraRuta && !muestraCache) {
						c_rutaLoad();
					} else {
						if (muestraRuta && !geocaching) {
							showDialog(699);
						} else
							showDialog(599);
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

				case R.id.button_chart:
					// With no track in the route tracker the stats screen opens for the main track
					// directly; otherwise dialog 5559 asks which track.
					if (rutaActual.getTrack() == null) {
						Intent enableIntent = new Intent(ActivityMap.this,
								ActivityStats.class);
						enableIntent.putExtra("mainTrack", true);
						startActivity(enableIntent);
					} else {
						showDialog(5559);
					}
					break;

				case R.id.zoom_mas_button:
					// A click zooms by the zoom_keys step, while a long press zooms by 5.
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
				case R.id.enable_gps_button:
					// While tracking, a long press acts like a click on the GPS button; otherwise
					// it starts the external GPS.
					if (tracking)
						buttonGpsEnabled.performClick();
					else
						c_start_gps_ext();
					break;
				case R.id.enable_tracklog_button:
					// When not logging, a long press starts logging with heart rate; when logging
					// it acts like a click.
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
					// Unhandled ids return false so the long press is not consumed.
					return false;
				}
				return true;
			}};
		// endregion
		
		View buttonZoomIn = findViewById(R.id.zoom_mas_button);
		View buttonZoomOut = findViewById(R.id.zoom_menos_button);
		// Every lookup is null-checked, since the inflated layouts vary with flavour and size and
		// purge may remove buttons.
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
			// The long-press options for GPS and track logging are only wired when versionAndroid
			// is at least 5.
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
			// The layer name is passed in a layar: URI; any failure to start it, including no app
			// to handle it, shows an error toast.
			i.setData(Uri
					.parse("layar://" + layar));

			startActivity(i);
		} catch (Exception e) {

			safeToast(R.string.error_layars, Toast.LENGTH_LONG);
		}
	}

	private void nuevoMapa() {
		Intent i = new Intent(this, ActivityMapSelector.class);
		i.putExtra("online", mapaActual.online);
		// Request code 8778778 identifies the map selector result; the current map's online flag
		// is passed along.
		startActivityForResult(i, 8778778);
	}

	private void setDisplaySize() {
		
		Display d = getWindowManager().getDefaultDisplay();
		// The R fields hold the full display size; the others hold the map view size.
		anchoPantallaR = d.getWidth();
		altoPantallaR = d.getHeight();
		anchoPantalla = mosaicViewMapa.getWidth();
		altoPantalla = mosaicViewMapa.getHeight();

		// Above version 7 the real display rotation is read; below it, a landscape map view is
		// taken as 90 degrees.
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

			// Re-centres on the same point, since the size change moves the view.
			if (mapaActual != null && coordCentroMapa != null)
				irLatLon(coordCentroMapa.getLatitude(),
						coordCentroMapa.getLongitude());

	}

	private void restauraBaseDatosMapas() {
		final Thread hiloTrabajador = new Thread() {
			public void run() {
				try {
					// Rebuilds the map database from the maps directory off the UI thread; a
					// failure only shows a toast, and the progress dialog is dismissed either way.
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
				// Cancelling the rebuild dialog leaves the map screen with code -5.
				backMainScreen(-5);
			}
		};

		displayProgressDialog(getString(R.string.generando_mapdb), null, ocl);
		hiloTrabajador.start();
	}

	private void restauraBaseDatosMapas(final boolean isInit, final Bundle bun) {
		final Thread hiloTrabajador = new Thread() {
			public void run() {
				aplicacion.mapasOffManager.reiniciaMapasDesdeBaseDatos();
				dismissDialog();
				// Posted to the handler so the state is rebuilt on the UI thread once the database
				// is ready; skipped if the activity is finishing or this is not the initial load.
				handler.post(new Runnable() {
					public void run() {
						if (!isFinishing() && isInit) {
							// With no saved bundle the map comes from the launching intent;
							// otherwise the saved state is restored.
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

	private void nuevaInstanciaActividad() {
		Intent i = getIntent();
		String action = i.getAction();
		Location togo;
		// No action/Launcher
		if (action == null) {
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

			boolean res = i.getBooleanExtra("fromRadar", false);
			// Coming from the radar while the track logger still runs but this activity is not
			// logging: re-attach the location callback and restore the logging state, service,
			// status bar and dashboard.
			if (res && !logging && trackActual.isLogging()) {
				if (!tracking)
					tracking = true;
				trackActual.anyadeCallMe(callMeNewLocation);
				logging = true;
				startService();
				resetStatusBar();
				placeDashboard();
			}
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
			togo = cargaExtrasIntent(i);

			String name = i.getStringExtra("map_name");

			// With no map name the default map is used, and GPS centring is asked for only when
			// the intent gave no position.
			if (name == null) // Bad name, will go to generic
				cargaDefaultMapaOnline(togo == null, togo);
			else {
				coordCentroMapa
						.setLatitude(aplicacion.ultimoMapa_lat / 1E7D);
				coordCentroMapa
						.setLongitude(aplicacion.ultimoMapa_lon / 1E7D);
				cargaMapaOnline(name, aplicacion.ultimoMapa_zoom, false);
			}
		} else if (Intent.ACTION_VIEW.equals(action) && i.getData() != null) {
			Uri gpx = i.getData();
			String pro = gpx.getScheme();
			// Over http the GPX is streamed into the route loader; any failure is only logged.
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
				// A file URI is loaded only if the file exists.
				File f = new File(gpx.getPath());
				if (f.exists())
					cargaRuta(null, f.getAbsolutePath(), null, false);
			} else if ("geo".equals(pro)) {
				cargaGeo(true, gpx.toString(), true);
			}
			// After loading, the map centres on the first track point, else the first waypoint,
			// else the default online map.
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

	private void cargaDefaultMapaOnline(boolean gps, Location togo) {
		Intent i = getIntent();
		String mapNum = aplicacion.ultimoMapa;
		int mapZoom = aplicacion.ultimoMapa_zoom;

		double lat, lon;
		if (togo == null) {
			// Double.MAX_VALUE stands for a missing extra; it fails the range check, so the map
			// falls back to the last saved centre.
			lat = i.getDoubleExtra("latitude", Double.MAX_VALUE);
			lon = i.getDoubleExtra("longitude", Double.MAX_VALUE);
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

	private void abrirSearchActivity(String queryString, double lat,
			double lon) {
		Intent i = new Intent(this, ActivitySearch.class);
		i.putExtra("lat", lat);
		i.putExtra("lon", lon);
		i.putExtra("cadena", queryString);
		// Request code 4554 identifies the search result, which is searched around the given
		// point.
		startActivityForResult(i, 4554);

	}

	
}
