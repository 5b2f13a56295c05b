package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.dsi.ant.antplusdemo.ANTPlusDemo;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.QuickActionBuilder;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.CameraLocator;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;
import java.util.Date;

/**
 * Map screen. Each c_ method runs one action chosen from the quick action menus that the top
 * buttons open.
 */
public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
		MySensorManager.MySensorListener {

	private RutaTracker rutaActual;

	private MapaRaiz mapaActual;

	private boolean tracking, liveTracking, wptNavigation, logging, geocaching,
			multitracking, pulsometroActivo, trackingAlInicioLogging,
			modoMedicion, hand_scroll, routeMode, modoNoche, varioOn,
			okliveTracking;

	private int indiceCapaMapaActual;
	private AppStatus aplicacion;
	private long lastTimeTouchView;

	// *********************** Views *******************************

	private MosaicView mosaicViewMapa;

	private LinearLayout lnrLoUp;
	private View buttonMenu;

	private TrackLogger trackActual;

	// ************** Procesos ***********************

	private Handler handler;

	// **************** Utilidades ********************
	private QuickActionBuilder qab = new QuickActionBuilder();

	private interface Command {
		void execute();
	}

	private static final int REQUEST_PHOTO = 99999;

	private Uri photoUri;

	// *********** Seguimiento por el GPS *********************************
	private long ultimoMovimiento;

	// ****************** Variables globales de la actividad ************

	private Location coordActualesGPS;
	private Location coordCentroMapa;

	private double[] res;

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
				// With no map loaded, every top button does nothing.
				if (mapaActual == null)
					return; // En caso de no haber mapa no hace nada
				QuickActionBuilder.ToolKit tk;
				ActivityMap.this.lastTimeTouchView = System.currentTimeMillis();
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();

				// Each button builds its menu from a fresh Status. Ids not listed here are
				// ignored.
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
		mapaActual.lockDownloads = !mapaActual.lockDownloads;
	}

	private void c_nightMode() {

		WindowManager.LayoutParams lp = getWindow().getAttributes();

		if (modoNoche) {
			modoNoche = false;
			// -1 removes the brightness override, so the system setting applies again.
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
	 * Perspective toggles between 0 (flat) and 30.
	 */
	private void c_twk3D() {		
		if (mosaicViewMapa.getPerspectiva() > 0)
			mosaicViewMapa.setPerspectiva(0.0f);
		else mosaicViewMapa.setPerspectiva(30.0f);
	}
	
	private void c_mapDatum() {
		showDialog(4445);
	}

	private void c_areaCalculator() {
		StringBuilder msg = new StringBuilder();

		double area;

		// With no current track the track section is left out. If there is no route either, the
		// dialog shows an empty message.
		if ((trackActual == null) || (trackActual.track.trkActual) == null) {

		} else {
			area = Utilities
					.calculaArea(trackActual.track, MapaRaiz.utm);
			msg.append(getString(R.string.calcula_area_track)).append("\n");
			// Areas above 1,000,000 m2 are shown in km2; for example, 2,500,000 m2 becomes 2.5
			// km2. Exactly 1,000,000 stays in m2.
			if (area > 1000000)
				msg.append(StringUtilities.df2.format(area / 1000000)).append(" ")
						.append(getString(R.string.km2)).append("\n\n");

			else
				msg.append(StringUtilities.df2.format(area)).append(" ")
						.append(getString(R.string.m2)).append("\n\n");
		}

		// rutaActual is expected to be non-null here. Only a route with at least one segment is
		// measured.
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
	 * Leaving for the main menu is refused while logging, because this activity is finished below.
	 * Otherwise the map bitmaps are recycled, the position and layer are saved both in preferences
	 * and on the map, and the download cache is set to 0 before tracking is stopped.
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
			// Requests garbage collection and waits 100 ms before the menu activity starts. An
			// interrupt only shortens the wait.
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

	private void c_wptGeos() {
		Intent i = new Intent(this, ActivityCaches.class);
		i.putExtra("lat", coordCentroMapa.getLatitude());
		i.putExtra("lon", coordCentroMapa.getLongitude());
		startActivityForResult(i, 666);
	}

	/**
	 * Backtracking needs a track that has a database id. Routing is cleared before the track id is
	 * passed to cargaRuta.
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
	 * Starting live tracking goes through dialog 1111. Stopping it is immediate.
	 */
	private void c_liveTracking() {
		if (!liveTracking) {
			showDialog(1111);
		} else {
			trackActual.stopService(TrackLogger.SERVICE.LIVETRACKING);
			liveTracking = false;
			Toast.makeText(getApplicationContext(), R.string.stop_livetracking,
					Toast.LENGTH_LONG).show();
		}
		resetStatusBar();

	}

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

	private void c_mapResume() {
		Intent i = new Intent(this, ActivityMapDownloader.class);
		i.putExtra("mapa", mapaActual.mapName);
		i.putExtra("continuar", true);
		startActivityForResult(i, 9889);
	}

	private void c_mapGoto() {
		showDialog(16);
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

	private void c_wptPhoto() {
		double alt = 0;
		// Altitude is taken from the GPS fix only when the map centre equals it exactly (plain
		// double comparison). In every other case the waypoint gets altitude 0.
		if (coordActualesGPS != null
				&& coordActualesGPS.getLatitude() == coordCentroMapa
						.getLatitude()
				&& coordCentroMapa.getLongitude() == coordActualesGPS
						.getLongitude()) {
			alt = coordActualesGPS.getAltitude();
		}
		// The name is "WPT" plus the current waypoint count plus one, formatted with formatter000.
		// With 4 waypoints the number formatted is 5.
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
		// The waypoint is stored and added to the track before the camera opens, so it remains
		// even if no photo is returned.
		poi.createInDB();

		trackActual.anyadeWpt(poi, false);

		photoUri = CameraLocator.getCameraImages(ActivityMap.this);
		// Without a camera target URI the user picks an existing image instead. Both paths use
		// REQUEST_PHOTO, so the result is handled the same way.
		if (photoUri == null) {
			Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
			mediaChooser.setType("image/*");
			startActivityForResult(mediaChooser, REQUEST_PHOTO);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			// If the capture intent cannot start, this falls back to the image chooser.
			try {
				startActivityForResult(intent, REQUEST_PHOTO);
			} catch (Exception e) {
				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("image/*");
				startActivityForResult(mediaChooser, REQUEST_PHOTO);
			}
		}

	}

	private void c_twkMeasure() {

		// Entering measure mode stops auto-scrolling and draws the line to the last point.
		modoMedicion = !modoMedicion;
		if (modoMedicion) {
			desactivaScrolling(true);
			activaLineaUltPunto();
			actualizaDashboard(0);

		} else {
			// GPS scrolling resumes only when tracking is on and scrolling is not manual. The
			// callback is removed before posting so that only one instance of runGPSScroll is
			// queued.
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
		showDialog(1122);
	}

	/**
	 * While tracking, manual scrolling and GPS scrolling replace each other. When not tracking,
	 * only the flag changes.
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
		// No layars shows a toast, one layar opens directly, and several open a selection dialog.
		if (layars.length == 0) {
            safeToast(R.string.no_layars, Toast.LENGTH_LONG);
		} else if (layars.length == 1) {
			openLayar(layars[0]);
		} else {
			showDialog(7777);
		}
	}

	private void c_toolStatus() {
		Intent i;
		// The radar is shown only when navigating to a waypoint or cache that exists. Otherwise
		// the GPS status app is opened.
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

	private void c_toolRadar() {
		Intent enableIntent = new Intent(this, ActivityTripComputer2.class);
		enableIntent.putExtra("fromMap", true);
		startActivityForResult(enableIntent, 98);
	}

	private void c_wptMng() {
		// Waypoint, track and route management are ignored in route mode.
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

	private void c_deleteTrack() {
		if (logging) {
            safeToast(R.string.error_clean, Toast.LENGTH_LONG);
        } else {
			showDialog(11);
		}
	}

	/**
	 * Starts a new log directly when forced, when the heart rate monitor is active, or when no
	 * track has started yet. Otherwise dialog 1 asks first.
	 */
	private void c_start_stopLogging(boolean fuerzaNuevo) {
		if (!routeMode) {

			if (!logging) {
				// activa el logging
				if (aplicacion.precision) {
					dibujaPrecision(true);
				}
				if (pulsometroActivo || fuerzaNuevo
						|| !trackActual.isTrackStarted()) {
					activaLogging(0);
				}

				else {
					showDialog(1);
				}

			} else {

				// Live and OkMap tracking are stopped before logging itself is turned off.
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

				// A started track is saved in full. A track that never started but has a database
				// id is deleted, and its id goes back to -1.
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

	private void c_startMultitracking() {
		if (multitracking) {
			trackActual.stopService(TrackLogger.SERVICE.MULTITRACKING);
			multitracking = false;
		} else {
			// This local shadows the field res.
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
	 * With ANT+ the sensor screen opens and logging starts at once. With Bluetooth, the MAC must
	 * be 17 characters long (six hex pairs with colons).
	 */
	private void c_start_tracking_heart(boolean loggingToo) {
		if (aplicacion.antPlus) {
			Intent i = new Intent(this, ANTPlusDemo.class);
			startActivityForResult(i, 1234321);

			if (loggingToo)
				c_start_stopLogging(true);
		} else {

			if (aplicacion.heartRateMac.length() == 17) {

				int res = BluetoothService.isBTEnabled();
				// 0 connects, 1 reports no adapter, 2 asks the user to enable Bluetooth. Logging
				// is started afterwards whatever the result was.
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
	 * The GPS cannot be turned off while logging. Turning it off also stops multitracking.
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
				showDialog(8999);
			}
		}

	}

	private void c_start_gps_ext() {
		// The same 17-character MAC check applies to the external GPS. Result codes match those in
		// c_start_tracking_heart.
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

	private void c_rutaWptNav() {
		gestionaRouting(3);
	}

	private void c_rutaStats() {
		Intent enableIntent = new Intent(this, ActivityStats.class);
		enableIntent.putExtra("mainRoute", true);
		startActivity(enableIntent);
	}

	/**
	 * Routes are managed in the same screen as tracks.
	 */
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
}
