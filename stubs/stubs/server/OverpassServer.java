/*
 * Stand-in server for the Overpass API (GET or POST /api/interpreter, parameter data): runs the
 * Overpass QL queries the app builds, a union of node statements with tag filters (["k"],
 * ["k"="v"], ["k"~"regex"], ["k"~"regex",i]) and a bounding box (s,w,n,e), then "out body N", over
 * a small OSM data set, and answers in Overpass JSON. A filter whose regex does not compile gets
 * HTTP 400, as the real server answers a bad query. Runs on 127.0.0.1 on a free port; point the
 * "service_url_overpass" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class OverpassServer extends LocalServer {

	private static final Pattern STATEMENT = Pattern.compile(
			"node((?:\\[(?:[^\\]\"]|\"(?:[^\"\\\\]|\\\\.)*\")*\\])*)\\(\\s*([-0-9.]+)\\s*,\\s*([-0-9.]+)\\s*,\\s*([-0-9.]+)\\s*,\\s*([-0-9.]+)\\s*\\)");
	private static final Pattern FILTER = Pattern.compile(
			"\\[\"((?:[^\"\\\\]|\\\\.)*)\"(?:(=|~)\"((?:[^\"\\\\]|\\\\.)*)\"(,i)?)?\\]");
	private static final Pattern OUT = Pattern.compile("out\\s+body\\s*(\\d*)\\s*;");

	private final OsmData data;
	public final List<String> queries = new ArrayList<>();

	public OverpassServer(OsmData data) throws IOException {
		super("/api/interpreter");
		this.data = data;
	}

	/** The API's base address, as the app's setting takes it. */
	public String url() {
		return address() + "api/";
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		String form = ex.getRequestURI().getRawQuery();
		byte[] body = readAll(ex.getRequestBody());
		if (body.length > 0) form = new String(body, StandardCharsets.UTF_8);
		String query = null;
		if (form != null) {
			for (String pair : form.split("&")) {
				if (pair.startsWith("data=")) query = URLDecoder.decode(pair.substring(5), "UTF-8");
			}
		}
		if (query == null) {
			send(ex, 400, "text/plain", "Error: no query");
			return;
		}
		synchronized (this) {
			queries.add(query);
		}
		try {
			send(ex, 200, "application/json", run(query));
		} catch (PatternSyntaxException e) {
			send(ex, 400, "text/html", "Error: line 1: static error: Invalid regular expression: " + e.getPattern());
		}
	}

	/** The answer to a query: the nodes any statement selects, by id, up to the out limit. */
	private String run(String query) {
		Map<Long, OsmData.Node> found = new TreeMap<>();
		Matcher st = STATEMENT.matcher(query);
		while (st.find()) {
			List<Matcher> filters = new ArrayList<>();
			Matcher f = FILTER.matcher(st.group(1));
			while (f.find()) filters.add(FILTER.matcher(f.group()));
			double s = Double.parseDouble(st.group(2)), w = Double.parseDouble(st.group(3));
			double n = Double.parseDouble(st.group(4)), e = Double.parseDouble(st.group(5));
			List<Pattern> regexes = new ArrayList<>();
			for (Matcher fm : filters) {
				fm.matches();
				if ("~".equals(fm.group(2))) {
					int flags = fm.group(4) != null ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
					regexes.add(Pattern.compile(unescape(fm.group(3)), flags));
				} else {
					regexes.add(null);
				}
			}
			for (OsmData.Node node : data.nodes) {
				if (node.lat < s || node.lat > n || node.lon < w || node.lon > e) continue;
				boolean all = true;
				for (int i = 0; i < filters.size() && all; i++) {
					Matcher fm = filters.get(i);
					String value = node.tags.get(unescape(fm.group(1)));
					if (value == null) all = false;
					else if ("=".equals(fm.group(2))) all = value.equals(unescape(fm.group(3)));
					else if (regexes.get(i) != null) all = regexes.get(i).matcher(value).find();
				}
				if (all) found.put(node.id, node);
			}
		}
		int limit = Integer.MAX_VALUE;
		Matcher out = OUT.matcher(query);
		if (out.find() && !out.group(1).isEmpty()) limit = Integer.parseInt(out.group(1));
		StringBuilder sb = new StringBuilder("{\"version\":0.6,\"generator\":\"Overpass stand-in\",")
				.append("\"osm3s\":{\"timestamp_osm_base\":\"2024-01-01T00:00:00Z\",\"copyright\":\"OpenStreetMap contributors, ODbL\"},")
				.append("\"elements\":[");
		int count = 0;
		for (OsmData.Node node : found.values()) {
			if (count == limit) break;
			if (count++ > 0) sb.append(',');
			sb.append(String.format(Locale.US, "{\"type\":\"node\",\"id\":%d,\"lat\":%.7f,\"lon\":%.7f,\"tags\":%s}",
					node.id, node.lat, node.lon, OsmData.jsonTags(node.tags)));
		}
		return sb.append("]}").toString();
	}

	private static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
