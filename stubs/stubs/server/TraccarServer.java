/*
 * Stand-in server for a Traccar server's OsmAnd protocol (GET or POST on any path with id,
 * timestamp, lat, lon, speed in knots, bearing, altitude, accuracy, batt): stores each position
 * reported for a registered device and answers 200; an unknown device or a position without a
 * valid id, latitude or longitude gets 400 and is not stored. Runs on 127.0.0.1 on a free port;
 * point the "traccar_url" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TraccarServer extends LocalServer {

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

	public final Set<String> devices = new HashSet<>();
	public final List<Position> positions = new ArrayList<>();

	public TraccarServer() throws IOException {
	}

	public String url() {
		return address().substring(0, address().length() - 1);
	}

	public synchronized List<Position> positions() {
		return new ArrayList<>(positions);
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p, StandardCharsets.UTF_8);
		parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p, StandardCharsets.UTF_8);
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
		send(ex, code, null, null);
	}

	private static double number(String s) {
		return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
	}
}
