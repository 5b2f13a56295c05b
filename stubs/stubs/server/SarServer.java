/*
 * Stand-in server for the SAR web service (SarWebApi, SarSearchSync): keeps in memory the searches
 * that owners upload (name, dates, last update, the search's KMZ, the teams of each session) and
 * answers the calls the app makes with what it was sent. Runs on 127.0.0.1 on a free port; point
 * the "sar_server_url" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SarServer extends LocalServer {

	public static class Search {
		public String owner;
		public String name;
		public long startDate;
		public long endDate;
		public long lastUpdate;
		public byte[] kmz;
		public final Map<String, String> sessionTeams = new LinkedHashMap<>();
	}

	public final Map<String, Search> searches = new LinkedHashMap<>();

	public SarServer() throws IOException {
	}

	public String url() {
		return address() + "sar/index.php";
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> fields = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), fields);
			}
			if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), fields);
			answer(ex, fields, files);
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized void answer(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		String email = p.get("email");
		String uuid = p.get("uuid_search");
		Search s = uuid == null ? null : searches.get(uuid);
		boolean owned = s != null && s.owner.equals(email);
		String op = String.valueOf(p.get("do"));
		switch (op) {
			case "update_search":
				if (uuid == null || email == null || (s != null && !owned)) {
					json(ex, 1, null);
					return;
				}
				if (s == null) {
					s = new Search();
					s.owner = email;
					searches.put(uuid, s);
				}
				s.name = p.get("name");
				s.startDate = Long.parseLong(p.get("start_date"));
				s.endDate = Long.parseLong(p.get("end_date"));
				s.lastUpdate = Long.parseLong(p.get("last_update"));
				if (files.containsKey("kmz")) s.kmz = files.get("kmz");
				json(ex, 0, null);
				return;
			case "disable_teams":
				// a search not uploaded yet has no teams to disable
				if (s != null && !owned) {
					json(ex, 1, null);
					return;
				}
				if (s != null) s.sessionTeams.clear();
				json(ex, 0, null);
				return;
			case "update_session_teams":
				if (!owned) {
					json(ex, 1, null);
					return;
				}
				s.sessionTeams.put(p.get("uuid_session"), p.get("list_teams"));
				json(ex, 0, null);
				return;
			case "search":
				if (!owned || s.kmz == null) {
					json(ex, 1, null);
					return;
				}
				// only a copy newer than the caller's is sent
				long since = p.get("last_update") == null ? 0 : Long.parseLong(p.get("last_update"));
				if (s.lastUpdate <= since) {
					json(ex, 0, null);
					return;
				}
				send(ex, 200, "application/vnd.google-earth.kmz", s.kmz);
				return;
			case "searches": {
				long start = Long.parseLong(p.get("start_date"));
				long end = Long.parseLong(p.get("end_date"));
				List<String> ids = new ArrayList<>();
				for (Map.Entry<String, Search> e : searches.entrySet()) {
					Search x = e.getValue();
					if (x.owner.equals(email) && x.startDate <= end && x.endDate >= start) ids.add(e.getKey());
				}
				json(ex, 0, ids);
				return;
			}
			case "delete_search":
				if (!owned) {
					json(ex, 1, null);
					return;
				}
				searches.remove(uuid);
				json(ex, 0, null);
				return;
			default:
				json(ex, 2, null);
		}
	}

	private static void json(HttpExchange ex, int error, List<String> res) throws IOException {
		StringBuilder sb = new StringBuilder("{\"error\":").append(error);
		if (res != null) {
			sb.append(",\"res\":[");
			for (int i = 0; i < res.size(); i++) {
				if (i > 0) sb.append(',');
				sb.append('"').append(res.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			sb.append(']');
		}
		sb.append('}');
		send(ex, 200, "application/json", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void parseForm(String text, Map<String, String> fields) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart/form-data body into its text fields and its files (by part name). */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
		if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF
			int next = indexOf(body, delimiter, start);
			if (next < 0) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int dataEnd = next - 2; // CRLF before the delimiter
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = attribute(headers, "name");
			if (attribute(headers, "filename") != null) {
				files.put(name, data);
			} else {
				fields.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String attr) {
		String key = " " + attr + "=\"";
		int i = headers.indexOf(key);
		if (i < 0) key = ";" + attr + "=\"";
		i = headers.indexOf(key);
		if (i < 0) return null;
		int s = i + key.length();
		return headers.substring(s, headers.indexOf('"', s));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
