/*
 * Stand-in server for the track-sharing services the app uploads to, each under its own path:
 * /gpsies/upload.do (multipart: username, password, filename, fileDescription, trackStatus,
 * trackTypes, formFile; answers a text), /ikimap/user/login and /ikimap/trip/create (Ikimap API:
 * username/password give a userID; a trip needs a logged-in user_id and a gpx file; XML answers),
 * /wikirutas/uploadtrack.asp (clave, username, password in the query, multipart gpx;
 * TrackUploadResponse XML) and /mapmytracks/ (MapMyTracks API: Basic auth, form field request =
 * start_activity, update_activity, stop_activity or upload_activity; XML message answers). Each
 * upload from a registered user (see users) is stored as a Track; a wrong user, a missing file or
 * an unknown activity is refused with the service's error answer and nothing is stored. Runs on
 * 127.0.0.1 on a free port; point the settings service_url_gpsies, service_url_ikimap,
 * service_url_wikirutas_upload and mapmytracks_url at the paths under url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackShareServer extends LocalServer {

	public static class Track {
		public int id;
		public String service;
		public String user;
		public String title;
		public String description;
		public String tags;
		public String visibility;
		/** GPX text, or the MapMyTracks point list "lat lon alt time ...". */
		public String data;
		public int points;
		public boolean finished;
	}

	/** user name -> password */
	public final Map<String, String> users = new HashMap<>();
	private final List<Track> tracks = new ArrayList<>();
	private final Map<String, String> ikimapSessions = new HashMap<>();
	private int nextId = 1;

	public TrackShareServer() throws IOException {
		super("/gpsies/", "/ikimap/", "/wikirutas/", "/mapmytracks/");
	}

	public String url() {
		return address().substring(0, address().length() - 1);
	}

	/** The stored tracks of one service, oldest first. */
	public synchronized List<Track> tracks(String service) {
		List<Track> list = new ArrayList<>();
		for (Track t : tracks) if (t.service.equals(service)) list.add(t);
		return list;
	}

	private synchronized boolean known(String user, String password) {
		return user != null && password != null && password.equals(users.get(user));
	}

	private synchronized Track store(String service, String user, String title, String data) {
		Track t = new Track();
		t.id = nextId++;
		t.service = service;
		t.user = user;
		t.title = title;
		t.data = data;
		t.points = count(data, "<trkpt");
		tracks.add(t);
		return t;
	}

	private synchronized Track find(String service, String id) {
		for (Track t : tracks) if (t.service.equals(service) && String.valueOf(t.id).equals(id)) return t;
		return null;
	}

	/** Each service's requests go to its own method, by the context they came in on. */
	@Override
	protected void handle(HttpExchange ex) throws IOException {
		switch (ex.getHttpContext().getPath()) {
			case "/gpsies/":
				gpsies(ex);
				break;
			case "/ikimap/":
				ikimap(ex);
				break;
			case "/wikirutas/":
				wikirutas(ex);
				break;
			case "/mapmytracks/":
				mapMyTracks(ex);
				break;
		}
	}

	private void gpsies(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		Map<String, String> files = new HashMap<>();
		form(ex, f, files);
		if (!known(f.get("username"), f.get("password"))) {
			answer(ex, 401, "Invalid user name or password", StandardCharsets.UTF_8);
			return;
		}
		if (files.get("formFile") == null || !files.get("formFile").contains("<gpx")) {
			answer(ex, 400, "No GPX file", StandardCharsets.UTF_8);
			return;
		}
		Track t = store("gpsies", f.get("username"), f.get("filename"), files.get("formFile"));
		t.description = f.get("fileDescription");
		t.visibility = f.get("trackStatus");
		t.tags = f.get("trackTypes");
		answer(ex, 200, "Track uploaded: " + t.title + " (" + t.points + " points)", StandardCharsets.UTF_8);
	}

	private void ikimap(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		Map<String, String> files = new HashMap<>();
		form(ex, f, files);
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/user/login")) {
			if (!known(f.get("username"), f.get("password"))) {
				answer(ex, 200, "<etUserLoginResponse status=\"error\"><errors><error>Wrong user or password</error></errors></etUserLoginResponse>", StandardCharsets.UTF_8);
				return;
			}
			String id;
			synchronized (this) {
				id = "u" + (ikimapSessions.size() + 1);
				ikimapSessions.put(id, f.get("username"));
			}
			answer(ex, 200, "<etUserLoginResponse status=\"success\"><userID>" + id + "</userID></etUserLoginResponse>", StandardCharsets.UTF_8);
		} else if (path.endsWith("/trip/create")) {
			String user;
			synchronized (this) {
				user = ikimapSessions.get(f.get("user_id"));
			}
			if (user == null || files.get("gpx") == null) {
				answer(ex, 200, "<etTripCreateResponse status=\"error\"><errors><error>" + (user == null ? "Not logged in" : "No GPX file")
						+ "</error></errors></etTripCreateResponse>", StandardCharsets.UTF_8);
				return;
			}
			Track t = store("ikimap", user, f.get("name"), files.get("gpx"));
			t.description = f.get("description");
			t.tags = f.get("tags");
			t.visibility = f.get("visibility");
			answer(ex, 200, "<etTripCreateResponse status=\"success\"><tripID>" + t.id + "</tripID></etTripCreateResponse>", StandardCharsets.UTF_8);
		} else {
			answer(ex, 404, "", StandardCharsets.UTF_8);
		}
	}

	private void wikirutas(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), q, StandardCharsets.ISO_8859_1);
		Map<String, String> files = new HashMap<>();
		form(ex, new HashMap<>(), files);
		String error = null;
		if (q.get("clave") == null || q.get("clave").isEmpty()) error = "Missing API key";
		else if (!known(q.get("username"), q.get("password"))) error = "Wrong user or password";
		else if (files.get("gpx") == null || !files.get("gpx").contains("<gpx")) error = "No GPX file";
		if (error != null) {
			answer(ex, 200, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><TrackUploadResponse status=\"error\"><message>" + error
					+ "</message></TrackUploadResponse>", StandardCharsets.ISO_8859_1);
			return;
		}
		Matcher name = Pattern.compile("<name>([^<]*)</name>").matcher(files.get("gpx"));
		Track t = store("wikirutas", q.get("username"), name.find() ? name.group(1) : "", files.get("gpx"));
		answer(ex, 200, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><TrackUploadResponse status=\"ok\"><TrackId>" + t.id
				+ "</TrackId><UserId>" + t.user + "</UserId><FileId>" + t.id + "</FileId></TrackUploadResponse>", StandardCharsets.ISO_8859_1);
	}

	private void mapMyTracks(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		form(ex, f, new HashMap<>());
		String user = null, password = null;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.ISO_8859_1);
			int colon = up.indexOf(':');
			if (colon > 0) {
				user = up.substring(0, colon);
				password = up.substring(colon + 1);
			}
		}
		if (!known(user, password)) {
			answer(ex, 401, mmt("error", "reason", "unauthorised"), StandardCharsets.ISO_8859_1);
			return;
		}
		String request = String.valueOf(f.get("request"));
		Track t;
		switch (request) {
			case "start_activity":
				t = store("mapmytracks", user, f.get("title"), f.get("points"));
				t.points = words(f.get("points")) / 4;
				t.tags = f.get("tags");
				t.visibility = f.get("privacy");
				t.description = f.get("activity");
				answer(ex, 200, mmt("activity_started", "activity_id", String.valueOf(t.id)), StandardCharsets.ISO_8859_1);
				return;
			case "update_activity":
			case "stop_activity":
				synchronized (this) {
					t = find("mapmytracks", f.get("activity_id"));
					if (t != null && t.user.equals(user) && !t.finished) {
						if (request.equals("stop_activity")) {
							t.finished = true;
						} else {
							t.data = t.data + f.get("points");
							t.points += words(f.get("points")) / 4;
						}
					} else {
						t = null;
					}
				}
				if (t == null) answer(ex, 200, mmt("error", "reason", "unknown activity"), StandardCharsets.ISO_8859_1);
				else answer(ex, 200, mmt(request.equals("stop_activity") ? "activity_stopped" : "activity_updated", null, null), StandardCharsets.ISO_8859_1);
				return;
			case "upload_activity":
				if (f.get("gpx_file") == null || !f.get("gpx_file").contains("<gpx")) {
					answer(ex, 200, mmt("error", "reason", "no gpx"), StandardCharsets.ISO_8859_1);
					return;
				}
				t = store("mapmytracks", user, null, f.get("gpx_file"));
				t.description = f.get("description");
				t.visibility = f.get("status");
				t.finished = true;
				answer(ex, 200, mmt("success", "id", String.valueOf(t.id)), StandardCharsets.ISO_8859_1);
				return;
			default:
				answer(ex, 200, mmt("error", "reason", "unknown request"), StandardCharsets.ISO_8859_1);
		}
	}

	private static String mmt(String type, String key, String value) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><type>" + type + "</type>"
				+ (key == null ? "" : "<" + key + ">" + value + "</" + key + ">") + "</message>";
	}

	private static int words(String s) {
		return s == null || s.trim().isEmpty() ? 0 : s.trim().split("\\s+").length;
	}

	private static int count(String s, String what) {
		int n = 0;
		for (int i = s == null ? -1 : s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) n++;
		return n;
	}

	/** Reads a url-encoded or multipart form: fields into fields, file parts (as text) into files. */
	private static void form(HttpExchange ex, Map<String, String> fields, Map<String, String> files) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + Pattern.quote(boundary))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0) continue;
				String headers = part.substring(0, end);
				String value = part.substring(end + 4);
				if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (!name.find()) continue;
				String decoded = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				(headers.contains("filename=") ? files : fields).put(name.group(1), decoded);
			}
		} else {
			Charset cs = type != null && type.toLowerCase().contains("charset=iso-8859-1") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
			parse(new String(body, StandardCharsets.ISO_8859_1), fields, cs);
		}
	}

	private static void answer(HttpExchange ex, int code, String text, Charset cs) throws IOException {
		byte[] bytes = text.getBytes(cs);
		ex.getResponseHeaders().set("Content-Type", (text.startsWith("<") ? "text/xml" : "text/plain") + "; charset=" + cs.name());
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
