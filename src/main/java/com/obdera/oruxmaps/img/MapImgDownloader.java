package com.obdera.oruxmaps.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import org.free.garminimg.CoordUtils;
import org.free.garminimg.ImgFilesBag;
import org.free.garminimg.MapListener;
import org.free.garminimg.utils.ImgConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tiles of a Garmin IMG map. open() reads the IMG file: its subfiles, bounds, and the TYP
 * subfile's colours (TypSubFile puts them in ImgConstants). getImagen draws the polygons,
 * polylines and points of one tile of the map's layers, whose latitude and longitude run
 * linearly between each layer's calibration corners (as MapaReader builds them), with the TYP's
 * colours, else plain ones by type.
 */
public class MapImgDownloader {

	private static final int BACKGROUND = 0xFFF8F6F0;

	private final MapaRaiz mapa;
	private ImgFilesBag bag;

	public MapImgDownloader(MapaRaiz mapa) {
		this.mapa = mapa;
	}

	public void open() throws IOException {
		bag = new ImgFilesBag();
		bag.addFile(new File(mapa.dirMap), true, new TypSubFileReader());
	}

	/** The tile (x, y) of the layer of level z; null when it cannot be drawn. */
	public Bitmap getImagen(int x, int y, int z) {
		ImgFilesBag b = bag;
		Mapa m = null;
		for (Mapa c : mapa.capasMapa) {
			if (c.nivelCapa == z) m = c;
		}
		if (b == null || m == null) return null;
		int w = m.anchoImagen, h = m.altoImagen;
		PuntoMapa tl = m.puntos[0], br = m.puntos[1];
		final double lonPerPx = (br.lon - tl.lon) / (br.x - tl.x);
		final double latPerPx = (tl.lat - br.lat) / (br.y - tl.y);
		final double west = tl.lon + ((double) x * w - tl.x) * lonPerPx;
		final double north = tl.lat - ((double) y * h - tl.y) * latPerPx;
		Objects o = new Objects();
		try {
			b.readMap(CoordUtils.fromWGS84(west), CoordUtils.fromWGS84(west + w * lonPerPx),
					CoordUtils.fromWGS84(north - h * latPerPx), CoordUtils.fromWGS84(north),
					(int) (lonPerPx * (1 << 24) / 360d), o);
		} catch (IOException e) {
			return null;
		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(BACKGROUND);
		// TypSubFile gives a polygon minus its draw order: the higher priorities go underneath
		Collections.sort(o.polygons, (p1, p2) -> Integer.compare(priority(p2.type), priority(p1.type)));
		for (Poly p : o.polygons) {
			ImgConstants.PolygonDescription d = ImgConstants.getPolygonDescription(p.type);
			if (d != null && d.ignore) continue;
			Path path = path(p, west, north, lonPerPx, latPerPx);
			path.close();
			canvas.drawPath(path, d != null ? d.paint : defaultPolygonPaint(p.type));
		}
		for (Poly p : o.lines) {
			ImgConstants.PolylineDescription d = ImgConstants.getPolylineDescription(p.type);
			if (d != null && d.ignore) continue;
			Path path = path(p, west, north, lonPerPx, latPerPx);
			if (d != null) d.painter.draw(canvas, path);
			else canvas.drawPath(path, defaultLinePaint(p.type));
		}
		Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
		dot.setColor(0xFF404040);
		for (int[] pt : o.points) {
			ImgConstants.PointDescription d = ImgConstants.getPointDescription(pt[0]);
			if (d != null && d.ignore) continue;
			float px = (float) ((CoordUtils.toWGS84(pt[1]) - west) / lonPerPx);
			float py = (float) ((north - CoordUtils.toWGS84(pt[2])) / latPerPx);
			if (d != null && d.icon != null) {
				canvas.drawBitmap(d.icon, px - d.icon.getWidth() / 2f, py - d.icon.getHeight() / 2f, null);
			} else {
				canvas.drawCircle(px, py, 2f, dot);
			}
		}
		return bm;
	}

	private static int priority(int polygonType) {
		ImgConstants.PolygonDescription d = ImgConstants.getPolygonDescription(polygonType);
		return d != null ? d.priority : 0;
	}

	private static Path path(Poly p, double west, double north, double lonPerPx, double latPerPx) {
		Path path = new Path();
		for (int i = 0; i < p.n; i++) {
			float px = (float) ((CoordUtils.toWGS84(p.lons[i]) - west) / lonPerPx);
			float py = (float) ((north - CoordUtils.toWGS84(p.lats[i])) / latPerPx);
			if (i == 0) path.moveTo(px, py);
			else path.lineTo(px, py);
		}
		return path;
	}

	/** Water blue, woods and parks green, the rest grey. */
	private static Paint defaultPolygonPaint(int type) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		if (type == 0x28 || type == 0x29 || type == 0x32 || (type >= 0x3b && type <= 0x49)) {
			p.setColor(0xFFAAD3DF);
		} else if ((type >= 0x14 && type <= 0x17) || (type >= 0x4e && type <= 0x52)) {
			p.setColor(0xFFC8E0B4);
		} else {
			p.setColor(0xFFE0DCD2);
		}
		return p;
	}

	/** Roads grey, water blue, contour lines brown, the rest dark grey. */
	private static Paint defaultLinePaint(int type) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		if ((type >= 0x01 && type <= 0x0c) || type == 0x16) {
			p.setColor(0xFF8C8C8C);
			p.setStrokeWidth(2f);
		} else if (type == 0x18 || type == 0x1f || type == 0x26) {
			p.setColor(0xFF6496D2);
			p.setStrokeWidth(1.5f);
		} else if (type >= 0x20 && type <= 0x25) {
			p.setColor(0xFFC8A082);
			p.setStrokeWidth(1f);
		} else {
			p.setColor(0xFF505050);
			p.setStrokeWidth(1f);
		}
		return p;
	}

	/** A polyline or polygon in map units. */
	private static class Poly {
		final int type, n;
		final int[] lons, lats;

		Poly(int type, int[] lons, int[] lats, int n) {
			this.type = type;
			this.lons = lons;
			this.lats = lats;
			this.n = n;
		}
	}

	/** The objects of a tile; points as {type << 8 | subtype, lon, lat}, as the TYP keys them. */
	private static class Objects implements MapListener {
		final List<Poly> polygons = new ArrayList<>();
		final List<Poly> lines = new ArrayList<>();
		final List<int[]> points = new ArrayList<>();

		@Override
		public void addPoint(int type, int subType, int longitude, int latitude, boolean indexed) {
			points.add(new int[]{(type << 8) + subType, longitude, latitude});
		}

		@Override
		public void addPoly(int type, int[] longitudes, int[] latitudes, int nbPoints, boolean line) {
			(line ? lines : polygons).add(new Poly(type, longitudes, latitudes, nbPoints));
		}
	}

	public void close() {
		if (bag != null) {
			bag.clear();
			bag = null;
		}
	}
}
