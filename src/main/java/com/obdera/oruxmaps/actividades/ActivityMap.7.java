package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory2;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MapSelectorView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import java.io.InputStream;
import java.util.ArrayList;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener,Observable,MySensorManager.MySensorListener{
	private boolean alarmaRuta;
	private boolean alarmaWpt;
	private AppStatus aplicacion;
	private boolean cargandoMapa;
	private Location coodUltimoPuntoTracking;
	private Location coordCentroMapa;
	private int derivaPlano;
	private boolean destroyed;
	private boolean geocaching;
	private int indiceCapaMapaActual;
	private LineToPositionView lineToNextWpt;
	private LineToPositionView lineToPositionView;
	private boolean logging;
	private boolean mapConstructorOn;
	private MapaRaiz mapaActual;
	private double metrosEscala;
	private double metrosPixel;
	private MosaicView mosaicViewMapa;
	private boolean muestraCache;
	private boolean muestraDistanciaPuntoVerde;
	private boolean muestraRuta;
	private MapSelectorView pint;
	private PrecisionView precisionView;
	private boolean quietoparao;
	private boolean routing;
	// map loading y navegation variables
	private RutaTracker rutaActual;
	private double shiftLat;
	private double shiftLon;
	// Gui Variables
	private TextView tex_website;
	private TextView textViewScale;
	private TrackLogger trackActual;
	private boolean wptNavigation;
	private int xReal;
	private int yReal;
	// map default
	private float zooms[] = { 0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f,0.8f, 1, 1.2f, 1.5f, 2f, 3f, 4f, 10.0f };
	private int zoomActual = 8;
	private Handler handler;

	// Starts loading a map (or a new layer of the current one); returns false if nothing is loaded.
	private boolean cargaMapa(MapaRaiz mc, int nivel, boolean forceNivel, Location aqui, Bitmap[][] mapasCache) {
		boolean cargado;
		// A load is started only for a non-null map that differs from the current map or layer,
		// and never while another load is running; cargandoMapa stays set until the final
		// positioning step in reiniciaMapa clears it.
		if (mc != null && !cargandoMapa && (mc != mapaActual || indiceCapaMapaActual != nivel)) {
			int level;
			// A layer index past the end is clamped to the last layer.
			if (nivel < mc.capasMapa.length) {
				level = nivel;
			} else {
				level = mc.capasMapa.length - 1;
			}
			// keep a similar scale when switching to another map
			if (!forceNivel && mapaActual != null && mapaActual != mc && aqui != null) {
				if (mapaActual.tieneCapas) {
					int capaInicio = mapaActual.capaInicio;
					level = mc.bestIndexZoomLevel(mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa + capaInicio,
							aqui.getLatitude(), aqui.getLongitude());
				} else {
					level = mc.bestIndexZoomLevelScala(mapaActual.capasMapa[indiceCapaMapaActual].getEscala());
				}
			}
			final int nivelFinal = level;
			// Drawing stops before the swap, and reiniciaMapa runs later through the handler. The
			// destroyed check skips it if the activity is gone by then.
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

	private void reiniciaMapa(MapaRaiz mc, int nivel, Location aqui, Bitmap[][] mapasCache) {
		quietoparao = true;
		if (mapaActual != mc) {
			MyLogger.getLogger().log(System.currentTimeMillis() + "-->" + mc.calVersion + "--map loaded\n");
			Toast.makeText(getApplicationContext(), getString(R.string.cargando_map) + " " + mc.mapName,
					Toast.LENGTH_SHORT).show();
			// The downloader is created lazily, the first time the map is opened.
			if (mc.getDownloader() == null) {
				mc.setDownloader(MapDownloaderFactory2.getInstance(mc, null, null));
			}
			boolean open = mc.getDownloader().openSource(aplicacion.directorioMapas);
			// If the source fails to open, mapaActual is left unchanged and the loading flags are
			// cleared. If there was no map at all, fall back to the default online map.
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
				// Save the old map's position before its bitmaps and source are released.
				PrefManager.saveLastMapa(mapaActual, coordCentroMapa, indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
				mosaicViewMapa.reciclaBitmaps();
				if (mapaActual.getDownloader() != null) {
					mapaActual.getDownloader().closeSource();
					mapaActual.getDownloader().setHandler(null);
					mapaActual.getDownloader().setCacheSize(0);
					// Only online maps keep their downloader after closing; offline ones drop it
					// and get a new one when reopened.
					if (!mapaActual.online) {
						mapaActual.setDownloader(null);
					}
				}
				// The download lock carries over to the new map.
				mc.lockDownloads = mapaActual.lockDownloads;
			}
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
		indiceCapaMapaActual = nivel;
		float[] results = { 0.0f, 0.0f };
		// results needs two slots, because distanceBetween writes the initial bearing into
		// results[1]. derivaPlano is that bearing from corner 3 to corner 0, negated and truncated
		// to whole degrees.
		Location.distanceBetween(mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lat,
				mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lon,
				mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lat,
				mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lon, results);
		derivaPlano = -(int) results[1];
		mosaicViewMapa.iniciaMosaico(mapaActual, nivel, mapasCache);
		// Index 8 is the 1.0 entry in zooms. With preZoom added, the index must stay within 0..14;
		// for example, preZoom 2 gives index 10, factor 1.5.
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
		// coodUltimoPuntoTracking must be non-null whenever both flags are set.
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
				// Compute the scale only after positioning, since it is taken at coordCentroMapa.
				ActivityMap.this.setEscalaText();
				// When the image zoom is not 1.0, the scale text is divided by the zoom factor.
				// For example, 200 m at zooms[11] = 2 shows 100 m.
				if (ActivityMap.this.zoomActual != 8) {
					int x = (int) (ActivityMap.this.metrosEscala / ActivityMap.this.zooms[ActivityMap.this.zoomActual]);
					ActivityMap.this.textViewScale.setText(StringUtilities.df2.format(ActivityMap.this.aplicacion.coefUnitsDist
							* x) + ActivityMap.this.aplicacion.unitsDist);
				}
				ActivityMap.this.callBackPrecision();
				ActivityMap.this.actualizaDashboard(14);
				// Cleared last, so no new load can start before this one is positioned.
				ActivityMap.this.cargandoMapa = false;
			}
		}, handler);
	}

	private void setEscalaText() {
		// metrosEscala is the ground length of 100 pixels, scaled by dips. For example, 1.5 m/px ×
		// 2 gives 3 m/px, so the text shows 300 m.
		metrosPixel = mapaActual.capasMapa[indiceCapaMapaActual]
				.getEscalaTrue(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude()) * aplicacion.dips;
		metrosEscala = 100.0 * metrosPixel;
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist * metrosEscala) + aplicacion.unitsDist);
	}

	private void gestionaGeocaching(int modo) {
		switch (modo) {
			case 0:
				ocultaGeocaches();
				break;
			case 1:
				desactivaGeocaching();
				break;
			case 2:
				// Mode 2 toggles the waypoint alarm. Unknown modes only refresh the dashboard.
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
					if (wptNavigation) {
						wptNavigation = false;
						rutaActual.startTracking(0, trackActual);
					}
					routing = true;
					rutaActual.startTracking(1, trackActual);
					break;
				}
				// Stopping route following also clears both alarms.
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
					if (modo == 3 && rutaActual.getTrack().wayPoints.size() == 0) {
						Toast.makeText(this, getString(R.string.no_wpts_curr), Toast.LENGTH_LONG).show();
						break;
					}
					if (routing) {
						routing = false;
						rutaActual.startTracking(0, trackActual);
					}
					// Tracking modes used: 33 → 3 (geocache), 3 → 2, 44 → 4.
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
					rutaActual.resetAvisadorAlejamiento();
					lineToNextWpt.setPintate(true);
					// The navigation line runs from the current position to the target point
					// returned by getCache.
					lineToNextWpt.setFirstPosition(xReal, yReal);
					PuntoInteresMapa poi = rutaActual.getCache();
					lineToNextWpt.setLastPosition(poi.x, poi.y);
					mosaicViewMapa.invalidate();
					break;
				}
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
					if (!routing) {
						gestionaRouting(2);
					}
					alarmaRuta = true;
					rutaActual.setAvisadorAlejamiento(aplicacion.distanciaAlarmaRuta,
							aplicacion.distanciaAlarmaRutaStop);
					break;
				}
				if (!wptNavigation) {
					rutaActual.resetAvisadorAlejamiento();
					alarmaRuta = false;
				}
				break;
			case 5:
				// toggle the waypoint proximity alarm
				if (!alarmaWpt) {
					// The waypoint alarm starts route following only when no navigation mode is
					// active.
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
					// Step to the next target point and move the line end to it.
					rutaActual.nextPoiNav();
					actualizaDashboard(1);
					PuntoInteresMapa poi = rutaActual.getCache();
					lineToNextWpt.setLastPosition(poi.x, poi.y);
					mosaicViewMapa.invalidate();
					break;
				}
			case 7:
				{
					// Step to the previous target point and move the line end to it.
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

	private void ocultaRuta() {
		muestraRuta = false;
		rutaActual.resetAvisadorAlejamiento();
		rutaActual.resetAvisadorWpt();
		// Navigation modes and alarms are cleared and tracking is stopped before the routes are
		// removed.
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
		// Loading runs off the UI thread. The result is applied through the handler, and only if
		// the activity still exists.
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

	private void seleccionaRuta() {
		// The directory string is joined directly with the chosen name, so it must already end
		// with a separator.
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
		new Thread() {
			@Override
			public void run() {
				ArrayList<Track> tr = new ArrayList<>();
				// Track ids are used only when neither a path nor a stream is given; otherwise a
				// single route is read from the file or stream.
				if (ruta == null && is == null) {
					if (rut != null) {
						int cont = ActivityMap.this.rutaActual.getNumTracks();
						// cont counts existing plus new tracks, so each one is reduced by a share
						// of 8000. For example, 2 existing and 2 new tracks give 2000 each. The
						// division is never reached when rut is empty.
						cont += rut.length;
						for (long l : rut) {
							Track trk = Track.cargaTrack(l, true, true, true);
							if (trk != null) {
								tr.add(trk);
								trk.reducePor2TrackLog(8000 / cont);
							}
							// Stop loading once the activity is finishing.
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
				if (!ActivityMap.this.destroyed && tr != null) {
					ActivityMap.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (!ActivityMap.this.destroyed) {
								for (Track tk : tr) {
									ActivityMap.this.rutaActual.setTrack(tk);
								}
								ActivityMap.this.rutaCargada(true);
								// Extra handling applies only when exactly one route is loaded.
								// With backtrack, the route is reversed, route following starts,
								// and logging starts if it is off. Without backtrack, dialog
								// 654645 is shown if logging is off.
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
}
