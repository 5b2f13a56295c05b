package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MapSelectorView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.QuickActionBuilder;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.DisplayUtil;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import java.util.ArrayList;
import java.util.Date;

/**
 * Map screen: handles gestures, feeds dashboard texts through Observable and receives sensor
 * updates.
 */
public class ActivityMap extends Activity implements GestureDetector.OnGestureListener,
		Observable, MySensorManager.MySensorListener {
	private TrackLogger trackActual;
	private boolean tracking;
	private RutaTracker rutaActual;
	private MapSelectorView pint;

	/**
	 * Calibration offsets in degrees, applied to route and track; both are 0 when no calibration
	 * is active.
	 */
	private double shiftLat, shiftLon;

	/**
	 * Zoom factors indexed by zoomActual; index 8 is 1, i.e. 100%.
	 */
	private float zooms[] = { .01f, .02f, .05f, .1f, .2f, .4f, .6f, .8f, 1, 1.2f,
			1.5f, 2f, 3f, 4f, 10.0f };

	private int zoomActual = 8;
	/**
	 * Textos usados para los dos dashboards
	 */

	private String headingPelon, heading;
	private String coordenadasObs, zoomObsPelon, zoomObs, zoomObsDec, datumObs,
			nombreMapaObs;
	private int azimut;
	private boolean autorrotacionActivada;

	private boolean pulsometroActivo;
	private Location coordCentroMapa;

	private boolean mapConstructorOn, mapCalibratorOn, routeMode;
	private boolean logging;

	private MosaicView mosaicViewMapa;
	private FrameLayout lnrLoDown;

	private int indiceCapaMapaActual;
	private QuickActionBuilder qab = new QuickActionBuilder();
	private HeartLogger heartLogger;
	private Handler handler;

	private Dialog progressDialog;
	private MapaRaiz mapaActual;
	private AppStatus aplicacion;

	// acciones lanzadas desde los menus rapidos
	private interface Command {
		void execute();
	}

	/**
	 * Any failure to set a submenu icon is swallowed so the menu is still built.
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
		if (mapaActual == null) {
			menu.setGroupVisible(0, false);
			resultado = super.onPrepareOptionsMenu(menu);
		} else {
			menu.setGroupVisible(0, true);

			// Submenus are added only in the old flavour; their ids must match the cases in
			// onOptionsItemSelected.
			if (aplicacion.oldFlavour) {
				SubMenu sm = menu.addSubMenu(0, 599, 0,
						getString(R.string.menu_track));
				setIcon(sm, android.R.drawable.ic_menu_share);
				sm = menu.addSubMenu(0, 299, 0, getString(R.string.menu_mapa));
				setIcon(sm, android.R.drawable.ic_menu_mapmode);
				sm = menu.addSubMenu(0, 6999, 0, getString(R.string.waypoints));
				setIcon(sm, android.R.drawable.ic_menu_mylocation);
				sm = menu.addSubMenu(0, 66, 0, getString(R.string.menu_tools));
				setIcon(sm, android.R.drawable.ic_menu_manage);
				sm = menu.addSubMenu(0, 1999, 0, getString(R.string.menu_tweaks));
				setIcon(sm, android.R.drawable.ic_menu_preferences);
				sm = menu.addSubMenu(0, 3999, 0, getString(R.string.configurar));
				setIcon(sm, android.R.drawable.ic_menu_more);
				sm.add(0, 0, 0, getString(R.string.settings));

				sm.add(0, 9999991, 0, getString(R.string.backtrack));
				sm.add(0, 799, 0, getString(R.string.menu_geocache));
				sm.add(0, 55555, 0, getString(R.string.enable_live_tracking));
				sm.add(0, 11, 0, getString(R.string.help));
				sm.add(0, 65669, 0, getString(R.string.tour));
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
			// Ids 66 and 1999 open quick-action panels built from the current status; unknown ids
			// report the item as not handled.
			switch (item.getItemId()) {
			case 599:
				c_rutaMng();
				resultado = false;
				break;
			case 299:
				c_mapNew();
				resultado = false;
				break;
			case 6999:
				c_wptMng();
				resultado = false;
				break;
			case 0:
				openPreferences(-1);
				break;
			case 65669:
				c_oruxTuto();
				break;
			case 55555:
				c_liveTracking();
				break;
			case 799:
				c_wptGeos();
				break;
			case 9999991:
				c_trackback();
				break;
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

	private void cambiaAutorrotacion(boolean activada) {
		if (activada) {
			autorrotacionActivada = false;
			DisplayUtil.setRotation(this);
		} else {
			autorrotacionActivada = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private void activaHeartRate() {
		Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
		heartLogger = HeartLogger.getHeartLogger();
		heartLogger.connect(aplicacion.heartRateMac, handler);
	}

	/**
	 * Disconnects before resetting the beat log, then redraws the dashboard and status bar without
	 * heart-rate data.
	 */
	private void desactivaHeartRate() {
		pulsometroActivo = false;
		heartLogger.disconnect();
		heartLogger.resetHeartBeatLog();
		placeDashboard();
		resetStatusBar();
	}

	private void openPreferences(int to) {
		Intent intentPreferences;
		intentPreferences = new Intent(this, ActivityPreferencesXML.class);
		// A negative target opens preferences without the "to" extra.
		if (to >= 0)
			intentPreferences.putExtra("to", to);
		startActivityForResult(intentPreferences, 0);
	}

	/* **************************************************************
	 * MAPA CREATOR /CALIBRATOR
	 * ****************************************************
	 */
	private void mapConstructor() {
		// Only one selector may be open at a time; a second call is a no-op.
		if (mapConstructorOn)
			return;
		// Area download is only offered for online maps.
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
				// Equal screen x or y means the two corners span no area, so nothing is requested;
				// the selector is torn down either way.
				if (centro.x == punto.x || centro.y == punto.y)
					safeToast(R.string.nada_que_bajar, 1);
				else {
					// Builds the download box from the two screen corners, taking the lower y and
					// x as the first corner. With centre (100,200) and point (300,50): lat0 and
					// lon1 come from the point, lon0 and lat1 from the centre.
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
		// Calibration is refused while logging is on.
		if (logging)
			safeToast(R.string.disable_logging_, 1);
		else{
			if (!tracking)
				c_start_gps();
	
			// Copy of the map centre when the calibrator opened; Cancel restores it.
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
	
					// Re-captures the centre and records it as the shift base before GPS is
					// started again.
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
	
					// Cancel drops any calibration: shifts go back to 0 on both route and track,
					// and the translator is re-applied before the map is re-centred.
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

	private void routeMode() {
		if (logging)
			safeToast(R.string.error_clean, 1);
		else{
			// The cursor-follow behaviour is switched off while a route is drawn and switched back
			// on by OK; the current track is cleared first.
			routeMode = true;
	
			if (aplicacion.mueveCursor)
				mueveCursor(false);
			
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
					// Each added point becomes a waypoint numbered by the current waypoint count
					// plus one.
					PuntoInteresMapa poi = new PuntoInteresMapa(trackActual.track, 0, 0, coordCentroMapa.getLongitude() , coordCentroMapa.getLatitude(), 0f, new Date(), 1,
							"WPT"
									+ StringUtilities.formatter000.format(trackActual.track.wayPoints.size() + 1),"");
					if (cb.isChecked())
						trackActual.anyadeWpt(poi, false);
					
					PuntoTrack pt = new PuntoTrack(poi.lon, poi.lat, 0f, 0L);
					trackActual.track.trkActual.trackPoints.add(pt);
	
					// The text view's tag holds the running route length in metres; the first
					// point resets it to 0, and each later point adds its distance to the point
					// before it.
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
					// Shown in the user's distance unit, so 1500 m with a coefficient of 0.001
					// displays as 1.5 followed by the unit text.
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
						// The last waypoint is dropped only when it sits exactly on the point
						// being removed, i.e. it was added together with that point while the
						// checkbox was ticked.
						if (wpt != null && wpt.lat == last.lat
								&& wpt.lon == last.lon)
							trackActual.track.wayPoints.remove(sizewpt - 1);
	
						// Removing from two or fewer points leaves at most one, so the length is
						// reset to 0 rather than subtracted.
						if (size <= 2)
							tv.setTag(new Float(0));
						else {
							// The distance is subtracted before the point is removed, because the
							// index size - 2 still needs the last point in the list.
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
					// OK ends route mode, clears the track analysis and writes the whole track
					// through the handler.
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
					// Cancel does not close the editor itself; it only opens dialog 7999.
					showDialog(7999);
				}
			});
		}
	}

	private void mapasCurrentPos(Location coord) {
		ArrayList<MapaRaiz> mapas = aplicacion.mapasOffManager
				.mapasAquiNoActual(coord.getLongitude(), coord.getLatitude(),
						mapaActual);
		// With no other map at this position a toast is shown; otherwise the choice starts from
		// the current absolute zoom level.
		int cont = mapas.size();
		if (cont == 0)
			Toast.makeText(this, R.string.no_mapas, Toast.LENGTH_SHORT).show();
		else
			seleccionaMapaOffline(mapas, mapaActual.capaInicio
					+ mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa,
					cont);
	}

	/**
	 * Posted to the UI thread so it can be called from worker threads.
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
	 * Runs on the UI thread; the dialog reference is cleared even when dismissing fails.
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

	private void setHeading() {
		headingPelon = String.valueOf(azimut);
		heading = headingPelon + "º";
	}

	private void setCoordenadasObs() {
		// Without a map the coordinate text is "---".
		if (mapaActual == null) {
			coordenadasObs = "---";
		} else
			coordenadasObs = mapaActual.transformaCoord(
					aplicacion.unitsCoord, coordCentroMapa);
	}

	private void setZoomObs() {
		if (mapaActual != null && mapaActual.tieneCapas) {
			// Zoom as a whole percentage: factor 1.5 gives "150". With layers the label becomes
			// level@percent, e.g. "12@150%" when the start layer plus the layer level is 12.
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

	private void setDatumObs() {
		// The datum label is cut to at most 24 characters.
		if (aplicacion.datum.datum.length() > 24)
			datumObs = aplicacion.datum.datum.substring(0, 24);
		else
			datumObs = aplicacion.datum.datum;
	}
}
