package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of a segment of the older track model, from its points.
 */
public class Analyzator {

	/** Altitude changes smaller than this (m) are ignored by the deep analysis. */
	public static final double ALT_THRESHOLD = 5.0;

	/**
	 * Index meaning: 0 distance (m), 1 average speed (m/s over the whole time), 2 climb (m),
	 * 3 descent (m), 4 max altitude, 5 min altitude, 6 time climbing (ms), 7 time descending (ms),
	 * 8 time stopped (ms, speed under 0.5 m/s), 9 points, 10 max speed (m/s). With deep, climbs
	 * and descents only count once the altitude has moved ALT_THRESHOLD from the last counted
	 * value.
	 */
	public static double[] analizaRoute(Track.TrackSeg seg, boolean deep) {
		double[] r = new double[11];
		List<PuntoTrack> pts = seg.trackPoints;
		r[4] = -Double.MAX_VALUE;
		r[5] = Double.MAX_VALUE;
		PuntoTrack prev = null;
		double refAlt = Double.NaN;
		for (PuntoTrack p : pts) {
			r[9]++;
			if (p.alt > r[4]) r[4] = p.alt;
			if (p.alt < r[5]) r[5] = p.alt;
			if (prev != null) {
				double d = distance(prev.lat, prev.lon, p.lat, p.lon);
				r[0] += d;
				long dt = p.time - prev.time;
				double dz = p.alt - prev.alt;
				if (dt > 0) {
					double v = d / (dt / 1000.0);
					if (v > r[10]) r[10] = v;
					if (v < 0.5) r[8] += dt;
					else if (dz > 0) r[6] += dt;
					else if (dz < 0) r[7] += dt;
				}
				if (deep) {
					double diff = p.alt - refAlt;
					if (diff >= ALT_THRESHOLD) {
						r[2] += diff;
						refAlt = p.alt;
					} else if (diff <= -ALT_THRESHOLD) {
						r[3] -= diff;
						refAlt = p.alt;
					}
				} else if (dz > 0) {
					r[2] += dz;
				} else {
					r[3] -= dz;
				}
			} else {
				refAlt = p.alt;
			}
			prev = p;
		}
		if (pts.size() > 1) {
			long total = pts.get(pts.size() - 1).time - pts.get(0).time;
			if (total > 0) r[1] = r[0] / (total / 1000.0);
		}
		if (pts.isEmpty()) {
			r[4] = 0;
			r[5] = 0;
		}
		return r;
	}

	/**
	 * Splits the segment into stretches of length metres (the last one may be shorter). Each row:
	 * 0 distance (m), 1 distance from the start (m), 2 time (ms), 3 average speed (m/s),
	 * 4 climb (m), 5 descent (m).
	 */
	public static ArrayList<double[]> analizaTramos(Track.TrackSeg seg, double length) {
		ArrayList<double[]> out = new ArrayList<>();
		if (length <= 0) return out;
		List<PuntoTrack> pts = seg.trackPoints;
		double[] row = new double[6];
		double total = 0;
		PuntoTrack prev = null;
		for (PuntoTrack p : pts) {
			if (prev != null) {
				double d = distance(prev.lat, prev.lon, p.lat, p.lon);
				row[0] += d;
				total += d;
				if (p.time > prev.time) row[2] += p.time - prev.time;
				double dz = p.alt - prev.alt;
				if (dz > 0) row[4] += dz;
				else row[5] -= dz;
				if (row[0] >= length) {
					close(row, total);
					out.add(row);
					row = new double[6];
				}
			}
			prev = p;
		}
		if (row[0] > 0) {
			close(row, total);
			out.add(row);
		}
		return out;
	}

	private static void close(double[] row, double total) {
		row[1] = total;
		row[3] = row[2] > 0 ? row[0] / (row[2] / 1000.0) : 0;
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double dlat = r2 - r1, dlon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(r1) * Math.cos(r2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
