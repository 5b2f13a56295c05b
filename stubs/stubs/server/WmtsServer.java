/*
 * Stand-in server for a WMTS 1.0.0 map server (key-value requests on one address):
 * GetCapabilities answers its layers (formats image/png and image/jpeg, each linked to the tile
 * matrix set "GoogleMapsCompatible": the Web Mercator grid, matrices "0".."18" of 2^z x 2^z tiles
 * of 256 pixels); GetTile checks LAYER, TILEMATRIXSET, TILEMATRIX, TILEROW, TILECOL and FORMAT and
 * draws a 256-pixel tile in one colour made from the tile (see colourOf), so a client can tell
 * which tile it got. A wrong request answers an OWS ExceptionReport (400). Counts the tiles
 * served. Runs on 127.0.0.1 on a free port; url() is the server's address.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class WmtsServer extends LocalServer {

	public static final String MATRIX_SET = "GoogleMapsCompatible";
	private final String title;
	private final List<String> layers;
	public final AtomicInteger served = new AtomicInteger();

	public WmtsServer(String title, String... layers) throws IOException {
		this.title = title;
		this.layers = Arrays.asList(layers);
	}

	/** The service address (path /wmts), without parameters. */
	public String url() {
		return address() + "wmts";
	}

	/** The colour (0xRRGGBB) of tile (col, row) of matrix z: red = z * 10, green = col, blue = row (each & 0xff). */
	public static int colourOf(int z, int col, int row) {
		return ((z * 10) & 0xff) << 16 | (col & 0xff) << 8 | (row & 0xff);
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (Map.Entry<String, String> e : parameters(ex.getRequestURI().getRawQuery()).entrySet()) {
			p.put(e.getKey().toLowerCase(Locale.US), e.getValue());
		}
		String request = p.getOrDefault("request", "");
		if (!ex.getRequestURI().getPath().equals("/wmts") || !"WMTS".equalsIgnoreCase(p.get("service"))) {
			send(ex, 404, null, null);
		} else if (request.equalsIgnoreCase("GetCapabilities")) {
			send(ex, 200, "application/xml", capabilities().getBytes(StandardCharsets.UTF_8));
		} else if (request.equalsIgnoreCase("GetTile")) {
			getTile(ex, p);
		} else {
			error(ex, "OperationNotSupported");
		}
	}

	private String capabilities() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\" version=\"1.0.0\">")
				.append("<ows:ServiceIdentification><ows:Title>").append(title).append("</ows:Title></ows:ServiceIdentification><Contents>");
		for (String layer : layers) {
			sb.append("<Layer><ows:Title>").append(layer.toUpperCase(Locale.US)).append("</ows:Title><ows:Identifier>").append(layer)
					.append("</ows:Identifier><Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style>")
					.append("<Format>image/png</Format><Format>image/jpeg</Format><TileMatrixSetLink><TileMatrixSet>")
					.append(MATRIX_SET).append("</TileMatrixSet></TileMatrixSetLink></Layer>");
		}
		sb.append("<TileMatrixSet><ows:Identifier>").append(MATRIX_SET)
				.append("</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>");
		for (int z = 0; z <= 18; z++) {
			sb.append("<TileMatrix><ows:Identifier>").append(z).append("</ows:Identifier><ScaleDenominator>")
					.append(559082264.0287178 / (1 << z)).append("</ScaleDenominator>")
					.append("<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>")
					.append("<MatrixWidth>").append(1 << z).append("</MatrixWidth><MatrixHeight>").append(1 << z).append("</MatrixHeight></TileMatrix>");
		}
		sb.append("</TileMatrixSet></Contents></Capabilities>");
		return sb.toString();
	}

	private void getTile(HttpExchange ex, Map<String, String> p) throws IOException {
		int z, col, row;
		try {
			z = Integer.parseInt(p.getOrDefault("tilematrix", ""));
			col = Integer.parseInt(p.getOrDefault("tilecol", ""));
			row = Integer.parseInt(p.getOrDefault("tilerow", ""));
		} catch (NumberFormatException e) {
			error(ex, "MissingParameterValue");
			return;
		}
		if (!layers.contains(p.get("layer")) || !MATRIX_SET.equals(p.get("tilematrixset")) || z < 0 || z > 18
				|| col < 0 || row < 0 || col >= 1 << z || row >= 1 << z) {
			error(ex, "TileOutOfRange");
			return;
		}
		String format = p.getOrDefault("format", "");
		if (!format.equals("image/png") && !format.equals("image/jpeg")) {
			error(ex, "InvalidParameterValue");
			return;
		}
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				img.setRGB(x, y, colourOf(z, col, row));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format.equals("image/png") ? "png" : "jpeg", out);
		served.incrementAndGet();
		send(ex, 200, format, out.toByteArray());
	}

	private static void error(HttpExchange ex, String code) throws IOException {
		String xml = "<?xml version=\"1.0\"?><ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\" version=\"1.1.0\">"
				+ "<ows:Exception exceptionCode=\"" + code + "\"/></ows:ExceptionReport>";
		send(ex, 400, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}
}
