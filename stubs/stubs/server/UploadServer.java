/*
 * Stand-in server for the services the track screen uploads a track to, each under its own path:
 * /account/ (the account server: url-encoded op=upload with login, password, name, descr, diff,
 * gpx, answering <upload><code>..</code><id>..</id></upload>, code 0 stored, 1 wrong login,
 * 2 no GPX; op=delete of an id of the same account, code 3 when it has none), /trainingstagebuch/
 * and /velohero/ (multipart user, pass and file; JSON {"id"}; 403 for a wrong login), /osm/
 * (OpenStreetMap API 0.6 gpx/create: multipart file, description, tags, visibility with a Bearer
 * token of tokens; answers the trace id as text, 401 without a known token), /strava/ (Strava API
 * v3 uploads: multipart file, data_type, name, description with a Bearer token; JSON {"id",
 * "status"}) and /ibp/ (IBP index analysis of the posted GPX file: length, climb and points, the
 * index per activity as JSON). Every upload with a file that holds no track point is refused (400).
 * Runs on 127.0.0.1 on a free port; point the ServiceUrls settings (service_url_om_server,
 * _trainingstagebuch, _velohero, _osm_api, _strava, _ibpindex) at url(name).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer extends LocalServer {

	/** A track received: which service, whose, its name and description and the GPX text. */
	public static class Upload {
		public long id;
		public String service, user, name, description, gpx;
	}

	/** user name -> password, for the services with a login */
	public final Map<String, String> users = new HashMap<>();
	/** Bearer tokens accepted by OpenStreetMap and Strava */
	public final Set<String> tokens = new HashSet<>();
	public final List<Upload> uploads = new ArrayList<>();

	public UploadServer() throws IOException {
		super("/account/", "/trainingstagebuch/", "/velohero/", "/osm/", "/strava/", "/ibp/");
	}

	/** The address of a service: "account", "trainingstagebuch", "velohero", "osm", "strava" or "ibp". */
	public String url(String service) {
		return address() + service + "/";
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		String service = ex.getHttpContext().getPath().replace("/", "");
		Map<String, String> f = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		if (type != null && type.startsWith("multipart/")) multipart(body, type.substring(type.indexOf("boundary=") + 9), f);
		else parse(body, f, StandardCharsets.UTF_8);
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String bearer = auth.startsWith("Bearer ") ? auth.substring(7) : null;
		switch (service) {
			case "account":
				if (!known(f.get("login"), f.get("password"))) send(ex, 200, "text/xml", xml(1, -1));
				else if ("delete".equals(f.get("op"))) send(ex, 200, "text/xml", xml(delete(f.get("login"), f.get("id")) ? 0 : 3, -1));
				else if (points(f.get("gpx")) == 0) send(ex, 200, "text/xml", xml(2, -1));
				else send(ex, 200, "text/xml", xml(0, store(service, f.get("login"), f.get("name"), f.get("descr"), f.get("gpx")).id));
				return;
			case "trainingstagebuch":
			case "velohero":
				if (!known(f.get("user"), f.get("pass"))) send(ex, 403, "text/plain", bytes("wrong user or password"));
				else upload(ex, service, f.get("user"), f);
				return;
			case "osm":
			case "strava":
				if (bearer == null || !tokens.contains(bearer)) send(ex, 401, "text/plain", bytes("not authorised"));
				else upload(ex, service, bearer, f);
				return;
			default:
				ibp(ex, f.get("file"));
		}
	}

	private void upload(HttpExchange ex, String service, String user, Map<String, String> f) throws IOException {
		if (points(f.get("file")) == 0) {
			send(ex, 400, "text/plain", bytes("no track in the file"));
			return;
		}
		Upload u = store(service, user, f.containsKey("name") ? f.get("name") : f.get("tags"), f.get("description"), f.get("file"));
		if (service.equals("osm")) send(ex, 200, "text/plain", bytes(String.valueOf(u.id)));
		else send(ex, 201, "application/json", bytes("{\"id\":" + u.id + ",\"status\":\"Your activity is ready.\"}"));
	}

	/** The analysis: length (km) and climb (m) of the track; the index grows with both. */
	private void ibp(HttpExchange ex, String gpx) throws IOException {
		List<double[]> pts = new ArrayList<>();
		Matcher m = Pattern.compile("<trkpt lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\"[^>]*>(?:\\s*<ele>([-0-9.]+)</ele>)?").matcher(String.valueOf(gpx));
		while (m.find()) pts.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), m.group(3) == null ? 0 : Double.parseDouble(m.group(3))});
		if (pts.isEmpty()) {
			send(ex, 400, "text/plain", bytes("no track in the file"));
			return;
		}
		double km = 0, climb = 0;
		for (int i = 1; i < pts.size(); i++) {
			double[] a = pts.get(i - 1), b = pts.get(i);
			km += BRouterServer.distance(new double[]{a[1], a[0]}, new double[]{b[1], b[0]}) / 1000;
			climb += Math.max(0, b[2] - a[2]);
		}
		long ref = store("ibp", null, null, null, gpx).id;
		String json = String.format(Locale.US, "{\"reference\":\"IBP%d\",\"hiking\":{\"ibp\":\"%d\"},\"cycling\":{\"ibp\":\"%d\"},"
				+ "\"length\":\"%.2f km\",\"climb\":\"%.0f m\",\"points\":\"%d\"}", ref, Math.round(km * 10 + climb / 10), Math.round(km * 4 + climb / 20), km, climb, pts.size());
		send(ex, 200, "application/json", bytes(json));
	}

	private synchronized boolean known(String user, String password) {
		return user != null && password != null && password.equals(users.get(user));
	}

	private synchronized Upload store(String service, String user, String name, String description, String gpx) {
		Upload u = new Upload();
		u.id = uploads.size() + 1;
		u.service = service;
		u.user = user;
		u.name = name;
		u.description = description;
		u.gpx = gpx;
		uploads.add(u);
		return u;
	}

	private synchronized boolean delete(String user, String id) {
		for (Upload u : uploads) {
			if (u.service.equals("account") && String.valueOf(u.id).equals(id) && u.user.equals(user)) return uploads.remove(u);
		}
		return false;
	}

	private static int points(String gpx) {
		int n = 0;
		for (int i = gpx == null ? -1 : gpx.indexOf("<trkpt"); i >= 0; i = gpx.indexOf("<trkpt", i + 1)) n++;
		return n;
	}

	private static byte[] xml(int code, long id) {
		return bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?><upload><code>" + code + "</code>" + (id < 0 ? "" : "<id>" + id + "</id>") + "</upload>");
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The parts of a multipart form, files as text, into fields by their names. */
	private static void multipart(String body, String boundary, Map<String, String> fields) {
		for (String part : body.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
			if (!name.find()) continue;
			String value = part.substring(end + 4);
			fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
	}
}
