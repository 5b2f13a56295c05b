/*
 * Stand-in server for a WMS 1.1.1 map server (one address, GET with SERVICE/REQUEST parameters):
 * GetCapabilities answers the service title, the GetMap formats (image/png) and its layers;
 * GetMap checks LAYERS (all must be known), SRS (EPSG:4326) and BBOX, and draws a WIDTH x HEIGHT
 * PNG in one colour made from the box (see colourOf), so a client can tell which box it got.
 * Unknown layers, SRS or a bad box answer a ServiceException document; other requests 400.
 * Counts the maps served. Runs on 127.0.0.1 on a free port; url() is the server's address.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class WmsServer extends LocalServer {

	private final String title;
	/** Layer name to title. */
	private final LinkedHashMap<String, String> layers = new LinkedHashMap<>();
	public final AtomicInteger served = new AtomicInteger();

	/** layerNamesAndTitles: name, title, name, title, ... */
	public WmsServer(String title, String... layerNamesAndTitles) throws IOException {
		this.title = title;
		for (int i = 0; i + 1 < layerNamesAndTitles.length; i += 2) {
			layers.put(layerNamesAndTitles[i], layerNamesAndTitles[i + 1]);
		}
	}

	/** The service address (path /wms), without parameters. */
	public String url() {
		return address() + "wms";
	}

	/**
	 * The colour (0xRRGGBB) of a map of box minx,miny,maxx,maxy (degrees): red = west edge,
	 * green = north edge (each scaled to 0..255 over its range), blue = log2(360 / box width).
	 */
	public static int colourOf(double minx, double miny, double maxx, double maxy) {
		int r = (int) Math.round((minx + 180) / 360 * 256) & 0xff;
		int g = (int) Math.round((90 - maxy) / 180 * 256) & 0xff;
		int b = (int) Math.round(Math.log(360 / (maxx - minx)) / Math.log(2)) & 0xff;
		return (r << 16) | (g << 8) | b;
	}

	private static Map<String, String> query(String raw) {
		HashMap<String, String> p = new HashMap<>();
		if (raw == null) return p;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq <= 0) continue;
			p.put(kv.substring(0, eq).toLowerCase(Locale.US),
					URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = query(ex.getRequestURI().getRawQuery());
		String request = p.getOrDefault("request", "");
		if (!ex.getRequestURI().getPath().equals("/wms")) {
			send(ex, 404, null, null);
		} else if (request.equalsIgnoreCase("GetCapabilities")) {
			send(ex, 200, "application/vnd.ogc.wms_xml", capabilities().getBytes(StandardCharsets.UTF_8));
		} else if (request.equalsIgnoreCase("GetMap")) {
			getMap(ex, p);
		} else {
			send(ex, 400, null, null);
		}
	}

	private String capabilities() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<WMT_MS_Capabilities version=\"1.1.1\"><Service><Name>OGC:WMS</Name><Title>").append(title)
				.append("</Title><Abstract>").append(title).append("</Abstract></Service><Capability><Request>")
				.append("<GetCapabilities><Format>application/vnd.ogc.wms_xml</Format></GetCapabilities>")
				.append("<GetMap><Format>image/png</Format></GetMap></Request>")
				.append("<Layer><Title>").append(title).append("</Title><SRS>EPSG:4326</SRS>");
		for (Map.Entry<String, String> e : layers.entrySet()) {
			sb.append("<Layer queryable=\"0\"><Name>").append(e.getKey()).append("</Name><Title>")
					.append(e.getValue()).append("</Title></Layer>");
		}
		sb.append("</Layer></Capability></WMT_MS_Capabilities>");
		return sb.toString();
	}

	private void getMap(HttpExchange ex, Map<String, String> p) throws IOException {
		String error = null;
		double[] box = null;
		int width = 0, height = 0;
		String names = p.getOrDefault("layers", "");
		if (names.isEmpty() || !layers.keySet().containsAll(Arrays.asList(names.split(",")))) {
			error = "LayerNotDefined";
		} else if (!"EPSG:4326".equalsIgnoreCase(p.getOrDefault("srs", ""))) {
			error = "InvalidSRS";
		} else if (!"image/png".equals(p.get("format"))) {
			error = "InvalidFormat";
		} else {
			try {
				String[] b = p.getOrDefault("bbox", "").split(",");
				box = new double[]{Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(b[3])};
				width = Integer.parseInt(p.getOrDefault("width", ""));
				height = Integer.parseInt(p.getOrDefault("height", ""));
				if (box[0] >= box[2] || box[1] >= box[3] || width <= 0 || height <= 0 || width > 4096 || height > 4096) {
					error = "InvalidParameter";
				}
			} catch (RuntimeException e) {
				error = "InvalidParameter";
			}
		}
		if (error != null) {
			String xml = "<?xml version=\"1.0\"?><ServiceExceptionReport version=\"1.1.1\"><ServiceException code=\""
					+ error + "\"/></ServiceExceptionReport>";
			send(ex, 200, "application/vnd.ogc.se_xml", xml.getBytes(StandardCharsets.UTF_8));
			return;
		}
		served.incrementAndGet();
		send(ex, 200, "image/png", png(width, height, colourOf(box[0], box[1], box[2], box[3])));
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
