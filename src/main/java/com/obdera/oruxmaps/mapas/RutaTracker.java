/*
 * Keeps the route that is being followed, along with any other loaded routes, and draws them on
 * the map. During guidance it turns each GPS fix into distance to the goal, ETA, bearing,
 * progress, time offset and alarms. A single lazily created instance holds the track list and a
 * parallel list of screen Paths; the active track is always the last of these. startTracking picks
 * the mode and registers the callMe listener with a TrackLogger; each fix then runs posicionActual
 * and the set*Obs formatters. The dame* methods read back the formatted strings by property index.
 */
package com.obdera.oruxmaps.mapas;

import static com.obdera.oruxmaps.utilidades.StringUtilities.df1;
import static com.obdera.oruxmaps.utilidades.StringUtilities.df2;
import static com.obdera.oruxmaps.utilidades.StringUtilities.formatter00;
import static com.obdera.oruxmaps.utilidades.StringUtilities.hora;
import static java.lang.Math.abs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa.TIPO;
import com.obdera.oruxmaps.mapas.Track.TrackSeg;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.mapas.interfaces.Trazable;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.FileUtils;
import com.obdera.oruxmaps.utilidades.GpxReaderSAX;
import com.obdera.oruxmaps.utilidades.KmlReaderDOM;
import com.obdera.oruxmaps.utilidades.LocReaderDOM;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.TTSService;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RutaTracker implements Pintable, Trazable, Observable, TrackLogger.OnTTSTimeListener {

	/**
	 * The route used for guidance and drawn with routePaint0. It is always the last element of
	 * tracks.
	 */
	private Track track;
	/**
	 * Index 0 holds the empty track made by the constructor. removeAllRutas skips it, so
	 * getNumTracks and isRutaLoaded can treat it as "no route". Each entry has the Path at the
	 * same index in routePath.
	 */
	private ArrayList<Track> tracks;
	/**
	 * Start markers, one per loaded track when muestraPrimerPuntoRuta was on at load time. They
	 * are matched to their track by idTrack.
	 */
	private ArrayList<PuntoInteresMapa> puntoInicioRuta;
	private ArrayList<PuntoInteresMapa> puntoFinRuta;

	private PuntoInteresMapa cache;
	private boolean wptNav, tracking, geocaching;
	private double distanciaAlarmaWpt, distanciaAlarmaAlejamiento,
			distanciaAlarmaAlejamientoStop;

	private boolean avisadorWpt, avisadorAlejamiento;
	private long tiempoEstimadoLlegada;
	private int rumboDestino;
	private double distanciaHastaFinal;
	private double distanciaHastaFinalWptNav;
	private long desfase;
	/**
	 * For each point of the active track, in flat order across all segments, the whole-metre
	 * distance along the route to its last point. It is built by inicializa.
	 */
	private int[] distanciaMeta;
	/**
	 * ETE in seconds over the current leg plus all remaining waypoint legs.
	 */
	private long tiempoEstimadoLlegadaFinalWptNav;
	private static float dips;
	private TrackLogger trackLogger;
	/**
	 * Index in track.wayPoints of the waypoint being navigated to. In wptNav it stays in step with
	 * cache.
	 */
	private int currWptNavIndex;
	private double percentRuta;
	private boolean pintate = false;
	/**
	 * True once distanciaMeta and primerPuntoSegmento match the current track. It is set to false
	 * whenever the active track changes.
	 */
	private boolean inicializada;
	/**
	 * Flat index of each segment's first point. For segments of 3, 4 and 2 points it is {0, 3, 7}.
	 */
	private int[] primerPuntoSegmento;
	private static AppStatus status;
	private static RutaTracker instance;
	private float zoom = 1f;
	private ArrayList<Path> routePath;
	private Paint letterPaint;
	private Paint routePaint0; // ruta activa
	private Paint routePaint1; // resto de rutas
	private double altUltimoWpt;
	/**
	 * Time of the last alarm, in ms. The off-route alarm and both waypoint alarms share it, so any
	 * alarm mutes the others for 10 seconds.
	 */
	private long lastWarning;
	/**
	 * Offsets added to every lat/lon before conversion to screen coordinates.
	 */
	private double shiftLat, shiftLon;
	private Translator traductor;
	ComposePathEffect pathDashCornerEffect;
	PathDashPathEffect pathDashEffect;
	/**
	 * Cycles 0 to 11 on each route redraw so the dash pattern on the active route appears to move.
	 */
	private int phase; // fase del PathDashPathEffect

	private int xMarker, yMarker, xSMarker, ySMarker, xyMarker;
	private Bitmap soloPunto;
	private Bitmap puntoInicio;
	private Bitmap puntoFin;
	// avisador wpt
	private int wptAlarmCont;
	private PuntoInteresMapa wptAlarmaId;

	/**
	 * Creates the empty placeholder track with its Path, so tracks and routePath start in step. It
	 * then sizes the markers in device pixels and loads the marker bitmaps. resetPreferences runs
	 * last because it needs the effects and paints built above.
	 */
	private RutaTracker() {
		track = new Track();
		tracks = new ArrayList<Track>();
		puntoInicioRuta = new ArrayList<PuntoInteresMapa>();
		puntoFinRuta = new ArrayList<PuntoInteresMapa>();

		routePath = new ArrayList<Path>();
		letterPaint = new Paint();
		routePaint0 = new Paint();
		routePaint1 = new Paint();

		status = AppStatus.getInstance();
		dips = status.dips;
		// The corner and dash effects must exist before resetPreferences composes them into the
		// route paints.
		cornerEffect = new CornerPathEffect(10f);
		dashEffect = new DashPathEffect(new float[] { 10, 5, 5, 5 }, 3);
		dashCornerEffect = new ComposePathEffect(dashEffect, cornerEffect);

		routePaint0.setAntiAlias(true);
		routePaint0.setStyle(Paint.Style.STROKE);
		routePaint1.setAntiAlias(true);
		routePaint1.setStyle(Paint.Style.STROKE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTypeface(Typeface.DEFAULT_BOLD);

		// Bitmap anchor offsets. Icons are drawn with their lower tip on the point, and small dots
		// are centred on it.
		xMarker = (int) (16f * dips);
		yMarker = (int) (40f * dips);
		xSMarker = (int) (16f * dips);
		ySMarker = (int) (24f * dips);
		xyMarker = (int) (6f * dips);

		soloPunto = BitmapFactory.decodeResource(status.getResources(),
				R.drawable.puntob);
		puntoInicio = BitmapFactory.decodeResource(status.getResources(),
				R.drawable.flag_ini);
		puntoFin = BitmapFactory.decodeResource(status.getResources(),
				R.drawable.puntor);

		tracks.add(track);
		Path p = new Path();
		routePath.add(p);
		resetPreferences();

	}

	public PuntoInteresMapa getCache() {
		return cache;
	}

	public void setShifts(double shiftLat, double shiftLon) {
		this.shiftLat = shiftLat;
		this.shiftLon = shiftLon;
	}

	/**
	 * Not synchronised, so the first call decides the instance. The static status field is only
	 * set by the constructor.
	 */
	public static RutaTracker getRutaTracker() {
		if (instance == null)
			instance = new RutaTracker();
		return instance;
	}

	public boolean isTracking() {
		return tracking;
	}

	public boolean isWptNav() {
		return wptNav;
	}

	public boolean isGeocaching() {
		return geocaching;
	}

	/**
	 * Stroke widths are divided by the current zoom, as in setNivelZoom. The TTS listener is added
	 * only while some guidance mode is active.
	 */
	public void resetPreferences() {

		routePaint0.setColor(status.routeColor);
		routePaint0.setStrokeWidth(status.grosorRoute / zoom * status.dips);

		routePaint1.setColor(status.route2Color);
		routePaint1.setStrokeWidth(status.grosorRoute / zoom * status.dips);

		letterPaint.setColor(status.letterColor);
		letterPaint.setTextSize(status.lettersize);
		if (status.tts && (tracking || geocaching || wptNav))
			TrackLogger.getTrackLogger().addOnTTSListener(instance);
		if (status.rutaPathEffect) {
			// The active route gets arrow stamps every 10 dips that rotate with the path. The
			// other routes get a plain dashed line. Both have rounded corners.
			pathDashEffect = new PathDashPathEffect(makePathDash(), 10f * dips,
					0, PathDashPathEffect.Style.ROTATE);
			pathDashCornerEffect = new ComposePathEffect(pathDashEffect,
					cornerEffect);
			routePaint0.setPathEffect(pathDashCornerEffect);
			routePaint1.setPathEffect(dashCornerEffect);

		} else {
			routePaint0.setPathEffect(null);
			routePaint1.setPathEffect(null);
		}
	}

	public Track getTrack() {
		return track;
	}

	/**
	 * Subtracts one for the placeholder track at index 0.
	 */
	public int getNumTracks() {
		return tracks.size() - 1;
	}

	/**
	 * Hits are appended to the caller's list. Start markers and each track's own points are
	 * tested, but end markers are not.
	 */
	public List<PuntoInteresMapa> tap(List<PuntoInteresMapa> res, int x, int y,
			float zoom) {
		for (PuntoInteresMapa poi : puntoInicioRuta) {
			if (poi.tap(x, y, zoom))
				res.add(poi);
		}
		for (Track tk : tracks)
			tk.tap(res, x, y, zoom);
		return res;
	}

	/**
	 * Adds a new track or moves an existing one to the top of the "stack"
	 */
	public void setTrack(Track track) {
		// A new track also gets start and end markers and its own Path. A known track is only
		// moved to the end of the list, which makes it the one drawn as active.
		if (track != null) {
			if (!tracks.contains(track)) {
				// mete puntos de inicio y fin de ruta en listas
				PuntoTrack mpt;
				PuntoInteresMapa poi;
				mpt = track.primerPunto();
				if (status.muestraPrimerPuntoRuta && mpt != null) {
					poi = new PuntoInteresMapa(track, 0, 0, mpt.lon, mpt.lat,
							0, null, 0, track.nombre, Utilities
									.generaStats(track));
					poi.tipoPunto = TIPO.TRACK;
					puntoInicioRuta.add(poi);
					mpt = track.ultimoPunto();
					if (mpt != null) {
						poi = new PuntoInteresMapa(track, 0, 0, mpt.lon,
								mpt.lat, 0, null, 0, "", null);
						poi.tipoPunto = TIPO.TRACK;
						puntoFinRuta.add(poi);
					}

				}
				Path p = new Path();
				routePath.add(p);
				tracks.add(track);
			} else {
				tracks.remove(track);
				tracks.add(track);
			}
			// While following a route or navigating waypoints, the current track is pushed back to
			// the end so it stays active and drawn on top. Otherwise the given track becomes
			// active and its distance table must be rebuilt.
			if (tracking || wptNav) {
				tracks.remove(this.track);
				tracks.add(this.track);
			} else {

				inicializada = false;
				this.track = track;
			}
			setNombreObs();
			// Recomputes the screen paths because list order and Path count may have changed.
			actualizaPosicionamiento();
		}
	}

	public boolean removeTrack(Track track) {
		// The track being guided on cannot be removed. False tells the caller nothing changed.
		if (track == null || (tracking || wptNav || geocaching)
				&& this.track == track)
			return false;
		if (track != null) {
			tracks.remove(track);
			if (track == this.track) {
				// If the active track is removed, the track now at the end becomes active, which
				// may be the placeholder.
				this.track = tracks.get(tracks.size() - 1);
				inicializada = false;
			}
			PuntoInteresMapa p = null;
			for (PuntoInteresMapa poi : puntoInicioRuta) {
				if (poi.idTrack == track.id) {
					p = poi;
					break;
				}
			}
			puntoInicioRuta.remove(p);

			for (PuntoInteresMapa poi : puntoFinRuta)
				if (poi.idTrack == track.id) {
					p = poi;
					break;
				}
			// Drops the surplus Path so routePath stays as long as tracks. Paths are rebuilt by
			// position in actualizaPosicionamiento, so the drop doesn't need to match the removed
			// track.
			if (routePath.size() > tracks.size())
				routePath.remove(routePath.size() - 1);
			puntoFinRuta.remove(p);
			actualizaPosicionamiento();
		}
		return true;
	}

	public void removeAllRutas() {
		int cont = tracks.size();
		// Works on a copy because removeTrack changes tracks during the loop. Starting at 1 keeps
		// the placeholder.
		ArrayList<Track> tk = (ArrayList<Track>) tracks.clone();
		for (int i = 1; i < cont; i++)
			removeTrack(tk.get(i));
	}

	public boolean isRutaLoaded() {
		// The constructor's empty track sits at index 0, so anything else means a real route is
		// active.
		return track != tracks.get(0);

	}

	public boolean moreRutas() {
		return tracks.size() > 1;
	}

	/**
	 * A cache that belongs to a track loads or raises that track. Otherwise only screen positions
	 * are refreshed.
	 */
	public void setCache(PuntoInteresMapa cache) {
		this.cache = cache;
		if (cache != null) {
			if (cache.track != null) {
				setTrack(cache.track);
			} else {
				actualizaPosicionamiento();
			}
			setWptName();
		}
	}

	public void setTraductor(Translator p) {
		// pintate returns early while the flag is off, so no frame is drawn with paths half
		// rebuilt for the new translator. The old flag is restored afterwards.
		boolean temp = this.pintate;
		this.pintate = false;
		this.traductor = p;
		actualizaPosicionamiento();
		this.pintate = temp;
	}

	@Override
	public void setNivelZoom(float f) {
		zoom = f;
		// Width is divided by the zoom factor, the same 1/zoom correction pintate applies to
		// icons. For example, grosorRoute 4, dips 2 and zoom 2 give a 4-pixel stroke.
		routePaint0.setStrokeWidth(status.grosorRoute / f * status.dips);
        routePaint1.setStrokeWidth(status.grosorRoute / f * status.dips);

	}

	@Override
	public double distanciaMeta() {
		return distanciaHastaFinal;
	}

	@Override
	public float rumbo() {
		return rumboDestino;
	}

	@Override
	public long ete() {
		return tiempoEstimadoLlegada;
	}

	public void setAvisadorAlejamiento(double distancia,
			double distanciaStopDiff) {
		avisadorAlejamiento = true;
		distanciaAlarmaAlejamiento = distancia;
		// The alarm fires only while the distance from the route is between the two limits. A
		// distance of 50 and a diff of 450 give a band from 50 to 500 m.
		distanciaAlarmaAlejamientoStop = distanciaAlarmaAlejamiento
				+ distanciaStopDiff;

	}

	public void resetAvisadorAlejamiento() {
		avisadorAlejamiento = false;

	}

	public void setAvisadorWpt(double distancia) {
		avisadorWpt = true;
		distanciaAlarmaWpt = distancia;

	}

	public void resetAvisadorWpt() {
		avisadorWpt = false;

	}

	/**
	 * Reverses every segment and the waypoint list in place. Then it moves the start and end
	 * markers to the new ends and rebuilds the distance table if one existed.
	 */
	public void reverseRuta() {
		if (track == null)
			return;
		int cont;
		PuntoTrack mpt;
		for (TrackSeg mpts : track.segmentos) {
			cont = mpts.trackPoints.size() - 1;
			if (cont > 0) {
				// Swaps from both ends toward the middle. With 4 points, cont starts at 3, so
				// pairs (0,3) and (1,2) are swapped; with 5 points the middle one is swapped with
				// itself.
				for (int i = 0, j2 = cont / 2; i <= j2; i++) {
					PuntoTrack temp = mpts.trackPoints.get(i);
					mpts.trackPoints.set(i, mpts.trackPoints.get(cont));
					mpts.trackPoints.set(cont, temp);
					cont--;
				}
			}
		}
		cont = track.wayPoints.size() - 1;
		if (cont > 0) {
			for (int i = 0, j2 = cont / 2; i <= j2; i++) {
				PuntoInteresMapa temp = track.wayPoints.get(i);
				track.wayPoints.set(i, track.wayPoints.get(cont));
				track.wayPoints.set(cont, temp);
				cont--;
			}
		}
		PuntoInteresMapa poiI;
		PuntoInteresMapa poiF;
		mpt = track.primerPunto();
		if (mpt != null) {
			poiI = getInicioFin(track, true);
			poiF = getInicioFin(track, false);
			if (poiI != null) {
				poiI.lat = mpt.lat;
				poiI.lon = mpt.lon;
			}

			mpt = track.ultimoPunto();
			if (mpt != null && poiI != null) {
				poiF.lat = mpt.lat;
				poiF.lon = mpt.lon;
			}
			actualizaPuntoInicio();
		}
		if (inicializada)
			inicializa();

	}

	/**
	 * Looks up the start or end marker whose idTrack matches the track, or returns null if none.
	 */
	private PuntoInteresMapa getInicioFin(Track track, boolean inicio) {
		ArrayList<PuntoInteresMapa> pois;
		if (inicio)
			pois = puntoInicioRuta;
		else
			pois = puntoFinRuta;
		for (PuntoInteresMapa poi : pois) {
			if (poi.idTrack == track.id) {
				return poi;
			}
		}
		return null;
	}

	@Override
	public void posicionActual(Location posicionActual, double velMedia,
			long tiempo, double distRecorrida) {

		// The outcome depends on the mode: tracking measures against the whole route, wptNav
		// against the current waypoint, geocaching against the cache. Only one branch runs per
		// fix.
		PuntoTrack mpt = null;
		float res[] = { 0.0f }; // resultados para distanceBetween
		// Starts at the largest double so the first sampled point always becomes the nearest.
		double distancia = Double.MAX_VALUE;

		int seg = 0;
		int pun = 0;
		long temptemp = 0;

		TrackSeg trkseg = null;
		long tt = System.currentTimeMillis();

		if (tracking && inicializada) {
			for (int j = 0, cont1 = track.segmentos.size(); j < cont1; j++) {
				TrackSeg mpts = track.segmentos.get(j);
				int i, cont = mpts.trackPoints.size();
				// saltos para sacar el punto minimo
				int jmp = 1;
				// Above 500 points only about 500 per segment are sampled. With 1200 points jmp is
				// 2, so 600 distances are computed, and the nearest point may be up to one step
				// off.
				if (cont > 500)
					jmp = cont / 500;
				for (i = 0; i < cont; i += jmp) {
					PuntoTrack pt = mpts.trackPoints.get(i);
					Location.distanceBetween(posicionActual.getLatitude(),
							posicionActual.getLongitude(), pt.lat, pt.lon, res);
					if (res[0] < distancia) {
						mpt = pt;
						distancia = res[0];
						seg = j;
						pun = i;
						// tiempo del primer punto del segmento
						temptemp = mpts.trackPoints.get(0).time;
						trkseg = mpts;
					}
				}
			}

			if (mpt != null) {

				// cálculo distancia hasta final del
				// recorrido usando la distancia mínima hasta él
				distanciaHastaFinal = distanciaMeta[primerPuntoSegmento[seg]
						+ pun]
						+ distancia;

				// cálculo percent
				if (distanciaMeta[0] < distanciaHastaFinal) {
					percentRuta = 0;
				} else {
					// Example: route 10000 m and 2500 m left gives 75.
					percentRuta = ((distanciaMeta[0] - distanciaHastaFinal) * 100.0)
							/ distanciaMeta[0];
				}

				// Elapsed time now minus the route's elapsed time at the nearest point, divided by
				// 1000 to get the seconds setDifftime formats. A positive value means slower than
				// the recorded route.
				desfase = (((tiempo - mpt.time) + temptemp) / 1000L);
				setPercent();
				setDifftime();

				// A fixed average speed overrides the measured one. With neither, ETE is 0, which
				// the formatters show as "---".
				if (status.useFixedAvgSpeed && status.avgSpeed > 0)
					tiempoEstimadoLlegada = (long) (distanciaHastaFinal / status.avgSpeed);
				else if (velMedia > 0)
					tiempoEstimadoLlegada = (long) (distanciaHastaFinal / velMedia);
				else
					tiempoEstimadoLlegada = 0;

				// The nearest-vertex distance can overstate the true offset between points. Before
				// the alarm it is replaced by the perpendicular distance to an adjacent leg when
				// the position lies beside that leg.
				if (avisadorAlejamiento
						&& tt - lastWarning > 10000L
						&& distanciaAlarmaAlejamiento < distancia) {
					// usa la distancia a los tramos contiguos
					// al punto más cercano
					Location ll = new Location("");
					Location ll2 = new Location(ll);
					ll2.setLatitude(mpt.lat);
					ll2.setLongitude(mpt.lon);
					if (pun > 0) {
						PuntoTrack pt = track.segmentos.get(seg).trackPoints
								.get(pun - 1);
						ll.setLatitude(pt.lat);
						ll.setLongitude(pt.lon);
						double angulo = abs(ll2.bearingTo(ll)
								- ll2.bearingTo(posicionActual));
						if (angulo > 180)
							angulo = 360 - angulo;
						// Under 90 degrees between the leg and the direction to the position means
						// the foot of the perpendicular falls on the leg side of the vertex.
						if (angulo < 90) {
							double temp2 = ll2.distanceTo(ll);
							double temp3 = ll.distanceTo(posicionActual);
							distancia = altura(temp2, temp3, distancia);
						}
					}
					if (track.segmentos.get(seg).trackPoints.size() - 1 > pun) {
						PuntoTrack pt = track.segmentos.get(seg).trackPoints
								.get(pun + 1);
						ll.setLatitude(pt.lat);
						ll.setLongitude(pt.lon);
						double angulo = abs(ll2.bearingTo(ll)
								- ll2.bearingTo(posicionActual));
						if (angulo > 180)
							angulo = 360 - angulo;
						if (angulo < 90) {
							double temp2 = ll2.distanceTo(ll);
							double temp3 = ll.distanceTo(posicionActual);
							distancia = altura(temp2, temp3, distancia);
						}
					}

					// Beyond the stop distance no alarm is given, so far-off positions stay
					// silent.
					if (distanciaAlarmaAlejamiento < distancia
							&& distanciaAlarmaAlejamientoStop > distancia) {

						lastWarning = tt;
						Toast warn = Toast.makeText(
								status,
								status.getString(R.string.out_ruta),
								Toast.LENGTH_SHORT);
						warn.show();
						SoundPlayer.vibra();
						SoundPlayer.playAlarm(PrefManager
								.getAlarma("app_ringtone_far"));
					}
				}
				if (traductor != null) {
					int res2[] = new int[2];
					int res3[] = new int[2];
					traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon
							+ shiftLon, res2);
					int cont = trkseg.trackPoints.size();
					for (int k = 1; (k + pun) < cont && k < 30; k++) {
						PuntoTrack mpt2 = trkseg.trackPoints
								.get(k + pun);
						traductor.LatLonToXY(mpt2.lat + shiftLat,
								mpt2.lon + shiftLon, res3);
						int xDif = res2[0] - res3[0];
						int yDif = res2[1] - res3[1];
						if (Math.sqrt(xDif * xDif + yDif * yDif) > 60) {
							break;
						}
					}
				}
			} else {
				distanciaHastaFinal = 0;
			}
			// Only the first waypoint within range is alarmed per fix, in list order.
			if (avisadorWpt && tt - lastWarning > 10000L) {
				PuntoInteresMapa poi;
				for (Iterator<PuntoInteresMapa> iterator = track.wayPoints
						.iterator(); iterator.hasNext();) {
					poi = iterator.next();
					Location.distanceBetween(posicionActual.getLatitude(),
							posicionActual.getLongitude(), poi.lat, poi.lon,
							res);
					if (res[0] < distanciaAlarmaWpt) {
						wptAlarm(tt, poi);
						break;
					}
				}

			}
		} else if (wptNav) {
			float res2[] = { 0f, 0f };
			PuntoInteresMapa poi;
			int cont = track.wayPoints.size();
			// If the index has run past the list, res2 stays zero, so distance and bearing read 0.
			if (currWptNavIndex < cont) {
				Location.distanceBetween(posicionActual.getLatitude(),
						posicionActual.getLongitude(), cache.lat, cache.lon,
						res2);
				// The arrival radius comes from status, not from distanciaAlarmaWpt. Arrival at
				// the last waypoint does not advance.
				if (res2[0] < status.distanciaAlarmaWpt) {
					if (avisadorWpt
							&& tt - lastWarning > 10000L) {
						wptAlarm(tt, cache);
					}
					// ha llegado
					if (currWptNavIndex + 1 < cont) {
						poi = track.wayPoints.get(++currWptNavIndex);
						cache = poi;
						resetDistanciaFinalWptNav();
						setWptName();
						// Measures again so this fix already reports distance and bearing to the
						// new target.
						Location.distanceBetween(posicionActual.getLatitude(),
								posicionActual.getLongitude(), cache.lat,
								cache.lon, res2);
					}

				}
			}
			distanciaHastaFinal = res2[0];

			if (status.useFixedAvgSpeed && status.avgSpeed > 0)
				tiempoEstimadoLlegada = (long) (distanciaHastaFinal / status.avgSpeed);
			else if (velMedia > 0.0)
				tiempoEstimadoLlegada = (long) (distanciaHastaFinal / velMedia);
			if (status.useFixedAvgSpeed && status.avgSpeed > 0)
				tiempoEstimadoLlegadaFinalWptNav = (long) ((distanciaHastaFinal + distanciaHastaFinalWptNav) / status.avgSpeed);
			else if (velMedia > 0.0)
				tiempoEstimadoLlegadaFinalWptNav = (long) ((distanciaHastaFinal + distanciaHastaFinalWptNav) / velMedia);
			// Index 1 of the result is the initial bearing to the target in degrees, which can be
			// negative.
			rumboDestino = (int) res2[1];
			// VMG is speed times the cosine of the angle between the course and the bearing. At 5
			// m/s and 60 degrees off, it gives 2.5.
			setVmg(posicionActual.getSpeed()
					* Math.cos(Math.toRadians(posicionActual.getBearing()
							- res2[1])));
			// finura hasta meta y siguiente wpt
			setFinezMetaObs();
			setFinezNextObs();

		} else if (geocaching) {
			float res2[] = { 0f, 0f };
			Location.distanceBetween(posicionActual.getLatitude(),
					posicionActual.getLongitude(), cache.lat, cache.lon, res2);
			if (avisadorWpt && res2[0] < status.distanciaAlarmaWpt
					&& tt - lastWarning > 10000L) {
				wptAlarm(tt, cache);
			}
			distanciaHastaFinal = res2[0];

			if (status.useFixedAvgSpeed && status.avgSpeed > 0)
				tiempoEstimadoLlegada = (long) (distanciaHastaFinal / status.avgSpeed);
			else if (velMedia > 0.0)
				tiempoEstimadoLlegada = (long) (distanciaHastaFinal / velMedia);

			rumboDestino = (int) res2[1];
			// finura hasta meta y siguiente wpt
			setFinezMetaObs();
			setFinezNextObs();

		}

	}

	/**
	 * Each waypoint alarms at most maxWptAlarm times in a row. Changing to a different waypoint
	 * restarts the count, so with a limit of 3 a fourth fix near the same point stays silent.
	 */
	private void wptAlarm(long tt, PuntoInteresMapa poi) {
		if (poi == wptAlarmaId && wptAlarmCont >= status.maxWptAlarm)
			return;
		if (poi != wptAlarmaId) {
			wptAlarmaId = poi;
			wptAlarmCont = 0;
		}
		lastWarning = tt;
		wptAlarmCont++;
		SoundPlayer.vibra();
		SoundPlayer.alarmaWpt(poi, status.activaSonidoWpts);
	}

	/**
	 * Stops at the last waypoint. The remaining-legs distance is recomputed for the new target.
	 */
	public void nextPoiNav() {
		int cont = track.wayPoints.size();
		PuntoInteresMapa poi;
		if (currWptNavIndex < cont - 1) {
			poi = track.wayPoints.get(++currWptNavIndex);
			cache = poi;
			setWptName();
			resetDistanciaFinalWptNav();
		}
	}

	public void prevPoiNav() {
		PuntoInteresMapa poi;
		if (currWptNavIndex > 0) {
			poi = track.wayPoints.get(--currWptNavIndex);
			cache = poi;
			setWptName();
			resetDistanciaFinalWptNav();
		}
	}

	/**
	 * Resets to the first waypoint and records the last waypoint's altitude, which setFinezMetaObs
	 * uses.
	 */
	public void resetPoiNav() {
		currWptNavIndex = 0;
		if (track.wayPoints.size() > 0) {
			cache = track.wayPoints.get(currWptNavIndex);
			altUltimoWpt = track.wayPoints.get(track.wayPoints.size() - 1).alt;
			setWptName();
			resetDistanciaFinalWptNav();
		}
	}

	/**
	 * Codes: 1 follows the route, 0 stops everything and clears all readouts, 2 navigates
	 * waypoints from the first one, 4 navigates from the current cache if it is in the list, 3
	 * guides to the cache alone.
	 */
	public void startTracking(int empiezaTracking, TrackLogger tl) {
		if (empiezaTracking == 1) {
			// seguimos ruta
			if (track != null) {
				tracking = true;
				if (!inicializada)
					inicializa();
				trackLogger = tl;

				trackLogger.anyadeCallMe(callMe);

			}
		} else if (empiezaTracking == 0) {
			// paramos el seguimiento
			tracking = false;
			wptNav = false;
			geocaching = false;
			distanciaHastaFinal = 0.0;
			tiempoEstimadoLlegada = 0;
			distanciaHastaFinalWptNav = 0.0;
			tiempoEstimadoLlegadaFinalWptNav = 0;
			rumboDestino = 0;
			desfase = 0;
			percentRuta = 0.0;
			setDistMetaObs();
			setEteObs();
			setEtaObs();
			setRumboObs();
			setVmg(0.0);
			setDifftime();
			setPercent();
			setFinezMetaObs();
			setFinezNextObs();
			resetPoiNav();
			// The listener must be removed from the logger that was passed in, or callMe would
			// keep being registered there.
			tl.borraCallMe(callMe);
			trackLogger = null;
		} else if (empiezaTracking == 2 || empiezaTracking == 4) {
			// empezamos wpt nav
			if (track != null) {
				wptNav = true;
				if (!inicializada)
					inicializa();
				if (cache != null && empiezaTracking != 2) {
					int val = track.wayPoints.indexOf(cache);
					if (val > -1)
						currWptNavIndex = val;
				} else if (track.wayPoints.size() > 0) {
					cache = track.wayPoints.get(0);
				}
				if (track.wayPoints.size() > 0) {
					altUltimoWpt = track.wayPoints.get(track.wayPoints.size() - 1).alt;
				}
				resetDistanciaFinalWptNav();
				setWptName();
				trackLogger = tl;

				trackLogger.anyadeCallMe(callMe);
			}
		} else if (empiezaTracking == 3) {
			// geocaching
			if (cache != null) {
				geocaching = true;
				trackLogger = tl;
				trackLogger.anyadeCallMe(callMe);
			}
		}
		// Any stop code, or TTS being off, unregisters the spoken updates.
		if (empiezaTracking > 0 && status.tts) {
			TrackLogger.getTrackLogger().addOnTTSListener(instance);
		} else {
			TrackLogger.getTrackLogger().removeOnTTSListener(instance);
		}

	}

	/**
	 * Receives each fix from the TrackLogger. While logging it passes the logger's averaged speed,
	 * elapsed time and distance; otherwise it passes the fix's own speed with zero time and
	 * distance.
	 */
	private CallMeLocation callMe = new CallMeLocation() {
		@Override
		public void callMe(Location location) {
			if (trackLogger == null)
				return;
			if (wptNav || tracking || geocaching) {
				double vmed = 0;
				long timeElapse = 0;
				float distance = 0;
				if (trackLogger.isLogging()) {
					vmed = trackLogger.track.trkActual.avgSpeedPromed;
					timeElapse = trackLogger.track.trkActual.timeElapse;
					distance = trackLogger.track.trkActual.distance;
				} else {
					vmed = location.getSpeed();
				}
				posicionActual(location, vmed, timeElapse, distance);
				setDistMetaObs();
				setRumboObs();
				setEteObs();
				setEtaObs();
				if (wptNav) {
					setEtaWptsObs();
					setEteWptsObs();
					setDistMetaWptsObs();
				}

			}
		}
	};

	/**
	 * Walks the flattened point list from the last point back, adding each step's distance. For
	 * A-B-C with AB 100 m and BC 50 m this gives C=0, B=50, A=150. The int sum drops fractions at
	 * each step.
	 */
	private void inicializa() {
		float[] res = { 0.0f };
		inicializada = true;
		int tempdistanciaAcumulada = 0;
		// metemos desde atrás y vamos sacando la distancia hasta el final
		// para cada punto.
		// Averiguamos los índices donde empiezan los segmentos
		primerPuntoSegmento = new int[track.segmentos.size()];
		if (primerPuntoSegmento.length > 0)
			primerPuntoSegmento[0] = 0;
		int contadorPuntos = 0;
		// Segments are joined into one list, so the gap between one segment's end and the next
		// one's start also counts as distance.
		ArrayList<PuntoTrack> temp = new ArrayList<PuntoTrack>();
		int contadorSegmentos = 0;
		for (TrackSeg mpts : track.segmentos) {
			contadorPuntos += mpts.trackPoints.size();
			if (contadorSegmentos + 1 < primerPuntoSegmento.length) {
				primerPuntoSegmento[contadorSegmentos + 1] = contadorPuntos;
			}
			contadorSegmentos++;
			temp.addAll(mpts.trackPoints);
		}
		// una vez sabemos el numero de puntos
		// metemos esa memoria
		distanciaMeta = new int[contadorPuntos];
		PuntoTrack mpt2, mpt;
		mpt2 = track.ultimoPunto();
		if (mpt2 != null) {
			contadorPuntos--;
			for (; contadorPuntos >= 0; contadorPuntos--) {
				mpt = temp.get(contadorPuntos);
				Location.distanceBetween(mpt.lat, mpt.lon, mpt2.lat, mpt2.lon,
						res);
				tempdistanciaAcumulada += res[0];
				distanciaMeta[contadorPuntos] = tempdistanciaAcumulada;
				mpt2 = mpt;
			}
		}
	}

	/**
	 * Sums the legs from the current target through each later waypoint. Waypoints A, B, C with
	 * target A, AB 300 m and BC 200 m give 500. It is 0 when fewer than two waypoints exist.
	 */
	public void resetDistanciaFinalWptNav() {
		float res[] = { 0f };
		distanciaHastaFinalWptNav = 0f;
		PuntoInteresMapa poi, poiant;
		int cont = track.wayPoints.size();
		if (cache != null && cont > 1 && currWptNavIndex < cont) {
			poiant = cache;
			for (int i = currWptNavIndex + 1; i < cont; i++) {
				poi = track.wayPoints.get(i);
				Location.distanceBetween(poi.lat, poi.lon, poiant.lat,
						poiant.lon, res);
				distanciaHastaFinalWptNav += res[0];
				poiant = poi;
			}
		}

	}

	/**
	 * Height of a triangle over side b, from Heron's area. With b=5, a=4, c=3: p=6, area 6, height
	 * 12/5=2.4. A leg shorter than 0.1 m returns c to avoid dividing by almost zero.
	 */
	private static double altura(double b, double a, double c) {
		if (b < 0.1)
			return c;
		double p = (a + b + c) / 2.0;
		double A = Math.sqrt((p - a) * p * (p - b) * (p - c));
		return (2 * A / b);
	}

	/**
	 * Returns null when the path is not a directory, and an empty array if the listing fails.
	 * Otherwise it returns names accepted by FileUtils.filterTracks, sorted ignoring case.
	 */
	public static String[] dameRutasDirectorio(String directorio) {
		File f = new File(directorio);
		String datos[];
		if (!f.isDirectory()) {
			Log.e("oruxmaps-->","error intentando mostrar ruta:"+directorio);
			datos = null;
		} else {
			datos = f.list(FileUtils.filterTracks);
			if (datos != null) {
				Arrays.sort(datos, new Comparator<String>() {
					@Override
					public int compare(String object1, String object2) {
						return object1.toLowerCase().compareTo(object2
								.toLowerCase());
					}
				});
			} else
				datos = new String[0];
		}
		return datos;
	}

	/**
	 * Reads a file with the supported format (gpx, kml, kmz, loc)
	 */
	public static Track leeRuta(final String path, final InputStream is,
			final boolean reduce) {
		// The extension is matched ignoring case. Only gpx reads from the stream; the other
		// formats reopen the path. An unknown extension returns null.
		Track tr = null;
		if (path.toLowerCase().endsWith("gpx")) {
			tr = GpxReaderSAX.doRead(path, is, reduce);
		} else if (path.toLowerCase().endsWith("kml")) {
			tr = KmlReaderDOM.extraeKml(path, reduce);
		} else if (path.toLowerCase().endsWith("kmz")) {
			tr = KmlReaderDOM.extraeKmz(path, reduce);
		} else if (path.toLowerCase().endsWith("loc")) {
			// Geocaches from a loc file become the waypoints of an otherwise empty track.
			tr = new Track();
			ArrayList<Geocache> res = LocReaderDOM.extraeLoc(path, true);
			if (res != null) {
				for (Geocache cache : res) {
					tr.wayPoints.add(cache);
				}
			}
		}
		if (tr != null)
			tr.restetAnalisis(true);
		return tr;
	}

	/**
	 * Reads the geocaches of a gpx, kml or loc file
	 */
	public static ArrayList<Geocache> leeGeocaches(final String path,
			final boolean reduce) {
		// kmz and any other extension give an empty list, not null.
		return path.toLowerCase().endsWith("gpx") ? GpxReaderSAX.doReadGeos(
				path, reduce) : path.toLowerCase().endsWith("kml") ? KmlReaderDOM
				.extraeGeos(path, reduce) : path.toLowerCase().endsWith("loc") ? LocReaderDOM
				.extraeLoc(path, reduce) : new ArrayList<Geocache>(0);

	}

	/**
	 * Rebuilds each track's screen Path at the same index in routePath. A new moveTo starts each
	 * segment so gaps aren't joined. It also caches waypoint and marker screen positions used by
	 * pintate and tap. Nothing happens until a translator is set.
	 */
	@Override
	public void actualizaPosicionamiento() {
		int xy[] = new int[2];
		if (traductor != null) {
			Path path;
			int cont = 0;
			for (Track track : tracks) {
				path = routePath.get(cont);
				path.reset();
				cont++;
				for (TrackSeg mpts : track.segmentos) {
					int i;
					int numPuntos = mpts.trackPoints.size();
					if (numPuntos > 0) {
						PuntoTrack mpt = mpts.trackPoints.get(0);
						traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon
								+ shiftLon, xy);
						path.moveTo(xy[0], xy[1]);
					}
					for (i = 1; i < numPuntos; i++) {
						PuntoTrack mpt = mpts.trackPoints.get(i);
						traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon
								+ shiftLon, xy);
						path.lineTo(xy[0], xy[1]);
					}
				}
				for (PuntoInteresMapa mpt2 : track.wayPoints) {
					traductor.LatLonToXY(mpt2.lat + shiftLat, mpt2.lon
							+ shiftLon, xy);
					mpt2.x = xy[0];
					mpt2.y = xy[1];

				}
			}
			actualizaPuntoInicio();
		}
	}

	private void actualizaPuntoInicio() {
		if (traductor != null) {
			int xy[] = new int[2];
			for (PuntoInteresMapa poi : puntoInicioRuta) {
				traductor.LatLonToXY(poi.lat + shiftLat, poi.lon + shiftLon, xy);
				poi.x = xy[0];
				poi.y = xy[1];
			}
			for (PuntoInteresMapa poi : puntoFinRuta) {
				traductor.LatLonToXY(poi.lat + shiftLat, poi.lon + shiftLon, xy);
				poi.x = xy[0];
				poi.y = xy[1];
			}
		}
	}

	ComposePathEffect dashCornerEffect;

	DashPathEffect dashEffect;

	CornerPathEffect cornerEffect;

	@Override
	public void pintate(Canvas c, int i, float ejex, float ejey, float rotation) {
		if (!pintate)
			return;
		switch (i) {
		case 0:
			c.save();
			// Scaling by 1/zoom and then translating by zoom times the offset places icons at the
			// right map point while keeping their pixel size fixed.
			c.scale(1 / zoom, 1 / zoom);
			for (Track track : tracks) {
				for (PuntoInteresMapa mp : track.wayPoints) {
					if (!status.soloPuntoWpt && mp.shadow != null) {
						c.translate(zoom * (mp.x - ejex), zoom * (mp.y - ejey));
						c.rotate(rotation);
						c.drawBitmap(mp.shadow, -xSMarker, -ySMarker, null);
						c.rotate(-rotation);
						c.translate(-zoom * (mp.x - ejex), -zoom
								* (mp.y - ejey));
					}
				}
			}
			c.restore();
			break;
		case 1:
			// traza
			int cont = routePath.size();
			routePaint1.setColor(status.route2Color);
			// Every route but the last is drawn with the secondary paint. Each next one uses the
			// colour int lowered by 0x6040, so stacked routes differ in shade.
			for (int idx = 0; idx < cont - 1; idx++) {
				Path p = routePath.get(idx);
				// Paths are stored in map coordinates. They are shifted to the view origin only
				// for drawing and shifted back, so the stored Path stays valid.
				p.offset(-ejex, -ejey);
				c.drawPath(p, routePaint1);
				p.offset(ejex, ejey);
				routePaint1.setColor(routePaint1.getColor() - 0x6040);
			}
			// traza activa
			Path p = routePath.get(cont - 1);
			p.offset(-ejex, -ejey);

			if (status.rutaPathEffect) {
				// A new effect is needed each frame because PathDashPathEffect's phase is fixed
				// when it is built.
				phase = (phase + 1) % 12;
				pathDashEffect = new PathDashPathEffect(makePathDash(),
						10f * dips, 12 - phase,
						PathDashPathEffect.Style.ROTATE);
				pathDashCornerEffect = new ComposePathEffect(pathDashEffect,
						cornerEffect);
				routePaint0.setPathEffect(pathDashCornerEffect);
			}
			c.drawPath(p, routePaint0);
			p.offset(ejex, ejey);
			break;
		case 2:
			c.save();
			c.scale(1 / zoom, 1 / zoom);
			for (Track track : tracks) {
				for (PuntoInteresMapa mp : track.wayPoints) {
					c.translate(zoom * (mp.x - ejex), zoom * (mp.y - ejey));
					c.rotate(rotation);
					if (status.soloPuntoWpt)
						c.drawBitmap(soloPunto, -xyMarker, -xyMarker, null);
					else {
						if (mp.icono == null)
							mp.setIcono(true);
						c.drawBitmap(mp.icono, -xMarker, -yMarker, null);
					}

					if (mp.nombre != null)
						c.drawText(mp.nombre, 4f, 0f, letterPaint);
					c.rotate(-rotation);
					c.translate(-zoom * (mp.x - ejex), -zoom * (mp.y - ejey));

				}
			}
			for (PuntoInteresMapa poi : puntoFinRuta) {
				c.translate(zoom * (poi.x - ejex), zoom * (poi.y - ejey));
				c.rotate(rotation);
				c.drawBitmap(puntoFin, -xyMarker, -xyMarker, null);
				c.rotate(-rotation);
				c.translate(-zoom * (poi.x - ejex), -zoom * (poi.y - ejey));
			}
			for (PuntoInteresMapa poi : puntoInicioRuta) {
				c.translate(zoom * (poi.x - ejex), zoom * (poi.y - ejey));
				c.rotate(rotation);
				c.drawBitmap(puntoInicio, -xMarker, -yMarker, null);
				if (poi.nombre != null)
					c.drawText(poi.nombre, 4f, 0f, letterPaint);
				c.rotate(-rotation);
				c.translate(-zoom * (poi.x - ejex), -zoom * (poi.y - ejey));

			}
			c.restore();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isPintate() {
		return pintate;
	}

	@Override
	public void setPintate(boolean b) {
		pintate = b;
	}

	/**
	 * Property indexes shared by all dame* methods: 0 goal distance, 1 name, 2 ETE, 3 bearing, 4
	 * VMG, 5 waypoint name, 6 ETA, 7 percent, 8 time offset, 9 to 11 distance, ETA and ETE to the
	 * last waypoint, 12 and 13 ratios to the next and last waypoint.
	 */
	@Override
	public String dameValor(int propiedad) {
		String res = "";
		switch (propiedad) {
		case 0:
			res = distMetaObs;
			break;
		case 1:
			res = nombreObs;
			break;
		case 2:
			res = eteObs;
			break;
		case 3:
			res = rumboObs;
			break;
		case 4:
			res = vmg;
			break;
		case 5:
			res = wptName;
			break;
		case 6:
			res = etaObs;
			break;
		case 7:
			res = percent;
			break;
		case 8:
			res = difftime;
			break;
		case 9:
			res = distMetaWptsObs;
			break;
		case 10:
			res = etaWptsObs;
			break;
		case 11:
			res = eteWptsObs;
			break;
		case 12:
			res = finezNextObs;
			break;
		case 13:
			res = finezMetaObs;
			break;
		default:
			res = "";
		}
		return res;
	}

	@Override
	public String dameDescr(int propiedad) {
		// Only indexes 0 to 8 have a label; the rest get a single space.
		String res = new String();
		switch (propiedad) {
		case 0:
			res = status.getString(R.string.distend);
			break;
		case 2:
			res = status.getString(R.string.ete);
			break;
		case 1:
			res = status.getString(R.string.nombre);
			break;
		case 3:
			res = status.getString(R.string.bearing1);
			break;
		case 4:
			res = status.getString(R.string.vmg);
			break;
		case 5:
			res = status.getString(R.string.wptname);
			break;
		case 6:
			res = status.getString(R.string.eta);
			break;
		case 7:
			res = status.getString(R.string.percent);
			break;
		case 8:
			res = status.getString(R.string.diff);
			break;
		default:
			res = " ";
		}
		return res;
	}

	/**
	 * An arrowhead-like hexagon 9 dips long and twice the route width tall. It is stamped along
	 * the active route.
	 */
	private static Path makePathDash() {
		Path p = new Path();
		p.moveTo(3f * dips, 0f);
		p.lineTo(0f, -dips * status.grosorRoute);
		p.lineTo(6f * dips, -dips * status.grosorRoute);
		p.lineTo(9f * dips, 0f);
		p.lineTo(6f * dips, dips * status.grosorRoute);
		p.lineTo(0f, dips * status.grosorRoute);

		return p;
	}

	/**
	 * Readouts are stored already formatted. Each *Pelon field holds the whole part and each *Dec
	 * field holds the suffix, so views can style them apart.
	 */
	private String wptName = "---";

	private String percent = "---";

	private String percentPelon = "---";

	private String difftime = "---", difftimePelon = "---",
			difftimeDec = ":00";

	private String vmg = "---",vmgPelon = "---",vmgPelonDec=".00";

	private final String defVal = "---", defDec = ".00";

	private String eteObs = defVal, eteObsPelon = defVal,
			eteObsDec = ":00"; 
	private String etaObs = defVal, etaObsPelon = defVal,
			etaObsDec = ":00"; 

	private String eteWptsObs = defVal, eteWptsObsPelon = defVal,
			eteWptsObsDec = ":00";
	private String etaWptsObs = defVal, etaWptsObsPelon = defVal,
			etaWptsObsDec = ":00";

	private String nombreObs = defVal;
	private String distMetaObs = defVal, distMetaObsPelon = defVal,
			distMetaObsPelonDec = defDec;

	private String distMetaWptsObs = defVal,distMetaWptsObsPelon = defVal,
			distMetaWptsObsPelonDec = defDec;


	private String rumboObs = defVal, rumboObsPelon = defVal;
	
	private String finezMetaObs = defVal, finezMetaObsPelon = defVal,
			finezMetaObsPelonDec = defDec; 
	private String finezNextObs = defVal, finezNextObsPelon = defVal,
			finezNextObsPelonDec = defDec; 

	private void setWptName() {
		wptName = "---";
		if (wptNav && cache != null) {
			String n = cache.nombre;
			if (n != null) {
				// Names are cut to their first 12 characters.
				if (n.length() > 12)
					n = n.substring(0, 12);
				wptName = n;
			}
		}
	}

	private void setPercent() {
		if (tracking) {
			percentPelon = String.valueOf((int) percentRuta);
			percent = percentPelon + "%";
		} else {
			percentPelon = percent = "---";
		}
	}

	private void setDifftime() {
		if (tracking) {

			// Splits the absolute offset and keeps the sign apart. -3725 s gives "-01:02" plus
			// ":05".
			long desfase = Math.abs(this.desfase);
			long h = desfase / 3600;
			long min = (desfase - (3600 * h)) / 60;
			difftimePelon = (this.desfase < 0 ? "-" : "");
			difftimePelon += formatter00.format(h)
					+ ":" + formatter00.format(min);
			difftimeDec = ":" + formatter00.format(desfase - 3600 * h - 60 * min);
			difftime = difftimePelon + difftimeDec;
		} else {
			difftime = "---";
			difftimePelon = "---";
			difftimeDec = ":00";
		}
	}

	private void setVmg(double d) {
		if (wptNav) {
			double v = status.veloConverter.convert(d);
			vmgPelon = String.valueOf((int) v);
			// Above a coefficient of 10 the fraction is shown as sixtieths after a colon, so 7.5
			// becomes "7:30". Otherwise it is decimal, and values over 99 drop decimals.
			if (status.veloConverter.coef() > 10.0) {
				vmgPelonDec = ":"+formatter00.format((int)((v - (int)v)*60.0));
				vmg = ((int) v + vmgPelonDec + status.unitsVelo);
			} else {
				if (v > 99)
					vmg = (int) v + status.unitsVelo;
				else
					vmg = df1.format(v) + status.unitsVelo;
				vmgPelonDec = "."+formatter00.format((int)((v - (int)v)*100.0));
			}
		} else {
			vmgPelon = vmg = "---";
			vmgPelonDec=defDec;
		}
	}

	private void setEteObs() {
		if (!wptNav && !geocaching && !tracking || tiempoEstimadoLlegada <= 0) {
			eteObsPelon = eteObs = "---";
			eteObsDec = ":00";
		} else {
			// Seconds split into hours, minutes and seconds. 3725 gives "01:02" and ":05".
			long h = tiempoEstimadoLlegada / 3600;
			long min = (tiempoEstimadoLlegada - h * 3600) / 60;
			long sec = tiempoEstimadoLlegada - (h * 3600) - (min * 60);
			eteObsPelon = formatter00.format(h)
					+ ":" + formatter00.format(min);
			eteObsDec = ":" + formatter00.format(sec);
			eteObs = eteObsPelon + eteObsDec;
		}
	}

	private void setEtaObs() {
		if (!wptNav && !geocaching && !tracking || tiempoEstimadoLlegada <= 0) {
			etaObs = "---";
			etaObsPelon = "---";
			etaObsDec = ":00";
		} else {
			// Now plus ETE gives a clock time. The formatted text is split after its fifth
			// character into two parts.
			long h = System.currentTimeMillis() + (1000 * tiempoEstimadoLlegada);
			etaObs = hora.format(new Date(h));
			etaObsPelon = etaObs.substring(0, 5);
			etaObsDec = etaObs.substring(5);
		}
	}

	private void setEteWptsObs() {
		// Checks the current-leg ETE but formats the ETE to the last waypoint.
		if (wptNav && tiempoEstimadoLlegada > 0) {
			long h = tiempoEstimadoLlegadaFinalWptNav / 3600;
			long min = (tiempoEstimadoLlegadaFinalWptNav - h * 3600) / 60;
			long sec = tiempoEstimadoLlegadaFinalWptNav - (h * 3600) - (min * 60);
			eteWptsObsPelon = formatter00.format(h)
					+ ":" + formatter00.format(min);
			eteWptsObsDec = ":" + formatter00.format(sec);
			eteWptsObs = eteWptsObsPelon + eteWptsObsDec;

		} else {
			eteWptsObsPelon = eteWptsObs = "---";
			eteWptsObsDec = ":00";
		}
	}

	private void setEtaWptsObs() {
		if (wptNav && tiempoEstimadoLlegada > 0) {
			long h = System.currentTimeMillis()
					+ (1000 * tiempoEstimadoLlegadaFinalWptNav);
			etaWptsObs = hora.format(new Date(h));
			etaWptsObsPelon = etaWptsObs.substring(0, 5);
			etaWptsObsDec = etaWptsObs.substring(5);
		} else {
			etaWptsObsPelon = etaWptsObs = "---";
			etaWptsObsDec = ":00";
		}
	}

	private void setNombreObs() {
		if (track == null || track.nombre == null) {
			if (cache != null && cache.nombre != null) {
				// Names of 23 or more characters become their first 18 plus "..", 20 characters in
				// all.
				if (cache.nombre.length() < 23)
					nombreObs = cache.nombre;
				else
					nombreObs = cache.nombre.substring(0, 18) + "..";
			} else
				nombreObs = "";
		} else {
			if (track.nombre.length() < 23)
				nombreObs = track.nombre;
			else
				nombreObs = track.nombre.substring(0, 18) + "..";
		}
	}

	private void setDistMetaObs() {
		if (!wptNav && !geocaching && !tracking) {
			distMetaObsPelon = distMetaObs = "---";
			distMetaObsPelonDec = defDec;
		} else {
			double d = distanciaHastaFinal * status.coefUnitsDist;
			// Fewer decimals as the value grows: 3.456 uses df2, 45.6 uses df1, 512.3 becomes
			// "512". The split parts are truncated, so 3.456 gives "3" and ".45".
			if (d < 10)
				distMetaObs = df2.format(d) + status.unitsDist;
			else if (d < 100)
				distMetaObs = df1.format(d) + status.unitsDist;
			else
				distMetaObs = (int) d + status.unitsDist;
			
			distMetaObsPelon = String.valueOf((int) d);
			distMetaObsPelonDec = "."+formatter00.format((int)((d - (int)d)*100.0));
		}
	}

	private void setDistMetaWptsObs() {
		if (wptNav) {
			// Distance of the current leg plus all later legs, in display units.
			double d = (distanciaHastaFinalWptNav + distanciaHastaFinal) * status.coefUnitsDist;
			if (d < 10)
				distMetaWptsObs = df2.format(d) + status.unitsDist;
			else if (d < 100)
				distMetaWptsObs = df1.format(d) + status.unitsDist;
			else
				distMetaWptsObs = (int) d + status.unitsDist;
			
			distMetaWptsObsPelon = String.valueOf((int) d);
			distMetaWptsObsPelonDec = "."+formatter00.format((int)((d - (int)d)*100.0));
		} else {
			distMetaWptsObsPelon = distMetaWptsObs = "---";
			distMetaWptsObsPelonDec=defDec;
		}
	}

	private void setRumboObs() {
		if (!wptNav && !geocaching) {
			rumboObsPelon = rumboObs = "---";
		} else {
			// Adding 360 maps negative bearings into 0 to 359, so -90 shows as 270.
			int d = ((int) rumbo() + 360) % 360;
			rumboObsPelon = String.valueOf(d);
			rumboObs = rumboObsPelon + "º";
		}
	}

	private void setFinezMetaObs() {
		if (!wptNav && !geocaching || cache == null) {
			finezMetaObsPelon = "---";
			finezMetaObs = "---" + status.unitsAlt;
			finezMetaObsPelonDec = defDec;			
		} else {
			// Ratio of the remaining distance to the last waypoint over the height difference
			// between the current altitude and that waypoint. 2000 m to go from 100 m above gives
			// 20. It is negative when below the target.
			double inc = (TrackLogger.getTrackLogger().altitud - altUltimoWpt);
			if (abs(inc) > 0) {
				double fin = (status.coefUnitsAlt * (distanciaHastaFinalWptNav + distanciaHastaFinal))
						/ inc;
				if (fin < 100.0) {
					finezMetaObs = df2.format(fin) + status.unitsAlt;
				} else if (fin < 1000.0) {
					finezMetaObs = df1.format(fin) + status.unitsAlt;
				} else {
					finezMetaObs = (int) fin + status.unitsAlt;
				}
				
				finezMetaObsPelon = String.valueOf((int) fin);
				finezMetaObsPelonDec = "."+formatter00.format((int)((fin - (int)fin)*100.0));
			} else {
				// Zero height difference shows the infinity sign instead of dividing.
				finezMetaObsPelon = "\u221e";
				finezMetaObs = finezMetaObsPelon + status.unitsAlt;
				finezMetaObsPelonDec = defDec;
			}
		}
	}

	private void setFinezNextObs() {
		if (!wptNav && !geocaching || cache == null) {
			finezNextObsPelon = "---";
			finezNextObs = "---" + status.unitsAlt;
			finezNextObsPelonDec = defDec;			
		} else {
			// Same ratio as setFinezMetaObs but only over the current leg and the target's
			// altitude.
			double inc = (TrackLogger.getTrackLogger().altitud - cache.alt);
			if (abs(inc) > 0) {
				double fin = (status.coefUnitsAlt * distanciaHastaFinal) / inc;
				if (fin < 100.0) {
					finezNextObs = df2.format(fin) + status.unitsAlt;
				} else if (fin < 1000.0) {
					finezNextObs = df1.format(fin) + status.unitsAlt;
				} else {
					finezNextObs = (int) fin + status.unitsAlt;
				}
				
				finezNextObsPelon = String.valueOf((int) fin);
				finezNextObsPelonDec = "."+formatter00.format((int)((fin - (int)fin)*100.0));
			} else {
				finezNextObsPelon = "\u221e";
				finezNextObs = finezNextObsPelon + status.unitsAlt;
				finezNextObsPelonDec = defDec;
			}
		}
	}

	public float getNivelZoom() {
		return zoom;
	}

	@Override
	public String dameUnidades(int propiedad) {
		String res;
		switch (propiedad) {
		case 0:
			res = status.unitsDist;
			break;
		case 2:
		case 11:
			res = "h:m";
			break;
		case 6:
		case 10:
			// Not a unit for display; it marks the clock-time properties.
			res = "time"; // clave
			break;
		case 12:
		case 13:
			res = status.unitsAlt;
			break;
		case 3:
			// Bearing reports the unit as "0", unlike the other properties.
			res = "0";
			break;
		case 4:
			res = status.unitsVelo;
			break;
		case 5:
			res = "";
			break;
		case 7:
			res = "%";
			break;
		case 8:
			res = "h:m";
			break;
		case 9:
			res = status.unitsDist;
			break;

		default:
			res = "";
		}
		return res;
	}

	@Override
	public String dameValorPelon(int propiedad) {
		String res = "";
		switch (propiedad) {
		case 0:
			res = distMetaObsPelon;
			break;
		case 2:
			res = eteObsPelon;
			break;
		case 3:
			res = rumboObsPelon;
			break;
		case 4:
			res = vmgPelon;
			break;
		case 5:
			res = wptName;
			break;
		case 6:
			res = etaObsPelon;
			break;
		case 7:
			res = percentPelon;
			break;
		case 8:
			res = difftimePelon;
			break;
		case 9:
			res = distMetaWptsObsPelon;
			break;
		case 10:
			res = etaWptsObsPelon;
			break;
		case 11:
			res = eteWptsObsPelon;
			break;
		case 12:
			res = finezNextObsPelon;
			break;
		case 13:
			res = finezMetaObsPelon;
			break;
		case 1:
			res = nombreObs;
			break;
		}
		return res;
	}

	@Override
	public String dameValorDecimales(int propiedad) {
		String res = "";
		switch (propiedad) {
		case 0:
			res = distMetaObsPelonDec;
			break;
		case 2:
			res = eteObsDec;
			break;
		case 4:
			res = vmgPelonDec;
			break;
		case 6:
			res = etaObsDec;
			break;
		case 8:
			res = difftimeDec;
			break;
		case 9:
			res = distMetaWptsObsPelonDec;
			break;
		case 10:
			res = etaWptsObsDec;
			break;
		case 11:
			res = eteWptsObsDec;
			break;
		case 12:
			res = finezNextObsPelonDec;
			break;
		case 13:
			res = finezMetaObsPelonDec;
			break;
		}
		return res;
	}

	@Override
	public void onTTSTime() {
		// Speaks the formatted goal distance and ETE, as last computed by callMe.
		if (tracking || wptNav || geocaching) {
			TTSService mTts = TTSService.getTTSService();
			String t = String.format(status.getString(R.string.tts_dist_target),
					distMetaObs);
			mTts.play(t, 1);
			t = String.format(status.getString(R.string.tts_eta),  eteObs);
			mTts.play(t, 1);
		}
	}

	/**
	 * Refreshes only waypoint screen positions; route Paths and start and end markers are left
	 * unchanged.
	 */
	public void actualizaPosicionamientoWpts() {
		int xy[] = new int[2];
		if (traductor != null) {
			for (Track track : tracks) {
				for (PuntoInteresMapa mpt2 : track.wayPoints) {
					traductor.LatLonToXY(mpt2.lat + shiftLat, mpt2.lon
							+ shiftLon, xy);
					mpt2.x = xy[0];
					mpt2.y = xy[1];

				}
			}
		}
	}
}
