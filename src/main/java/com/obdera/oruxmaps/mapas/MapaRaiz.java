package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;

import unnamed.CoordinateFormatter;
import unnamed.DatumRegistry;
import unnamed.MapSource;
import unnamed.Projection;
import unnamed.TileSystem;

/**
 * A map of the older map code: its layers (capasMapa, one Mapa a zoom level), where it is
 * (dirMap: file or folder), how it is projected ("MERCATORESFERICA", "UTM,zone,N|S",
 * "Latitude/Longitude", "GarminLatLon"...) and the loader of its tiles.
 */
public class MapaRaiz {

	/** Shared UTM projection used to show coordinates. */
	public static final UtmProjection utm = new UtmProjection(31, true);
	/** Datum chosen for showing coordinates. */
	public static com.obdera.oruxmaps.geoloc.Datum _datum = com.obdera.oruxmaps.geoloc.DatumFactory.defaultDatum;

	public long id;
	public String mapName;
	public String dirMap;
	public String calVersion;
	public String datum;
	public String projection;
	public String projectionData;
	public String extensionFicheroImagen;
	public String tipoMapa;
	/** Tile URL of an online map: String.format pattern of the WMS bounding box, or {z}/{x}/{y}. */
	public String url;
	public int urlSource;
	public int capaInicio;
	public Mapa[] capasMapa;
	public boolean tieneCapas;
	public boolean online;
	public boolean downloadable;
	public boolean cacheable = true;
	/** Tile downloads of this online map are stopped. */
	public boolean lockDownloads;
	/** Web page of the map's provider (HTML). */
	public String website;

	private MapDownloaderInterface downloader;

	public MapaRaiz() {
	}

	public MapDownloaderInterface getDownloader() {
		if (downloader == null) {
			downloader = MapDownloaderFactory2.getInstance(this, null, null);
		}
		return downloader;
	}

	public void setDownloader(MapDownloaderInterface downloader) {
		this.downloader = downloader;
	}

	/** The projection named by the projection string. */
	public Projection projectionOf() {
		String p = projection == null ? "" : projection;
		if (p.startsWith("MERCATORESFERICA") || p.startsWith("Mercator")) {
			return new TileSystem(0, urlSource, new double[2]);
		}
		if (p.startsWith("UTM")) {
			String[] s = p.split(",");
			int zone = 31;
			boolean north = true;
			try {
				zone = Integer.parseInt(s[1].trim());
				north = s.length < 3 || !s[2].trim().startsWith("S");
			} catch (Exception ignored) {
			}
			return new UtmProjection(zone, north);
		}
		return new Projection(DatumRegistry.defaultDatum) {
		};
	}

	/**
	 * Builds each layer's translator (latitude/longitude to pixels). resetUtm also refreshes the
	 * shared UTM projection.
	 */
	public void initTranslator(boolean resetUtm) {
		if (resetUtm) {
			resetUtm();
		}
		if (capasMapa == null) {
			return;
		}
		Projection pr = projectionOf();
		for (Mapa m : capasMapa) {
			if (m != null && m.puntos[0] != null && m.puntos[1] != null) {
				m.traductor = new Translator(m, pr);
			}
		}
	}

	public void resetUtm() {
		utm.setNorthZone(true, 31);
	}

	/** Index of the layer whose level is nearest the wanted one and covers the point. */
	public int bestIndexZoomLevel(int level, double lat, double lon) {
		int best = -1, bestDif = Integer.MAX_VALUE;
		for (int i = 0; i < capasMapa.length; i++) {
			int dif = Math.abs(level - (capaInicio + capasMapa[i].nivelCapa));
			if (dif < bestDif && capasMapa[i].dentroMapa(lat, lon)) {
				best = i;
				bestDif = dif;
			}
		}
		return best < 0 ? 0 : best;
	}

	/** Index of the layer whose scale is nearest the given one (degrees per pixel). */
	public int bestIndexZoomLevelScala(double scale) {
		int best = 0;
		double bestDif = Double.MAX_VALUE;
		for (int i = 0; i < capasMapa.length; i++) {
			double dif = Math.abs(capasMapa[i].getEscala() - scale);
			if (dif < bestDif) {
				best = i;
				bestDif = dif;
			}
		}
		return best;
	}

	private SharedPreferences positions() {
		return Aplicacion.instance.getSharedPreferences("mapas_posicion", Context.MODE_PRIVATE);
	}

	public void saveLastPosition(Location loc, int layer) {
		positions().edit().putString(String.valueOf(mapName), loc.getLatitude() + ":" + loc.getLongitude() + ":" + layer).apply();
	}

	/** Fills loc with the last saved position (else the centre) and returns its layer index. */
	public int restoreLastPosition(Location loc) {
		String s = positions().getString(String.valueOf(mapName), null);
		if (s != null) {
			try {
				String[] p = s.split(":");
				loc.setLatitude(Double.parseDouble(p[0]));
				loc.setLongitude(Double.parseDouble(p[1]));
				return Math.min(Integer.parseInt(p[2]), capasMapa.length - 1);
			} catch (Exception ignored) {
			}
		}
		double[] c = capasMapa[0].centroMapa();
		loc.setLatitude(c[0]);
		loc.setLongitude(c[1]);
		return 0;
	}

	/** Pixel of the point in the layer. */
	public int[] transformaCoord(Location loc, int layer) {
		int[] xy = new int[2];
		capasMapa[layer].traductor.LatLonToXY(loc.getLatitude(), loc.getLongitude(), xy);
		return xy;
	}

	/** The point as text in the coordinate units chosen (CoordinateFormatter's systems), in the chosen datum. */
	public String transformaCoord(int units, Location loc) {
		return CoordinateFormatter.formatLocation(loc, units, MapSource.getCurrent(), null)[2];
	}
}
