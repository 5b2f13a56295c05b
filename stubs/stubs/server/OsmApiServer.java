/*
 * Stand-in server for the OpenStreetMap editing API 0.6, the calls the app makes: GET node/ID,
 * GET map?bbox=W,S,E,N (the nodes in the box), PUT changeset/create (answers the new changeset
 * id), POST changeset/ID/upload of an osmChange (create, modify, delete of nodes; answers the
 * diffResult with the new ids and versions; a stale version is a 409), PUT changeset/ID/close.
 * Every call needs an "Authorization: Bearer" token (401 without). The nodes start from a small OSM
 * data set. Runs on 127.0.0.1 on a free port; point the "service_url_osm_api" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OsmApiServer extends LocalServer {

	private static final Pattern CHANGE = Pattern.compile("<(create|modify|delete)>(.*?)</\\1>", Pattern.DOTALL);

	public final Map<Long, OsmData.Node> nodes = new HashMap<>();
	public final Map<Long, Integer> versions = new HashMap<>();
	public final Map<Long, String> changesets = new HashMap<>();
	private long nextId = 1000;

	public OsmApiServer(OsmData data) throws IOException {
		super("/api/0.6/");
		for (OsmData.Node n : data.nodes) {
			nodes.put(n.id, n);
			versions.put(n.id, 1);
		}
	}

	public String url() {
		return address() + "api/0.6/";
	}

	@Override
	protected synchronized void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() < 8) {
			send(ex, 401, "text/plain", "Couldn't authenticate you".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = ex.getRequestURI().getPath().substring("/api/0.6/".length());
		String method = ex.getRequestMethod();
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		String[] part = path.split("/");
		if ("GET".equals(method) && part[0].equals("node") && part.length == 2) {
			OsmData.Node n = nodes.get(Long.parseLong(part[1]));
			if (n == null) send(ex, 404, "text/plain", null);
			else xml(ex, "<osm version=\"0.6\">" + node(n) + "</osm>");
		} else if ("GET".equals(method) && part[0].equals("map")) {
			String[] b = parameters(ex.getRequestURI().getRawQuery()).get("bbox").split(",");
			StringBuilder sb = new StringBuilder("<osm version=\"0.6\">");
			for (OsmData.Node n : nodes.values()) {
				if (n.lon >= Double.parseDouble(b[0]) && n.lat >= Double.parseDouble(b[1]) && n.lon <= Double.parseDouble(b[2])
						&& n.lat <= Double.parseDouble(b[3])) sb.append(node(n));
			}
			xml(ex, sb.append("</osm>").toString());
		} else if ("PUT".equals(method) && path.equals("changeset/create")) {
			long id = changesets.size() + 1;
			changesets.put(id, body);
			send(ex, 200, "text/plain", String.valueOf(id).getBytes(StandardCharsets.UTF_8));
		} else if ("POST".equals(method) && part.length == 3 && part[2].equals("upload")) {
			upload(ex, body);
		} else if ("PUT".equals(method) && part.length == 3 && part[2].equals("close")) {
			send(ex, changesets.containsKey(Long.parseLong(part[1])) ? 200 : 404, "text/plain", null);
		} else {
			send(ex, 404, "text/plain", null);
		}
	}

	private void upload(HttpExchange ex, String body) throws IOException {
		StringBuilder diff = new StringBuilder("<diffResult version=\"0.6\">");
		Matcher m = CHANGE.matcher(body);
		while (m.find()) {
			OsmData.Node n = new OsmData(m.group(2)).nodes.get(0);
			Matcher v = Pattern.compile("version=\"(\\d+)\"").matcher(m.group(2));
			int version = v.find() ? Integer.parseInt(v.group(1)) : 0;
			if (!m.group(1).equals("create") && (!nodes.containsKey(n.id) || versions.get(n.id) != version)) {
				send(ex, 409, "text/plain", ("Version mismatch for node " + n.id).getBytes(StandardCharsets.UTF_8));
				return;
			}
			long old = n.id;
			if (m.group(1).equals("delete")) {
				nodes.remove(n.id);
				diff.append("<node old_id=\"").append(old).append("\"/>");
				continue;
			}
			if (m.group(1).equals("create")) {
				n.id = nextId++;
				versions.put(n.id, 1);
			} else {
				versions.put(n.id, version + 1);
			}
			nodes.put(n.id, n);
			diff.append(String.format(Locale.US, "<node old_id=\"%d\" new_id=\"%d\" new_version=\"%d\"/>", old, n.id, versions.get(n.id)));
		}
		xml(ex, diff.append("</diffResult>").toString());
	}

	private String node(OsmData.Node n) {
		StringBuilder sb = new StringBuilder(String.format(Locale.US, "<node id=\"%d\" version=\"%d\" changeset=\"%d\" lat=\"%.7f\" lon=\"%.7f\" "
				+ "timestamp=\"2024-05-01T10:00:00Z\">", n.id, versions.get(n.id), changesets.size(), n.lat, n.lon));
		for (Map.Entry<String, String> t : n.tags.entrySet()) {
			sb.append("<tag k=\"").append(t.getKey()).append("\" v=\"").append(t.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
		}
		return sb.append("</node>").toString();
	}

	private static void xml(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
