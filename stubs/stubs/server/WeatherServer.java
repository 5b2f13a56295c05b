/*
 * Stand-in server for the OpenWeatherMap 2.5 API (GET /data/2.5/weather and /data/2.5/forecast
 * with lat, lon, units, lang, APPID): answers with the weather of the station nearest to the
 * position asked, from the stations given to it (each with its current observation and its
 * forecast steps), temperatures in the units asked (metric °C, imperial °F, otherwise K). A
 * latitude or longitude out of range gets HTTP 400 and a missing key HTTP 401, with the service's
 * JSON error. It also answers the open-meteo forecast (GET /v1/forecast with latitude, longitude
 * and the hourly series asked): each forecast step of the nearest station gives one hour, with its
 * temperature (°C, also as the apparent one), dew point (from temperature and humidity), pressure
 * (hPa, at sea level and at the surface), humidity, and the weather code, day flag and cloud cover
 * its icon tells; the stations record no rain, snow, visibility, wind or UV, so those series are 0.
 * A latitude or longitude out of range gets HTTP 400 with the service's JSON reason. Runs on
 * 127.0.0.1 on a free port; point the "service_url_openweathermap" setting at url() and
 * "service_url_open_meteo" at meteoUrl().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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
		super("/data/2.5/", "/v1/");
	}

	public String url() {
		return address() + "data/2.5/";
	}

	public String meteoUrl() {
		return address() + "v1/";
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = parameters(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		String what = path.substring(path.lastIndexOf('/') + 1);
		boolean meteo = path.startsWith("/v1/");
		if (meteo) {
			p.put("lat", p.get("latitude"));
			p.put("lon", p.get("longitude"));
		}
		if (!what.equals("weather") && !what.equals("forecast")) {
			send(ex, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
			return;
		}
		if (!meteo && (p.get("APPID") == null || p.get("APPID").isEmpty())) {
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
			send(ex, 400, meteo ? "{\"error\":true,\"reason\":\"Latitude must be in range of -90 to 90°. Given: " + lat + ".\"}"
					: "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
			return;
		}
		if (lon < -180 || lon > 180) {
			send(ex, 400, meteo ? "{\"error\":true,\"reason\":\"Longitude must be in range of -180 to 180°. Given: " + lon + ".\"}"
					: "{\"cod\":\"400\",\"message\":\"wrong longitude\"}");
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
		if (meteo) {
			send(ex, 200, hourly(nearest, lat, lon, p.get("hourly") == null ? new String[0] : p.get("hourly").split(",")));
		} else if (what.equals("weather")) {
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

	/** The open-meteo answer: the hourly series asked, one value per forecast step, in GMT. */
	private static String hourly(Station st, double lat, double lon, String[] series) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder units = new StringBuilder("\"time\":\"iso8601\"");
		StringBuilder values = new StringBuilder("\"time\":[");
		for (int i = 0; i < st.forecast.size(); i++) values.append(i > 0 ? "," : "").append(OsmData.json(fmt.format(new Date(st.forecast.get(i).dt * 1000))));
		values.append(']');
		for (String name : series) {
			units.append(",\"").append(name).append("\":\"").append(unit(name)).append('"');
			values.append(",\"").append(name).append("\":[");
			for (int i = 0; i < st.forecast.size(); i++) values.append(i > 0 ? "," : "").append(String.format(Locale.US, "%.1f", value(st.forecast.get(i), name)));
			values.append(']');
		}
		return String.format(Locale.US, "{\"latitude\":%.4f,\"longitude\":%.4f,\"generationtime_ms\":0.1,\"utc_offset_seconds\":0,\"timezone\":\"GMT\","
				+ "\"timezone_abbreviation\":\"GMT\",\"elevation\":0.0,\"hourly_units\":{%s},\"hourly\":{%s}}", lat, lon, units, values);
	}

	private static String unit(String series) {
		if (series.contains("temperature") || series.startsWith("dew_point")) return "°C";
		if (series.contains("pressure")) return "hPa";
		if (series.contains("humidity") || series.contains("probability") || series.equals("cloud_cover")) return "%";
		if (series.equals("visibility") || series.equals("snow_depth")) return "m";
		if (series.startsWith("wind_speed")) return "km/h";
		if (series.startsWith("wind_direction")) return "°";
		if (series.equals("snowfall")) return "cm";
		if (series.equals("weather_code")) return "wmo code";
		return series.equals("is_day") || series.equals("uv_index") ? "" : "mm";
	}

	/** One series' value for a step; the icon (OpenWeatherMap's) gives the weather code, day and clouds. */
	private static double value(Step s, String series) {
		String kind = s.icon.substring(0, 2);
		switch (series) {
			case "temperature_2m":
			case "apparent_temperature":
				return s.celsius;
			case "dew_point_2m": {
				double g = Math.log(s.humidity / 100) + 17.62 * s.celsius / (243.12 + s.celsius);
				return 243.12 * g / (17.62 - g);
			}
			case "pressure_msl":
			case "surface_pressure":
				return s.pressure;
			case "relative_humidity_2m":
				return s.humidity;
			case "is_day":
				return s.icon.endsWith("d") ? 1 : 0;
			case "weather_code":
				return kind.equals("01") ? 0 : kind.equals("02") ? 1 : kind.equals("03") || kind.equals("04") ? 3 : kind.equals("09") ? 80
						: kind.equals("10") ? 61 : kind.equals("11") ? 95 : kind.equals("13") ? 71 : 45;
			case "cloud_cover":
				return kind.equals("01") ? 0 : kind.equals("02") ? 25 : kind.equals("03") ? 50 : 90;
			default:
				return 0;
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
