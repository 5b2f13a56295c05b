/*
 * Stand-in file download server: GET /name serves the file of that name from the folder given to
 * it, with its length, a Content-Disposition file name and byte ranges ("Range: bytes=N-" gets 206
 * and the rest of the file); a missing file gets 404. Runs on 127.0.0.1 on a free port; download
 * addresses are url() + name.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class FileServer extends LocalServer {

	private final File root;

	public FileServer(File root) throws IOException {
		this.root = root;
	}

	public String url() {
		return address();
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		File f = new File(root, name);
		if (name.isEmpty() || name.contains("..") || !f.isFile()) {
			send(ex, 404, null, null);
			return;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= bytes.length) {
				send(ex, 416, null, null);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			bytes = Arrays.copyOfRange(bytes, from, bytes.length);
			code = 206;
		}
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
