/*
 * Fetches an NTRIP caster's answer on a background thread and reports it through the handler.
 * start spawns a thread running run, which connects, sends one HTTP/1.0 GET for the mountpoint
 * with optional Basic credentials, checks the status line, skips the headers and gathers the body
 * up to ENDSOURCETABLE. stop may be called from another thread: it raises stopped and closes the
 * socket held in the volatile field, so a blocking read fails and send then drops any further
 * message. Instances come from Builder, which fills the final fields once.
 */
package unnamed;

import android.os.Handler;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * NTRIP (v1) client for a caster. With an empty mountpoint it fetches the caster's source table.
 * Results reach the handler as messages: 112 with the table text in obj; 114 when the caster
 * refuses the credentials; 101 (no connection), 118 (unexpected answer) or 120 (read failure)
 * with the error text in obj.
 */
public class NtripClient {
    public static final int MSG_TABLE = 112;
    public static final int MSG_UNAUTHORIZED = 114;
    public static final int MSG_CONNECT_ERROR = 101;
    public static final int MSG_BAD_ANSWER = 118;
    public static final int MSG_READ_ERROR = 120;

    public final Handler handler;
    public final String user;
    public final String password;
    public final String server;
    public final int port;
    public final String mountpoint;
    public final String protocol;

    private volatile boolean stopped;
    private volatile Socket socket;
    private Thread thread;

    NtripClient(Builder b) {
        handler = b.handler;
        user = b.user;
        password = b.password;
        server = b.server;
        port = b.port;
        // A null mountpoint becomes empty, so the request line reads GET / HTTP/1.0, which asks
        // for the source table.
        mountpoint = b.mountpoint == null ? "" : b.mountpoint;
        protocol = b.protocol;
    }

    public void start() {
        stopped = false;
        // Each call makes a fresh thread; stopped is cleared first so that run's messages are not
        // dropped.
        thread = new Thread(this::run, "ntrip");
        thread.start();
    }

    public void stop() {
        // Set before closing, so the IOException the close causes in run is swallowed by send
        // instead of being reported as MSG_READ_ERROR.
        stopped = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Drops the message once stop has run, or when no handler was set.
     */
    private void send(int what, Object obj) {
        if (!stopped && handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    private void run() {
        try (Socket s = new Socket()) {
            // Published so stop can close it from another thread; the try closes it and finally
            // clears the field.
            socket = s;
            try {
                // Connecting waits up to 15 s; afterwards any read blocking over 30 s throws,
                // which lands in the outer catch as MSG_READ_ERROR.
                s.connect(new InetSocketAddress(server, port), 15000);
                s.setSoTimeout(30000);
            } catch (IOException e) {
                send(MSG_CONNECT_ERROR, e.getMessage());
                return;
            }
            StringBuilder request = new StringBuilder()
                    .append("GET /").append(mountpoint).append(" HTTP/1.0\r\n")
                    .append("User-Agent: NTRIP OruxMaps\r\n")
                    .append("Accept: */*\r\n");
            if (user != null && !user.isEmpty()) {
                // Basic credentials are user:password in Base64 without line breaks, so user a
                // with password b gives YTpi. A null password counts as empty, and with no user no
                // Authorization line is sent.
                String auth = Base64.encodeToString((user + ":" + (password == null ? "" : password))
                        .getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
                request.append("Authorization: Basic ").append(auth).append("\r\n");
            }
            // The blank line ends the request headers.
            request.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String status = in.readLine();
            if (status == null) {
                send(MSG_BAD_ANSWER, "no answer");
                return;
            }
            // Any status line containing " 401" counts as refused credentials.
            if (status.contains(" 401")) {
                send(MSG_UNAUTHORIZED, status);
                return;
            }
            // Any other status, including a 200 answer of another kind, is reported as
            // MSG_BAD_ANSWER with the line itself.
            if (!status.startsWith("SOURCETABLE 200")) {
                send(MSG_BAD_ANSWER, status);
                return;
            }
            // headers end at the first empty line
            String line;
            // Reads and discards header lines; the loop also ends if the stream closes.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
            }
            StringBuilder table = new StringBuilder();
            // The ENDSOURCETABLE line itself is left out; if the stream ends before it, the lines
            // read so far are still sent.
            while ((line = in.readLine()) != null && !line.startsWith("ENDSOURCETABLE")) {
                table.append(line).append('\n');
            }
            send(MSG_TABLE, table.toString());
        } catch (IOException e) {
            send(MSG_READ_ERROR, e.getMessage());
        } finally {
            socket = null;
        }
    }

    public static class Builder {
        Handler handler;
        String user;
        String password;
        String server;
        /**
         * Used unless setServer gives another port.
         */
        int port = 2101;
        String mountpoint;
        String protocol;

        public Builder() {
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setCredentials(String user, String password) {
            this.user = user;
            this.password = password;
            return this;
        }

        public Builder setServer(String server, int port, String mountpoint, String protocol) {
            this.server = server;
            this.port = port;
            this.mountpoint = mountpoint;
            this.protocol = protocol;
            return this;
        }

        public NtripClient build() {
            return new NtripClient(this);
        }
    }
}
