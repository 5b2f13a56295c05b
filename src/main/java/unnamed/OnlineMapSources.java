package unnamed;

import android.util.Xml;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityProveedoresMapas;
import com.obdera.oruxmaps.utilidades.MapStringEntry;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The online maps of the map sources files: onlinemapsources.xml of the app folder (copied from
 * the app's asset when missing), then the one of each map provider folder listed in the
 * "__incorporados" setting (ActivityProveedoresMapas.providersDir, where downloads put them). Each
 * onlinemapsource (attribute uid) gives a map's name, url (a template with {$z}, {$x}, {$y}, and
 * {$s} for one of its servers), servers (comma-separated), minzoom, maxzoom, attribution and
 * downloadable (0 or 1).
 */
public final class OnlineMapSources {

	public static final String FILE_NAME = "onlinemapsources.xml";

	private OnlineMapSources() {
	}

	/** The online maps of the files, in their order; the default (Mapnik) when no file gave any. */
	public static ArrayList<MapSource> read() {
		Aplicacion app = Aplicacion.instance;
		File appFile = new File(app.getAppDirectory() + AppConstants.APP_FOLDER, FILE_NAME);
		ArrayList<MapSource> maps = new ArrayList<>();
		try {
			if (!appFile.exists()) FileUtils.copyAsset("onlinemapsources.mp3", appFile.getAbsolutePath());
		} catch (IOException ignored) {
		}
		readFile(appFile, maps);
		for (File provider : ActivityProveedoresMapas.incorporated("__incorporados", FILE_NAME)) readFile(provider, maps);
		if (maps.isEmpty()) maps.add(MapDefaults.createMapnikSource());
		return maps;
	}

	/** Adds the maps of one file; a missing or unreadable file adds what was read before the fault. */
	public static void readFile(File file, List<MapSource> maps) {
		if (!file.exists()) return;
		try (InputStream in = new FileInputStream(file)) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			Map<String, String> fields = null;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG && "onlinemapsource".equals(p.getName())) {
					fields = new HashMap<>();
					fields.put("uid", p.getAttributeValue(null, "uid"));
				} else if (e == XmlPullParser.START_TAG && fields != null) {
					fields.put(p.getName(), p.nextText().trim());
				} else if (e == XmlPullParser.END_TAG && "onlinemapsource".equals(p.getName()) && fields != null) {
					maps.add(create(fields));
					fields = null;
				}
			}
		} catch (Exception ignored) {
		}
	}

	/** An online map as MapDefaults.createMapnikSource builds it, from the fields of its entry. */
	public static MapSource create(Map<String, String> fields) {
		int maxZoom = number(fields, "maxzoom", 18);
		MapSource map = MapFactory.create(fields.get("name"), number(fields, "uid", 0), fields.get("url"),
				fields.get("attribution"), number(fields, "minzoom", 0), maxZoom, "MERCATORESFERICA", 256,
				!"0".equals(fields.get("downloadable")), false);
		map.enabled = true;
		String servers = fields.get("servers");
		ArrayList<MapStringEntry> headers = new ArrayList<>(1);
		headers.add(new MapStringEntry("User-Agent", Aplicacion.instance.config.userAgent));
		((TrackLayer) map).setHeaders(headers);
		((TrackLayer) map).setUrlProvider(TileUrlFactory.create(map.getUrl(), servers == null || servers.isEmpty() ? null : servers.split(","), null, maxZoom));
		return map;
	}

	private static int number(Map<String, String> fields, String key, int def) {
		String value = fields.get(key);
		return value == null || value.isEmpty() ? def : Integer.parseInt(value);
	}
}
