/*
 * Stand-in server for the OpenWeatherMap 2.5 API (GET /data/2.5/weather and /data/2.5/forecast
 * with lat, lon, units, lang, APPID): answers with the weather of the station nearest to the
 * position asked, from the stations given to it (each with its current observation and its
 * forecast steps), temperatures in the units asked (metric °C, imperial °F, otherwise K). A
 * latitude or longitude out of range gets HTTP 400 and a missing key HTTP 401, with the service's
 * JSON error. Runs on 127.0.0.1 on a free port; point the "service_url_openweathermap" setting at
 * url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer extends LocalServer {

	/** One observation or forecast step: time (s), temperature (°C), pressure (hPa), humidity (%). */
	public static class Step {
		public final long dt;
		public final double celsius;
		public final double pressure;
		public final double humidity;
		public final String description;
		public final String icon;

		public Step(long dt, double celsius, double pressure, double humidity, String description, String icon) {
			this.dt = dt;
			this.celsius = celsius;
			this.pressure = pressure;
			this.humidity = humidity;
			this.description = description;
			this.icon = icon;
		}
	}

	public static class Station {
		public final String name;
		public final double lat;
		public final double lon;
		public final Step current;
		public final List<Step> forecast = new ArrayList<>();

		public Station(String name, double lat, double lon, Step current) {
			this.name = name;
			this.lat = lat;
			this.lon = lon;
			this.current = current;
		}
	}

	public final List<Station> stations = new ArrayList<>();

	public WeatherServer() throws IOException {
		super("/data/2.5/");
	}

	public String url() {
		return address() + "data/2.5/";
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = parameters(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		String what = path.substring(path.lastIndexOf('/') + 1);
		if (!what.equals("weather") && !what.equals("forecast")) {
			send(ex, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
			return;
		}
		if (p.get("APPID") == null || p.get("APPID").isEmpty()) {
			send(ex, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
			return;
		}
		double lat, lon;
		try {
			lat = Double.parseDouble(p.get("lat"));
			lon = Double.parseDouble(p.get("lon"));
		} catch (RuntimeException e) {
			send(ex, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
			return;
		}
		if (lat < -90 || lat > 90) {
			send(ex, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
			return;
		}
		if (lon < -180 || lon > 180) {
			send(ex, 400, "{\"cod\":\"400\",\"message\":\"wrong longitude\"}");
			return;
		}
		Station nearest = null;
		double best = Double.MAX_VALUE;
		for (Station s : stations) {
			double dx = (s.lon - lon) * Math.cos(Math.toRadians(lat));
			double dy = s.lat - lat;
			double d = dx * dx + dy * dy;
			if (d < best) {
				best = d;
				nearest = s;
			}
		}
		if (nearest == null) {
			send(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
			return;
		}
		String units = p.get("units");
		if (what.equals("weather")) {
			send(ex, 200, "{\"name\":" + OsmData.json(nearest.name) + "," + step(nearest.current, units) + "}");
		} else {
			StringBuilder sb = new StringBuilder("{\"cod\":\"200\",\"cnt\":").append(nearest.forecast.size()).append(",\"list\":[");
			for (int i = 0; i < nearest.forecast.size(); i++) {
				if (i > 0) sb.append(',');
				sb.append('{').append(step(nearest.forecast.get(i), units)).append('}');
			}
			sb.append("],\"city\":{\"name\":").append(OsmData.json(nearest.name)).append("}}");
			send(ex, 200, sb.toString());
		}
	}

	private static String step(Step s, String units) {
		double t = "metric".equals(units) ? s.celsius : "imperial".equals(units) ? s.celsius * 9 / 5 + 32 : s.celsius + 273.15;
		return String.format(Locale.US, "\"dt\":%d,\"main\":{\"temp\":%.2f,\"pressure\":%.0f,\"humidity\":%.0f},"
				+ "\"weather\":[{\"description\":%s,\"icon\":%s}]", s.dt, t, s.pressure, s.humidity, OsmData.json(s.description), OsmData.json(s.icon));
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
