/*
 * Stand-in NTRIP (v1) caster: "GET / HTTP/1.0" answers "SOURCETABLE 200 OK" and the source table
 * built from the streams given to it (one STR record each, then ENDSOURCETABLE). When users are
 * set, a request without their Basic credentials gets "HTTP/1.0 401 Unauthorized"; any other
 * mountpoint gets "HTTP/1.0 404 Not Found". Runs on 127.0.0.1 on a free port (port()); point the
 * "ntrip_server" and "ntrip_port" settings at it.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NtripCaster {

	public static class Stream {
		public final String mountpoint;
		public final String format;
		public final String country;
		public final double lat;
		public final double lon;
		public final boolean nmea;
		public final boolean fee;

		public Stream(String mountpoint, String format, String country, double lat, double lon, boolean nmea, boolean fee) {
			this.mountpoint = mountpoint;
			this.format = format;
			this.country = country;
			this.lat = lat;
			this.lon = lon;
			this.nmea = nmea;
			this.fee = fee;
		}

		String record() {
			return String.format(Locale.US, "STR;%s;%s;%s;1005(10),1077(1);2;GPS+GLO;NET;%s;%.2f;%.2f;%d;0;sNTRIP;none;B;%s;9600;",
					mountpoint, mountpoint, format, country, lat, lon, nmea ? 1 : 0, fee ? "Y" : "N");
		}
	}

	public final List<Stream> streams = new ArrayList<>();
	/** user -> password; empty: no credentials asked. */
	public final Map<String, String> users = new HashMap<>();
	private final ServerSocket socket;
	private Thread thread;

	public NtripCaster() throws IOException {
		socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void start() {
		thread = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					serve(s);
				} catch (IOException ignored) {
				}
			}
		}, "ntrip-caster");
		thread.start();
	}

	public void stop() throws InterruptedException {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		thread.join(2000);
	}

	private void serve(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String request = in.readLine();
		String auth = null;
		String line;
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			if (line.toLowerCase(Locale.US).startsWith("authorization: basic ")) auth = line.substring(21).trim();
		}
		OutputStream out = s.getOutputStream();
		String answer;
		if (request == null || !request.startsWith("GET ")) {
			answer = "HTTP/1.0 400 Bad Request\r\n\r\n";
		} else if (!authorized(auth)) {
			answer = "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/\"\r\n\r\n";
		} else if (!request.startsWith("GET / ")) {
			answer = "HTTP/1.0 404 Not Found\r\n\r\n";
		} else {
			StringBuilder table = new StringBuilder();
			synchronized (streams) {
				for (Stream st : streams) table.append(st.record()).append("\r\n");
			}
			answer = "SOURCETABLE 200 OK\r\nServer: NTRIP stand-in caster\r\nContent-Type: text/plain\r\nContent-Length: "
					+ table.length() + "\r\n\r\n" + table + "ENDSOURCETABLE\r\n";
		}
		out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private boolean authorized(String basic) {
		if (users.isEmpty()) return true;
		if (basic == null) return false;
		String up = new String(Base64.getDecoder().decode(basic), StandardCharsets.ISO_8859_1);
		int colon = up.indexOf(':');
		return colon > 0 && up.substring(colon + 1).equals(users.get(up.substring(0, colon)));
	}
}
