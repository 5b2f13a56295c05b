/*
 * Holds one recorded route in memory as an ordered list of point segments plus a list of
 * waypoints, and connects it to the track database adapter. Each list has its own read-write lock.
 * trkActual is the segment being filled, and init creates the first one. Database loads call
 * restetAnalisis to rebuild per-segment and whole-track totals from the points, and
 * reducePor2TrackLog halves dense segments. Save, update and delete calls wrap the adapter and
 * turn SQLException into a -1 id, a false result or a handler message; some of them run on a new
 * thread.
 */
package com.obdera.oruxmaps.mapas;

import android.content.res.Resources;
import android.database.SQLException;
import android.os.Handler;
import android.text.format.DateFormat;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.Analyzator;
import com.obdera.oruxmaps.utilidades.TrackDBAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Track {
	// cerrojo
	public ReentrantReadWriteLock cierreSegementos = new ReentrantReadWriteLock();
	/**
	 * Guards wayPoints separately, so waypoint edits do not block segment readers.
	 */
	public ReentrantReadWriteLock cierreWpts = new ReentrantReadWriteLock();
	/**
	 * Stays -1 until guardaTrackLogDB stores the track or a load sets it; anyadeWpt and
	 * addHeartBeatLog copy the value at call time, so set it before attaching children.
	 */
	public long id = -1;
	public String nombre = "";
	public Date fechaInicio;
	/**
	 * These start at opposite extremes so the first segment altitude compared in restetAnalisis
	 * always replaces them.
	 */
	public double maxAltTot = -Double.MAX_VALUE, minAltTot = Double.MAX_VALUE;
	public float distanceTot = 0;
	public boolean selected;
	public long timeElapseTot = 0;
	public long timeNoMovTot = 0;
	public long timeUpTot = 0;
	public long timeDownTot = 0;
	public double avgSpeedTot = 0;
	public double avgSpeedMovTot = 0;
	public double maxSpeedTot = 0;
	public double upAltTot = 0;
	public double downAltTot = 0;
	public String descripcion = "";
	public int tipo;
	public String dirFile;

	private HeartLogger.HeartBeatLog heartBeatLog;

	public HeartLogger.HeartBeatLog getCurrentHeartLog() {
		return heartBeatLog;
	}

	/**
	 * Links the log to this track by stamping it with the current id; passing null clears the
	 * link.
	 */
	public void addHeartBeatLog(HeartLogger.HeartBeatLog hb) {
		this.heartBeatLog = hb;
		if (hb != null)
			hb.trackId = id;
	}

	/**
	 * Built lazily from two string-array resources by initTipos: tiposTrack maps a label to its
	 * numeric type and tiposTrackInv does the reverse.
	 */
	private static HashMap<String, Integer> tiposTrack = null;
	private static HashMap<Integer, String> tiposTrackInv = null;

	public TrackSeg trkActual;
	public ArrayList<PuntoInteresMapa> wayPoints;
	public ArrayList<TrackSeg> segmentos;

	public String filePath;
	public static final int MAXPUNTOS = 4000;

	public Track() {

		fechaInicio = new Date();
		wayPoints = new ArrayList<PuntoInteresMapa>(0);
		segmentos = new ArrayList<TrackSeg>(0);
		// The default name is the creation time, formatted to the minute.
		nombre = DateFormat.format("yyyy-MM-dd kk:mm", fechaInicio).toString();
		tipo = AppStatus.getInstance().defTrackTipo;
	}

	public void init() {
		anyadeSegmento();
	}

	/**
	 * Counts the points across all segments without taking the segment lock.
	 */
	public int size() {
		int res = 0;
		for (TrackSeg seg : segmentos)
			res += seg.trackPoints.size();
		return res;
	}

	public TrackSeg anyadeSegmento() {
		// Reuses the current segment while it is still empty, so repeated calls do not pile up
		// empty segments; either way the returned segment's start time is reset to now. With two
		// existing segments, the new one is named Segment 3.
		if (trkActual == null || trkActual.trackPoints.size() > 0)
			try {
				cierreSegementos.writeLock().lock();
				trkActual = new TrackSeg();
				trkActual.name = "Segment " + (segmentos.size() + 1);
				segmentos.add(trkActual);
			} finally {
				cierreSegementos.writeLock().unlock();
			}
		trkActual.timeStart = System.currentTimeMillis();
		return trkActual;
	}

	/**
	 * With update set, the first waypoint with the same id is removed before appending, so the new
	 * one replaces it rather than duplicating it. Without update, the waypoint is simply appended.
	 */
	public void anyadeWpt(PuntoInteresMapa wpt, boolean update) {
		if (wpt != null) {
			wpt.idTrack = id;

			// Stored before the lock is taken: TrackDBAdapter's synchronized methods take the read
			// lock, so holding the write lock while waiting for the adapter could deadlock.
			if (wpt.id == -1)
				wpt.createInDB();

			try {
				cierreWpts.writeLock().lock();
				if (update) {
					PuntoInteresMapa poi_rem = null;
					for (PuntoInteresMapa poi : this.wayPoints) {
						if (poi.id == wpt.id) {
							poi_rem = poi;
							break;
						}
					}
					if (poi_rem != null)
						this.wayPoints.remove(poi_rem);
				}
				this.wayPoints.add(wpt);
			} finally {
				cierreWpts.writeLock().unlock();
			}
		}
	}

	/**
	 * Returns the first point of the first non-empty segment, or null when every segment is empty.
	 */
	public PuntoTrack primerPunto() {
		PuntoTrack ptm = null;
		try {
			cierreSegementos.readLock().lock();

			for (TrackSeg tl : segmentos)
				if (tl.trackPoints.size() > 0) {
					ptm = tl.trackPoints.get(0);
					break;
				}
		} finally {
			cierreSegementos.readLock().unlock();
		}
		return ptm;
	}

	/**
	 * Scans every segment and keeps the last point of the last non-empty one; returns null if no
	 * segment has points.
	 */
	public PuntoTrack ultimoPunto() {
		try {

			PuntoTrack ptm = null;
			cierreSegementos.readLock().lock();

			int i;
			for (TrackSeg tl : segmentos) {
				i = tl.trackPoints.size();
				if (i > 0)
					ptm = tl.trackPoints.get(i - 1);
			}
			return ptm;
		} finally {
			cierreSegementos.readLock().unlock();
		}
	}

	public PuntoInteresMapa primerWpt() {
		try {
			cierreWpts.readLock().lock();

			if (wayPoints.size() <= 0)
				return null;
			else
				return wayPoints.get(0);
		} finally {
			cierreWpts.readLock().unlock();
		}
	}


	/**
	 * Appends to the caller's list each waypoint whose own tap test accepts the screen position
	 * and zoom, and returns that same list.
	 */
	public List<PuntoInteresMapa> tap(List<PuntoInteresMapa>  res, int x, int y, float zoom) {

		try {
			cierreWpts.readLock().lock();
			for (PuntoInteresMapa poi : wayPoints) {

				if (poi.tap(x, y, zoom))
					res.add(poi);

			}
			return res;

		} finally {
			cierreWpts.readLock().unlock();
		}
	}

	/**
	 * Falls back to Undefined when tipo has no entry in the resource table.
	 */
	public String getTipo() {
		String tipoString = tiposTrackInv().get(tipo);
		if (tipoString == null)
			tipoString = "Undefined";
		return tipoString;
	}

	/**
	 * Once the segment reaches maxPuntos, keeps every even-index point plus the last one. The copy
	 * is built under the read lock and swapped in under the write lock.
	 */
	public void reducePor2TrackLog(TrackSeg seg, int maxPuntos) {
		int size = seg.trackPoints.size();
		if (size >= maxPuntos) {
			int newSize = size / 2 + 1;
			List<PuntoTrack> trackPoints = new ArrayList<PuntoTrack>(newSize);
			try {
				cierreSegementos.readLock().lock();
				// For 5 points, indexes 0 and 2 come from the loop and 4 is added after it; for 6
				// points, the loop gives 0, 2 and 4 and then 5 is added.
				for (int i = 0; i < size - 1; i += 2) {
					trackPoints.add(seg.trackPoints.get(i));
				}
				trackPoints.add(seg.trackPoints.get(size - 1));
			} finally {
				cierreSegementos.readLock().unlock();
			}
			try {
				cierreSegementos.writeLock().lock();
				seg.trackPoints.clear();
				seg.trackPoints.addAll(trackPoints);
				seg.ultimoPuntoGuardado = trackPoints.size();
			} finally {
				cierreSegementos.writeLock().unlock();
			}
		}
	}

	/**
	 * Splits the budget evenly across the segments and repeats until the total falls below
	 * maxPuntos. For example, 4000 with 2 segments gives each a cap of 2000, and a segment under
	 * its cap is left as is in that pass.
	 */
	public void reducePor2TrackLog(int maxPuntos) {
		while (size() >= maxPuntos)
			for (TrackSeg seg : segmentos) {
				reducePor2TrackLog(seg, maxPuntos / segmentos.size());
			}
	}

	public static HashMap<String, Integer> tiposTrack() {
		if (tiposTrack == null)
			initTipos();
		return tiposTrack;
	}

	/**
	 * Returns the index in the value array whose text equals st, or 0 if none matches.
	 */
	public static int posicionTipo(int st) {
		String[] tipos_int = AppStatus.getInstance().getResources().getStringArray(R.array.entries_val_tipos_track);

		String comp = "" + st;
		for (int i = 0; i < tipos_int.length; i++)
			if (tipos_int[i].equals(comp))
				return i;
		return 0;

	}

	public static HashMap<Integer, String> tiposTrackInv() {
		if (tiposTrackInv == null)
			initTipos();
		return tiposTrackInv;
	}

	/**
	 * The two arrays are read in parallel: label i pairs with value i, and every value must parse
	 * as an int.
	 */
	private static void initTipos() {
		tiposTrack = new HashMap<String, Integer>();
		tiposTrackInv = new HashMap<Integer, String>();
		Resources res = AppStatus.getInstance().getResources();
		String[] tipos = res.getStringArray(R.array.entries_tipos_track);
		String[] tipos_int = res.getStringArray(R.array.entries_val_tipos_track);
		for (int i = 0; i < tipos.length; i++) {
			tiposTrack.put(tipos[i], Integer.parseInt(tipos_int[i]));
			tiposTrackInv.put(Integer.parseInt(tipos_int[i]), tipos[i]);
		}
	}

	/**
	 * Loads through the adapter, then recomputes statistics with deep set to false; a SQLException
	 * yields null.
	 */
	public static Track cargaTrack(long rut, boolean reduce, boolean includeSegments, boolean includeWpts) {
		Track tl = null;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			tl = db.getTrack(rut, reduce, includeSegments, includeWpts, 0);
			if (tl != null)
				tl.restetAnalisis(false);
		} catch (SQLException e) {
		}
		return tl;
	}

	/**
	 * Returns false only when the adapter throws SQLException.
	 */
	public static boolean removeAllTrackLogDB(ArrayList<Track> lista, boolean wptTambien) {
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			db.removeTracks(lista, wptTambien);
			return true;
		} catch (SQLException sqle) {
			return false;
		}
	}

	public static boolean mergeAllTrackLogDB(ArrayList<Long> lista) {
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			db.mergeTracks(lista);
			return true;
		} catch (SQLException sqle) {
			return false;
		}
	}

	/**
	 * On SQLException, returns the empty list created here.
	 */
	public static ArrayList<Track> dameTrackLogsDB(boolean reduce, boolean includeSegments, boolean includeWpts) {
		ArrayList<Track> track = new ArrayList<Track>();
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try {
			track = db.getAllTracks(track, 0, includeSegments, reduce, includeWpts);
		} catch (SQLException sqle) {
		}
		return track;
	}

	/**
	 * Stores the adapter's returned id, or -1 on SQLException, and returns it.
	 */
	public long guardaTrackLogDB() {
		try {
			TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();
			id = database.insertTrack(this);
		} catch (SQLException e) {
			id = -1;
		}
		return id;
	}

	/**
	 * Runs the delete on a new thread and, if a handler is given, sends one message code for
	 * success and another for a false result or an exception.
	 */
	public void removeTrackLogDB(final Handler handler, final boolean wptTambien) {
		(new Thread() {
			public void run() {
				boolean result = false;
				try {
					TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();
					result = database.removeTrack(Track.this, wptTambien);
				} catch (SQLException e) {
				}
				if (handler != null)
					handler.sendEmptyMessage(result ? 268431363 : 268431364);
			}
		}).start();
	}

	/**
	 * Returns true unless the adapter throws SQLException; the two alt variants below follow the
	 * same rule.
	 */
	public boolean updateTrackLogSoloDB() {
		boolean result = false;
		try {
			TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();
			database.updateTrackSolo(this);
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}

	public boolean updateTrackLogAltDB(boolean deleteOld) {
		boolean result = false;
		try {
			TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();
			database.updateTrackAlt(this, deleteOld);
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}

	public boolean updateTrackLogAltDBSegment() {
		boolean result = false;
		try {
			TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();
			database.updateTrackAltSegment(this);
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}

	/**
	 * Asynchronous full update on a new thread: the handler gets a failure code on SQLException
	 * and a success code otherwise.
	 */
	public void updateTrackLogCompletoDB(final Handler handler) {

		(new Thread() {
			public void run() {
				try {
					TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();

					database.updateTrackCompleto(Track.this);
				} catch (SQLException e) {
					if (handler != null)
						handler.sendEmptyMessage(268431362);
					return;
				}
				if (handler != null)
					handler.sendEmptyMessage(268431361);

			}
		}).start();
	}

	/**
	 * Blocking version of the full update, run on the caller's thread.
	 */
	public boolean updateTrackLogCompletoDB() {
		try {
			TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();
			database.updateTrackCompleto(Track.this);
			return true;
		} catch (SQLException e) {
			return false;
		}

	}

	/**
	 * Swaps in the waypoint list read from the database while holding the write lock. The handler
	 * is notified before the lock is released, and nothing is sent on SQLException.
	 */
	public void actualizaWptsBD(final Handler handler) {
		(new Thread() {
			public void run() {
				try {
					TrackDBAdapter database = TrackDBAdapter.getTrackDBAdapter();
					cierreWpts.writeLock().lock();
					wayPoints = database.getWptsTrack(Track.this);
					if (handler != null)
						handler.sendEmptyMessage(268431365);

				} catch (SQLException e) {

				} finally {
					cierreWpts.writeLock().unlock();
				}
			}
		}).start();
	}



	/**
	 * Zeroes all totals, runs the analyzer on each segment, and sums its results or takes their
	 * extremes into the track totals. Result indexes read here are 0 distance, 1 average speed, 2
	 * and 3 ascent and descent, 4 and 5 max and min altitude, 6 and 7 time up and down, and 10 max
	 * speed. timeNoMov is not computed here; each segment's existing value is summed.
	 */
	public void restetAnalisis(boolean deep) {
		distanceTot = 0;
		timeElapseTot = 0;
		timeNoMovTot = 0;
		timeUpTot = 0;
		timeDownTot = 0;
		maxAltTot = -Double.MAX_VALUE;
		minAltTot = Double.MAX_VALUE;
		avgSpeedTot = 0;
		avgSpeedMovTot = 0;
		maxSpeedTot = 0;
		upAltTot = 0;
		downAltTot = 0;
		for (TrackSeg trckSeg : segmentos) {
			double[] analisis = Analyzator.analizaRoute(trckSeg, deep);
			trckSeg.distance = (float) analisis[0];
			distanceTot += trckSeg.distance;
			int size = trckSeg.trackPoints.size();
			// Elapsed time needs at least two points, so single-point segments keep their previous
			// timeStart and timeElapse.
			if (size > 1) {
				try {
					trckSeg.timeStart = trckSeg.trackPoints.get(0).time;
					trckSeg.timeElapse = trckSeg.trackPoints.get(size - 1).time - trckSeg.timeStart;
					timeElapseTot += trckSeg.timeElapse;
				} catch (Exception e) {
					trckSeg.timeStart = System.currentTimeMillis();
					trckSeg.timeElapse = 0;
				}
			}
			trckSeg.timeUp = (long) analisis[6];
			trckSeg.timeDown = (long) analisis[7];
			timeUpTot += trckSeg.timeUp;
			timeDownTot += trckSeg.timeDown;
			timeNoMovTot += trckSeg.timeNoMov;

			trckSeg.maxAlt = analisis[4];
			trckSeg.minAlt = analisis[5];
			if (trckSeg.maxAlt > maxAltTot)
				maxAltTot = trckSeg.maxAlt;
			if (trckSeg.minAlt < minAltTot)
				minAltTot = trckSeg.minAlt;

			trckSeg.avgSpeed = analisis[1];
			trckSeg.avgSpeedPromed = trckSeg.avgSpeed;
			trckSeg.maxSpeed = analisis[10];
			// Speeds are 1000 times distance over milliseconds. For example, 5000 over 3600000 ms
			// with 600000 ms stopped gives 1000*5000/3000000, about 1.67.
			if (trckSeg.timeNoMov != 0 && (trckSeg.timeElapse - trckSeg.timeNoMov) > 0)
				trckSeg.avgSpeedMov = 1000f * trckSeg.distance / (trckSeg.timeElapse - trckSeg.timeNoMov);
			else
				trckSeg.avgSpeedMov = trckSeg.avgSpeed;
			if (timeElapseTot > 0)
				avgSpeedTot = 1000.0 * distanceTot / timeElapseTot;

			trckSeg.upAlt = analisis[2];
			trckSeg.downAlt = analisis[3];
			upAltTot += trckSeg.upAlt;
			downAltTot += trckSeg.downAlt;

			if (analisis[10] > maxSpeedTot)
				maxSpeedTot = analisis[10];
		}
		// The track moving average is computed once, from the summed times after the loop, and
		// stays 0 when no moving time remains.
		if ((timeElapseTot - timeNoMovTot) > 0)
			avgSpeedMovTot = 1000.0 * distanceTot / (timeElapseTot - timeNoMovTot);
	}

	/**
	 * A non-static inner class, so each segment is tied to its enclosing Track.
	 */
	public class TrackSeg {
		public long id = -1;
		public String name;
		public long timeStart;
		public long timeElapse;
		public long timeNoMov;
		public long timeUp;
		public long timeDown;
		public float distance;
		public double maxAlt = -Double.MAX_VALUE, minAlt = Double.MAX_VALUE;
		public double avgSpeed;
		public double avgSpeedPromed;
		public double avgSpeedMov;
		public double maxSpeed;
		public double upAlt;
		public double downAlt;
		public int ultimoPuntoGuardado;
		// lineas
		public int colorTrazo;
		public int colorTrazo2;
		public int anchoTrazo;
		public ArrayList<PuntoTrack> trackPoints = new ArrayList<PuntoTrack>(0);

		public String desc;

	}
}
