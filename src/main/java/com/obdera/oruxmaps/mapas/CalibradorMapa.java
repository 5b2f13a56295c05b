package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.geoloc.projection.UtmProjection;

import java.util.ArrayList;

/**
 * Works out the four corners (TL, BR, TR, BL) of a calibrated image from its calibration points:
 * a least-squares affine fit pixel -> (lon, lat).
 */
public class CalibradorMapa {

	/** Calibration points given as latitude/longitude. */
	public static void calibraWGS84Geo(MapaOruxMaps mapa) {
		corners(mapa, mapa.puntosCalUser);
	}

	/** Calibration points given as UTM (zone, band, easting, northing): made lat/lon first. */
	public static void calibraWGS84Grid(MapaOruxMaps mapa) {
		for (PuntoCalibracionMapa p : mapa.puntosCalUser) {
			if (Double.isNaN(p.xEast) || p.grid == null) continue;
			int zone;
			try {
				zone = Integer.parseInt(p.grid.trim());
			} catch (NumberFormatException e) {
				continue;
			}
			double[] ll = new UtmProjection(zone, p.northing).projToLatLon(p.xEast, p.yNorth, new double[2]);
			p.yLat = ll[0];
			p.xLon = ll[1];
		}
		corners(mapa, mapa.puntosCalUser);
	}

	private static void corners(MapaOruxMaps mapa, ArrayList<PuntoCalibracionMapa> pts) {
		ArrayList<PuntoCalibracionMapa> ok = new ArrayList<>();
		for (PuntoCalibracionMapa p : pts) {
			if (!Double.isNaN(p.xLon) && !Double.isNaN(p.yLat)) ok.add(p);
		}
		double[] lon = fit(ok, true);
		double[] lat = fit(ok, false);
		int w = mapa.anchoImagen, h = mapa.altoImagen;
		int[][] px = {{0, 0}, {w, h}, {w, 0}, {0, h}};
		for (int i = 0; i < 4; i++) {
			PuntoCalibracionMapa c = new PuntoCalibracionMapa();
			c.x = px[i][0];
			c.y = px[i][1];
			c.xLon = lon[0] + lon[1] * c.x + lon[2] * c.y;
			c.yLat = lat[0] + lat[1] * c.x + lat[2] * c.y;
			mapa.puntosCalibracionFinales[i] = c;
		}
	}

	/**
	 * value = a + b*x + c*y by least squares; with two points (or points on a line) the scale of
	 * the other axis follows from the first.
	 */
	private static double[] fit(ArrayList<PuntoCalibracionMapa> pts, boolean lon) {
		int n = pts.size();
		double[][] m = new double[3][4];
		for (PuntoCalibracionMapa p : pts) {
			double[] r = {1, p.x, p.y};
			double v = lon ? p.xLon : p.yLat;
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) m[i][j] += r[i] * r[j];
				m[i][3] += r[i] * v;
			}
		}
		double[] s = solve(m);
		if (s != null || n < 2) {
			return s != null ? s : new double[]{n > 0 ? (lon ? pts.get(0).xLon : pts.get(0).yLat) : 0, 0, 0};
		}
		PuntoCalibracionMapa a = pts.get(0), b = pts.get(n - 1);
		double va = lon ? a.xLon : a.yLat, vb = lon ? b.xLon : b.yLat;
		if (lon) {
			double k = (vb - va) / (b.x - a.x);
			return new double[]{va - k * a.x, k, 0};
		}
		double k = (vb - va) / (b.y - a.y);
		return new double[]{va - k * a.y, 0, k};
	}

	private static double[] solve(double[][] m) {
		for (int c = 0; c < 3; c++) {
			int piv = c;
			for (int r = c + 1; r < 3; r++) if (Math.abs(m[r][c]) > Math.abs(m[piv][c])) piv = r;
			if (Math.abs(m[piv][c]) < 1e-12) return null;
			double[] t = m[c]; m[c] = m[piv]; m[piv] = t;
			for (int r = 0; r < 3; r++) {
				if (r == c) continue;
				double f = m[r][c] / m[c][c];
				for (int k = c; k < 4; k++) m[r][k] -= f * m[c][k];
			}
		}
		return new double[]{m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2]};
	}
}
