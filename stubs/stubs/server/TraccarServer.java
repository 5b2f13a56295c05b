/*
 * Stand-in server for a Traccar server's OsmAnd protocol (GET or POST on any path with id,
 * timestamp, lat, lon, speed in knots, bearing, altitude, accuracy, batt): stores each position
 * reported for a registered device and answers 200; an unknown device or a position without a
 * valid id, latitude or longitude gets 400 and is not stored. Runs on 127.0.0.1 on a free port;
 * point the "traccar_url" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TraccarServer {

	public static class Position {
		public String deviceId;
		public long time;
		public double lat;
		public double lon;
		public double speedKnots;
		public double bearing;
		public double altitude;
		public double battery;
	}

	private final HttpServer server;
	public final Set<String> devices = new HashSet<>();
	public final List<Position> positions = new ArrayList<>();

	public TraccarServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized List<Position> positions() {
		return new ArrayList<>(positions);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		int code = 400;
		try {
			Position pos = new Position();
			pos.deviceId = p.get("id");
			pos.lat = Double.parseDouble(p.get("lat"));
			pos.lon = Double.parseDouble(p.get("lon"));
			pos.time = p.containsKey("timestamp") ? Long.parseLong(p.get("timestamp")) * 1000 : System.currentTimeMillis();
			pos.speedKnots = number(p.get("speed"));
			pos.bearing = number(p.get("bearing"));
			pos.altitude = number(p.get("altitude"));
			pos.battery = number(p.get("batt"));
			synchronized (this) {
				if (pos.deviceId != null && devices.contains(pos.deviceId) && Math.abs(pos.lat) <= 90 && Math.abs(pos.lon) <= 180) {
					positions.add(pos);
					code = 200;
				}
			}
		} catch (RuntimeException ignored) {
		}
		ex.sendResponseHeaders(code, -1);
		ex.close();
	}

	private static double number(String s) {
		return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
