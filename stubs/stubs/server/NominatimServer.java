/*
 * Stand-in server for Nominatim's free-text search (GET /search?q=...&limit=...&format=jsonv2):
 * looks the words of the query up in the names and tags of a small OSM data set (every word must
 * be found; "_" in tag values reads as a space) and answers the named nodes found, up to the
 * limit, in the jsonv2 form (category and type from the node's main tag, extratags when asked).
 * Runs on 127.0.0.1 on a free port; point the "service_url_nominatim_api" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NominatimServer extends LocalServer {

	private static final String[] MAIN_KEYS = {"amenity", "shop", "tourism", "leisure", "historic", "natural", "place"};

	private final OsmData data;
	public final List<String> queries = new ArrayList<>();

	public NominatimServer(OsmData data) throws IOException {
		super("/search");
		this.data = data;
	}

	public String url() {
		return address();
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = parameters(ex.getRequestURI().getRawQuery());
		String q = p.get("q");
		if (q == null || q.trim().isEmpty()) {
			send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Nothing to search for.\"}}");
			return;
		}
		synchronized (this) {
			queries.add(q);
		}
		int limit = 10;
		try {
			if (p.containsKey("limit")) limit = Math.min(40, Integer.parseInt(p.get("limit")));
		} catch (NumberFormatException ignored) {
		}
		boolean extratags = "1".equals(p.get("extratags"));
		String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
		StringBuilder sb = new StringBuilder("[");
		int count = 0;
		for (OsmData.Node node : data.nodes) {
			String name = node.tags.get("name");
			if (name == null || count == limit) continue;
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> t : node.tags.entrySet()) {
				text.append(' ').append(t.getKey()).append(' ').append(t.getValue().replace('_', ' '));
			}
			String all = text.toString().toLowerCase(Locale.ROOT);
			boolean found = true;
			for (String w : words) found &= all.contains(w);
			if (!found) continue;
			String category = "", type = "";
			for (String k : MAIN_KEYS) {
				if (node.tags.containsKey(k)) {
					category = k;
					type = node.tags.get(k);
					break;
				}
			}
			String city = node.tags.get("addr:city");
			if (count++ > 0) sb.append(',');
			sb.append(String.format(Locale.US, "{\"place_id\":%d,\"osm_type\":\"node\",\"osm_id\":%d,\"lat\":\"%.7f\",\"lon\":\"%.7f\",",
					node.id + 1000000, node.id, node.lat, node.lon));
			sb.append("\"category\":").append(OsmData.json(category)).append(",\"type\":").append(OsmData.json(type));
			sb.append(",\"name\":").append(OsmData.json(name));
			sb.append(",\"display_name\":").append(OsmData.json(city == null ? name : name + ", " + city));
			if (extratags) {
				Map<String, String> extra = new HashMap<>(node.tags);
				extra.remove("name");
				extra.remove(category);
				sb.append(",\"extratags\":").append(OsmData.jsonTags(extra));
			}
			sb.append('}');
		}
		send(ex, 200, sb.append(']').toString());
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
