/*
 * Parses a GPX file with a namespace-aware SAX parser into one Track, or into a list of Geocache
 * objects when only caches are wanted. The Handler keeps the state of the current point in fields.
 * They are reset when a point opens and consumed when it closes. Element text collects in a buffer
 * that is cleared at every start tag and read, trimmed, at every end tag. Tracks and routes open
 * segments, trkpt and rtept add points to the current segment, and each wpt becomes a Geocache or
 * a PuntoInteresMapa. In caches-only mode all track data is skipped.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * GPX reader of the older track model: tracks and routes become segments of one Track, waypoints
 * its waypoints; geocache waypoints (a groundspeak:cache inside, or a GC code name) can be read on
 * their own. The public entry points return null on any failure instead of throwing.
 */
public class GpxReaderSAX {

	/** Reads path (or is, when not null); with reduce, segments are cut down to Track.MAXPUNTOS points. */
	public static Track doRead(String path, InputStream is, boolean reduce) {
		// The stream is closed in finally only when it was opened here; a stream passed by the
		// caller stays open.
		InputStream in = null;
		try {
			in = is != null ? is : new FileInputStream(path);
			Handler h = new Handler(false);
			parse(in, h);
			// A file holding just one empty trkseg still returns a Track, because the empty
			// segment counts.
			if (h.track.segmentos.isEmpty() && h.track.wayPoints.isEmpty()) return null;
			h.track.filePath = path;
			return reduce ? KmlReaderDOM.reduce(h.track) : h.track;
		} catch (Throwable e) {
			return null;
		} finally {
			if (is == null && in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/** The geocaches of the file at path; null on failure. */
	public static ArrayList<Geocache> doReadGeos(String path, boolean reduce) {
		try (InputStream in = new FileInputStream(path)) {
			Handler h = new Handler(true);
			parse(in, h);
			// Returns an empty list, not null, when the file parses but holds no caches.
			return h.caches;
		} catch (Throwable e) {
			return null;
		}
	}

	private static void parse(InputStream in, Handler h) throws Exception {
		SAXParserFactory f = SAXParserFactory.newInstance();
		// Elements then arrive with their local name and no prefix. So groundspeak:cache matches
		// "cache", and groundspeak:name matches "name".
		f.setNamespaceAware(true);
		SAXParser p = f.newSAXParser();
		p.parse(in, h);
	}

	private static class Handler extends DefaultHandler {
		final boolean cachesOnly;
		final Track track = new Track();
		final ArrayList<Geocache> caches = new ArrayList<>();
		final StringBuilder text = new StringBuilder();
		final SimpleDateFormat[] formats = {
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)};
		Track.TrackSeg seg;
		boolean inPoint, inWpt, inCache, inTrk, inCacheBlock;
		double lat, lon;
		float alt;
		long time;
		String name, desc, url, urlName;

		Handler(boolean cachesOnly) {
			this.cachesOnly = cachesOnly;
			for (SimpleDateFormat f : formats) f.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public void startElement(String uri, String local, String qName, Attributes a) {
			text.setLength(0);
			switch (local) {
				case "trk":
				case "rte":
					inTrk = true;
					// A trk opens no segment itself; its trkseg children do. A rte falls through,
					// so the whole route becomes one segment.
					if (!"rte".equals(local)) break;
					// a route is one segment
				case "trkseg":
					if (!cachesOnly) seg = track.anyadeSegmento();
					break;
				case "trkpt":
				case "rtept":
				case "wpt":
					inPoint = true;
					inWpt = "wpt".equals(local);
					// A missing or unparsable coordinate becomes NaN, and the point is dropped
					// when it closes.
					lat = parse(a.getValue("lat"));
					lon = parse(a.getValue("lon"));
					alt = 0;
					time = 0;
					name = desc = url = urlName = null;
					inCache = false;
					break;
				case "cache":
					inCache = true;
					// inCache marks the whole waypoint as a cache until the next point opens.
					// inCacheBlock lasts only until the cache closes.
					inCacheBlock = true;
					break;
				case "link":
					if (inPoint) url = a.getValue("href");
					break;
				default:
					break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String local, String qName) {
			String t = text.toString().trim();
			switch (local) {
				case "ele":
					if (inPoint) {
						double e = parse(t);
						// An unparsable elevation leaves alt at its last value, which is 0 from
						// the reset.
						if (!Double.isNaN(e)) alt = (float) e;
					}
					break;
				case "time":
					if (inPoint) time = parseTime(t);
					break;
				case "name":
					// A name inside the cache block is ignored, so the waypoint keeps its own
					// name. Outside points, each non-empty name inside trk or rte overwrites the
					// track name, so the last one wins.
					if (inPoint && !inCacheBlock) name = t;
					else if (inTrk && !cachesOnly && t.length() > 0) track.nombre = t;
					break;
				case "desc":
					if (inPoint) desc = t;
					else if (inTrk && !cachesOnly) track.descripcion = t;
					break;
				case "text":
				case "urlname":
					if (inPoint && !inCacheBlock) urlName = t;
					break;
				case "url":
					if (inPoint) url = t;
					break;
				case "trkpt":
				case "rtept":
					inPoint = false;
					// A point outside any open segment, such as a trkpt after its trkseg closed,
					// is dropped.
					if (!cachesOnly && seg != null && !Double.isNaN(lat) && !Double.isNaN(lon)) {
						seg.trackPoints.add(new PuntoTrack(lon, lat, alt, time));
					}
					break;
				case "wpt":
					inPoint = false;
					if (Double.isNaN(lat) || Double.isNaN(lon)) break;
					// The GC test ignores case, so a waypoint named "gc12ab" is also a cache.
					boolean isCache = inCache || (name != null && name.toUpperCase(Locale.US).startsWith("GC"));
					// A time of 0 means absent or unparsable, and gives no date.
					Date date = time > 0 ? new Date(time) : null;
					if (isCache) {
						Geocache g = new Geocache(cachesOnly ? null : track, 0, 0, lon, lat, alt, date, 2,
								name != null ? name : "", desc != null ? desc : "", name, urlName, url, null, null);
						if (cachesOnly) caches.add(g);
						else track.wayPoints.add(g);
					} else if (!cachesOnly) {
						track.wayPoints.add(new PuntoInteresMapa(track, 0, 0, lon, lat, alt, date, 1,
								name != null ? name : "", desc != null ? desc : ""));
					}
					break;
				case "cache":
					inCacheBlock = false;
					break;
				case "trk":
				case "rte":
					inTrk = false;
					// Clearing seg stops later points from being appended to the finished track or
					// route.
					seg = null;
					break;
				case "trkseg":
					seg = null;
					break;
				default:
					break;
			}
		}

		private long parseTime(String s) {
			// Rewrites an offset such as "+05:30" as "+0530", so that the pattern with Z can read
			// it.
			s = s.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
			// Formats are tried in order and the first that parses wins; 0 is returned when none
			// match. A time with no zone is read as UTC, from the constructor's setting.
			for (SimpleDateFormat f : formats) {
				try {
					return f.parse(s).getTime();
				} catch (ParseException ignored) {
				}
			}
			return 0;
		}

		private static double parse(String s) {
			// A missing attribute arrives as null here and yields NaN.
			if (s == null) return Double.NaN;
			try {
				return Double.parseDouble(s.trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
	}
}
