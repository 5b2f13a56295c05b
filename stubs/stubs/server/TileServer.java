/*
 * Stand-in server for an online tile source (GET /{z}/{x}/{y}.png, the slippy-map layout): draws
 * the asked tile as a 256x256 PNG filled with one colour made from the request, red = z,
 * green = x, blue = y (each taken modulo 256), so a client can tell which tile it got. Other paths
 * and numbers out of the tile grid of the zoom answer 404. Counts the tiles served.
 * Runs on 127.0.0.1 on a free port; point the "tile_server_url" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer extends LocalServer {

	private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

	public final AtomicInteger served = new AtomicInteger();

	public TileServer() throws IOException {
	}

	public String url() {
		return address().substring(0, address().length() - 1);
	}

	/** The colour (0xRRGGBB) of tile x, y at zoom z. */
	public static int colourOf(int z, int x, int y) {
		return ((z & 0xff) << 16) | ((x & 0xff) << 8) | (y & 0xff);
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		Matcher m = TILE.matcher(ex.getRequestURI().getPath());
		byte[] body = null;
		if (m.matches()) {
			int z = Integer.parseInt(m.group(1));
			long x = Long.parseLong(m.group(2));
			long y = Long.parseLong(m.group(3));
			if (z <= 30 && x < (1L << z) && y < (1L << z)) {
				body = png(colourOf(z, (int) x, (int) y));
			}
		}
		if (body == null) {
			send(ex, 404, null, null);
			return;
		}
		served.incrementAndGet();
		send(ex, 200, "image/png", body);
	}

	private static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
