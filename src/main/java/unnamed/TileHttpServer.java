/*
 * A minimal HTTP/1.0 server on port 8998 serves JSON files, plain files and tiles from .mbtiles
 * databases found below the directory that holds the given file. start sets running and launches a
 * thread whose run method binds a static ServerSocket shared by all instances and handles one
 * connection at a time through handleClient. handleClient takes the path from the first GET line,
 * then returns the data from readFile or readMbtilesTile with headers, or a bare 500 status. The
 * shared socket and runningCount are guarded by the class lock, and the socket is closed only when
 * the last running instance stops. Opened tile databases are cached per path and closed when the
 * thread ends.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public final class TileHttpServer implements Runnable {
    /**
     * Static, so every instance in the process accepts on the same bound socket.
     */
    public static ServerSocket serverSocket;
    public boolean running;
    public final String rootDirectory;
    /**
     * Open databases keyed by the request path up to and including ".mbtiles".
     */
    public final HashMap<String, MbtilesReader> tileSources = new HashMap<>();
    /**
     * Number of instances that are currently started; the shared socket is closed when it reaches
     * zero.
     */
    public static int runningCount;

    public TileHttpServer (final String file) {
        super();
        // The parent directory of the given file is the root; if it has no parent this is null and
        // isInsideRoot falls back to "".
        rootDirectory = new File(file).getParent();
    }

    public final String getMimeType (final String ext) {
        switch (ext) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "pbf":
            case "mvt": return "application/x-protobuf";
            default: return "application/octet-stream";
        }
    }

    /**
     * Reads the request, builds the whole response body in memory and writes it with
     * Content-Length. Any exception ends the connection without a response.
     */
    public final void handleClient (final Socket s) {
        BufferedReader in = null;
        PrintStream out = null;
        String request = null;
        try {
            in = new BufferedReader(new InputStreamReader(s.getInputStream()));

            while (true) {
                final String line = in.readLine();
                if (line == null) {
                    break;
                }
                // Lines before the first GET line are skipped; headers after it are never read.
                if (!line.startsWith("GET")) {
                    continue;
                }
                final int i = line.indexOf("GET /");
                request = line.trim();
                // For "GET /maps/a.png HTTP/1.1" the text between "GET /" and the last space gives
                // "maps/a.png".
                request = request.substring(i + 5, line.lastIndexOf(" ")).trim();
                break;
            }

            out = new PrintStream(s.getOutputStream());

            // Only these two percent-encoded sequences are decoded; any other escape stays in the
            // path as written.
            if (null != request) request = request.replace("%20", " ").replace("%C3%B1", "ñ");
            if (null == request) {
                sendServerError(out);
            } else if (request.endsWith(".json")) {
                // The path is first tried as given, then relative to the root; either way it must
                // resolve inside the root.
                File layer = new File(request);
                if (!layer.exists() || !isInsideRoot(layer)){
                    layer = new File(rootDirectory, request);
                    // A JSON file that cannot be found inside the root gets no response; the
                    // connection is simply closed.
                    if (!layer.exists() || !isInsideRoot(layer)) return;
                }

                try (FileInputStream json = new FileInputStream(layer)) {
                    // The whole file is buffered first so its size can be sent as Content-Length.
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        int len;
                        while ((len = json.read(buffer, 0, buffer.length)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        out.println("HTTP/1.0 200 OK");
                        out.println("Content-Type: application/json");
                        out.println("Content-Length: " + baos.size());
                        out.println();
                        out.write(baos.toByteArray());
                        out.flush();
                    } catch (IOException ignored) {
                    }
                } catch (IOException ignored) {
                }
            } else {
                // Text after the last dot, or the whole request when there is no dot.
                final String ext = request.substring(request.lastIndexOf(".") + 1); // Fetch file extension from request

                boolean gzipped = ext.equalsIgnoreCase("pbf") || ext.equalsIgnoreCase("mvt");

                byte[] file;
                // Any path containing ".mbtiles" is looked up as a tile in that database instead
                // of being read as a file.
                if (!request.contains(".mbtiles")) {
                    file = readFile(request); // Read file from storage
                } else {
                    file = readMbtilesTile(request);
                }

                if (file != null) {
                    out.println("HTTP/1.0 200 OK");
                    out.println("Content-Type: " + getMimeType(ext));
                    out.println("Content-Length: " + file.length);
                    // Only pbf and mvt tiles from a database are sent with a gzip Content-Encoding
                    // header; plain files never are.
                    if (gzipped && request.contains(".mbtiles")) {
                        out.println("Content-Encoding: gzip");
                    }
                    out.println(); // Mandatory empty line signaling the end of each HTTP response
                    out.write(file);
                    out.flush();
                } else {
                    sendServerError(out);
                }
            }
        } catch (Exception e) {
            // Errors while handling the connection are ignored
        } finally {
            if (null != out) {
                // Cleanup
                out.close();
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }

        }
    }

    public final byte[] readMbtilesTile (String path) {
        // The 8 is the length of ".mbtiles", so "maps/w.mbtiles/3/4/5.pbf" gives the database path
        // "maps/w.mbtiles".
        final String dbPath = path.substring(0, path.lastIndexOf(".mbtiles") + 8);

        MbtilesReader tileSource = tileSources.get(dbPath);
        // The first request for a database opens and caches it; a path outside the root returns
        // null and is not cached.
        if (tileSource == null) {
            File db = new File(rootDirectory, dbPath);
            if (!isInsideRoot(db)) {
                return null;
            }
            tileSource = new MbtilesReader(db.getAbsolutePath());
            tileSource.open();
            tileSources.put(dbPath, tileSource);
        }

        // The last three path segments are z, x and y: for ".../3/4/5.pbf" this gives y=5, x=4,
        // z=3. A non-numeric segment throws NumberFormatException, which handleClient catches.
        final int dotPos = path.lastIndexOf(".");
        final int sPos = path.lastIndexOf("/");
        final int y = Integer.parseInt(path.substring(sPos + 1, dotPos));
        final int sPos2 = path.substring(0, sPos).lastIndexOf("/");
        final int x = Integer.parseInt(path.substring(sPos2 + 1, sPos));
        final int sPos3 = path.substring(0, sPos2).lastIndexOf("/");
        final int z = Integer.parseInt(path.substring(sPos3 + 1, sPos2));
        byte[] data = null;
        try {
            // A failing read returns null, which handleClient answers with a 500 status.
            data = tileSource.readTile(x, y, z);
        } catch (Exception e) {

        }
        return data;
    }

    public final byte[] readFile (String path) {
        // Read the full file
        final File inFile = new File(rootDirectory, path.replace("%20", " "));
        if (!isInsideRoot(inFile)) {
            return null;
        }
        // A missing file has length 0 and opening it throws, so the result is null and the client
        // gets a 500 status.
        final byte[] data = new byte[(int) inFile.length()];
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(inFile))) {
            is.read(data, 0, data.length);
        } catch (Exception ignored) {
            return null;
        }

        return data;
    }

    /**
     * Start server in background thread - if not already running
     */
    public void start () {
        // The class lock is used because runningCount and serverSocket are static and shared with
        // other instances.
        synchronized (TileHttpServer.class) {
            if (!running) {
                running = true;
                runningCount++;
                new Thread(this).start();
            }
        }

    }

    /**
     * Stop server - if currently running
     */
    public void stop () {
        synchronized (TileHttpServer.class) {
            if (running) {
                runningCount--;
                running = false;
                // Only the last running instance closes the shared socket, and clearing it ends
                // the accept loop in every thread.
                if (runningCount == 0) {
                    try {
                        if (serverSocket != null) serverSocket.close();
                    } catch (IOException ignored) {
                    }
                    serverSocket = null;
                }
            }
        }
    }

    private boolean isInsideRoot (final File f) {
        try {
            final File base = new File(rootDirectory != null ? rootDirectory : "").getCanonicalFile();
            // Walks up from the canonical path, in which ".." and symbolic links are resolved,
            // until it reaches the canonical root; any IOException counts as outside.
            for (File p = f.getCanonicalFile(); p != null; p = p.getParentFile()) {
                if (p.equals(base)) return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    public final void sendServerError (final PrintStream out) {
        // Sends only a status line, with no headers or blank line.
        out.println("HTTP/1.0 500 Internal Server Error");
        out.flush();
    }

    @Override
    public void run () {
        try {
            synchronized (TileHttpServer.class) {
                // The first thread to start binds the socket; later threads reuse the already
                // bound one.
                if (serverSocket == null) {
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    // Binds port 8998 on all local addresses.
                    serverSocket.bind(new InetSocketAddress(8998));
                }
            }
            try {
                // Server socket loop
                while (running && serverSocket != null) {
                    // Each client socket is closed as soon as its single request has been handled.
                    try (Socket socket = serverSocket.accept()) {
                        if (null == socket) continue;
                        handleClient(socket);
                    } catch (IOException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        } finally {
            // Cached databases are closed when the thread exits but stay in the map.
            for (MbtilesReader mbtilesReader : tileSources.values()) mbtilesReader.close();
        }
    }

}
