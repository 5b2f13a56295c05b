package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.utilidades.MapasDBAdapter;
import com.obdera.oruxmaps.utilidades.TreeNode;

import java.util.ArrayList;

/**
 * The online maps of the older map code: builds MapaRaiz for tiled online sources (spherical
 * Mercator, one 256-pixel tile grid a zoom level) and for WMS sources, and lists the stored WMS.
 */
public class MapaUrlManager2 {

	public enum MAP_TYPE {
		MERCATORESFERICA, UTM
	}

	/** A WMS source as stored in the maps database. */
	public static class Wms {
		public int uid;
		public String name;
		public String descr;
		public String url;
		public String website;
		public String version;
		public String layers;
		public String style = "";
		public String srs;
		public String format;
		public int minz;
		public int maxz;
		public int maxTilesDay;
		public boolean cache;
		public boolean down;
		/** Layers offered by the server (name, title), read from its capabilities. */
		public final ArrayList<String[]> availableLayers = new ArrayList<>();

		public Wms() {
		}

		/**
		 * {"N" or "S", UTM zone} of a UTM EPSG code (WGS84 326zz/327zz, ETRS89 258zz, ED50 230zz);
		 * null for any other system.
		 */
		public static Object[] getParamEpsg(String srs) {
			if (srs == null || !srs.toUpperCase().startsWith("EPSG:")) {
				return null;
			}
			int code;
			try {
				code = Integer.parseInt(srs.substring(5).trim());
			} catch (NumberFormatException e) {
				return null;
			}
			if (code >= 32601 && code <= 32660) return new Object[]{"N", code - 32600};
			if (code >= 32701 && code <= 32760) return new Object[]{"S", code - 32700};
			if (code >= 25801 && code <= 25860) return new Object[]{"N", code - 25800};
			if (code >= 23001 && code <= 23060) return new Object[]{"N", code - 23000};
			return null;
		}
	}

	private static final MapaUrlManager2 instance = new MapaUrlManager2();
	private ArrayList<MapaRaiz> mapas;

	public static MapaUrlManager2 getMapaUrlManager2() {
		return instance;
	}

	/**
	 * An online map in spherical Mercator, zoom levels minZ..maxZ.
	 */
	public MapaRaiz mapaUrlBuilder(String name, int uid, String url, String website, int minZ, int maxZ, MAP_TYPE type) {
		MapaRaiz mr = base(name, uid);
		mr.projection = "MERCATORESFERICA";
		mr.capasMapa = new Mapa[maxZ - minZ + 1];
		for (int z = minZ; z <= maxZ; z++) {
			Mapa m = new Mapa();
			int size = 256 << z;
			m.nivelCapa = z;
			m.altoImagen = m.anchoImagen = 256;
			m.altoPuntosCalibracion = m.anchoPuntosCalibracion = size;
			m.numeroImagenesX = m.numeroImagenesY = 1 << z;
			m.puntos[0] = new PuntoMapa(0, 0, -180, 85.0511287798, 0);
			m.puntos[1] = new PuntoMapa(size, size, 180, -85.0511287798, 0);
			m.puntos[2] = new PuntoMapa(size, 0, 180, 85.0511287798, 0);
			m.puntos[3] = new PuntoMapa(0, size, -180, -85.0511287798, 0);
			mr.capasMapa[z - minZ] = m;
		}
		mr.url = url;
		mr.website = website;
		mr.initTranslator(false);
		return mr;
	}

	/**
	 * An online map in a UTM zone (WMS in a UTM system): the layers cover the zone, levels
	 * minZ..maxZ, each twice the pixels of the one before.
	 */
	public MapaRaiz mapaUrlBuilder(String name, int uid, String url, String website, int minZ, int maxZ, int zone, boolean north) {
		MapaRaiz mr = base(name, uid);
		mr.projection = "UTM," + zone + "," + (north ? "N" : "S");
		double lonW = (zone - 1) * 6 - 180, lonE = lonW + 6;
		double latN = north ? 84 : 0, latS = north ? 0 : -80;
		mr.capasMapa = new Mapa[maxZ - minZ + 1];
		for (int z = minZ; z <= maxZ; z++) {
			Mapa m = new Mapa();
			int size = 256 << z;
			m.nivelCapa = z;
			m.altoImagen = m.anchoImagen = 256;
			m.altoPuntosCalibracion = m.anchoPuntosCalibracion = size;
			m.numeroImagenesX = m.numeroImagenesY = 1 << z;
			m.puntos[0] = new PuntoMapa(0, 0, lonW, latN, 0);
			m.puntos[1] = new PuntoMapa(size, size, lonE, latS, 0);
			m.puntos[2] = new PuntoMapa(size, 0, lonE, latN, 0);
			m.puntos[3] = new PuntoMapa(0, size, lonW, latS, 0);
			mr.capasMapa[z - minZ] = m;
		}
		mr.url = url;
		mr.website = website;
		mr.initTranslator(false);
		return mr;
	}

	private static MapaRaiz base(String name, int uid) {
		MapaRaiz mr = new MapaRaiz();
		mr.mapName = name;
		mr.urlSource = uid;
		mr.online = true;
		mr.downloadable = true;
		mr.tieneCapas = true;
		mr.calVersion = "3.2";
		mr.datum = "WGS 84";
		return mr;
	}

	/** The stored WMS maps (read again with reload). */
	private synchronized ArrayList<MapaRaiz> load(boolean reload) {
		if (mapas == null || reload) {
			ArrayList<MapaRaiz> list = new ArrayList<>();
			MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
			try {
				db.open();
				for (Wms w : db.getAllWms(new ArrayList<Wms>())) {
					Object[] p = Wms.getParamEpsg(w.srs);
					MapaRaiz mr = p == null
							? mapaUrlBuilder("WMS:" + w.name, w.uid, w.url, w.website, w.minz, w.maxz, MAP_TYPE.MERCATORESFERICA)
							: mapaUrlBuilder("WMS:" + w.name, w.uid, w.url, w.website, w.minz, w.maxz, (Integer) p[1], "N".equals(p[0]));
					list.add(mr);
				}
			} catch (Exception ignored) {
			} finally {
				db.close();
			}
			mapas = list;
		}
		return mapas;
	}

	public TreeNode<MapaRaiz> mapasTree(boolean reload) {
		ArrayList<TreeNode<MapaRaiz>> children = new ArrayList<>();
		TreeNode<MapaRaiz> root = new TreeNode<MapaRaiz>(null, children, "online", null, "");
		for (MapaRaiz mr : load(reload)) {
			TreeNode<MapaRaiz> n = new TreeNode<MapaRaiz>(root, new ArrayList<TreeNode<MapaRaiz>>(0), mr.mapName, mr, "");
			children.add(n);
		}
		return root;
	}

	public String[] getMapas() {
		ArrayList<MapaRaiz> l = load(false);
		String[] res = new String[l.size()];
		for (int i = 0; i < res.length; i++) res[i] = l.get(i).mapName;
		return res;
	}

	public MapaRaiz getMapa(String name, String dir) {
		for (MapaRaiz mr : load(false)) {
			if (mr.mapName.equals(name)) {
				if (mr.dirMap == null) mr.dirMap = dir;
				return mr;
			}
		}
		return null;
	}
}
