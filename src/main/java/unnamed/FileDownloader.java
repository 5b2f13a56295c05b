/*
 * Downloads files over HTTP in two ways. downloadToFile streams a response into a sibling temp
 * file named destPath plus "__", then moves it onto destPath, and returns null on any failure.
 * downloadResumable resumes from an existing file's length with a Range request, follows one 301
 * to 303 redirect and reports percent progress. It stops when the shared cancelled flag is set and
 * deletes the file after a cancel or error. downloadAsync runs downloadToFile on the worker
 * executor and passes the result to the callback on the main thread unless cancel was called.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.MapStringEntry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class FileDownloader {
    /**
     * fileName is set only when Content-Disposition carries one, and file is null when nothing was
     * kept.
     */
    public static class DownloadResult {
        public File file;
        public String fileName;
    }

    public SafFileUtils.ProgressListener progressListener;
    /**
     * Set by cancel or by a failed resumable download, and read between chunks, possibly from
     * another thread; this class never clears it, so later callbacks from this instance stay
     * suppressed.
     */
    public volatile boolean cancelled;

    public interface DownloadCallback {
        void onDownloaded(File f);
    }

    public static File downloadToFile(String url, String destPath, HashMap<String, String> headers) {
        File file;
        HttpResponse response;
        InputStream in;
        byte[] buffer;
        try {
            HttpClient client = HttpUtil.createClientForUrl(url, 15000L, 120000L, null, null);
            ArrayList<MapStringEntry> headerList = null;
            // A null or empty map sends no extra headers.
            if (headers != null && !headers.isEmpty()) {
                headerList = new ArrayList<>();
                for (String k : headers.keySet()) {
                    headerList.add(new MapStringEntry(k, headers.get(k)));
                }
            }

            response = client.newCall(HttpUtil.buildUrlRequest(url, null, headerList)).execute();
            // A non-success status or a missing body closes the response and returns null before
            // any file is created.
            if (!response.isSuccessful() || response.body() == null) {
                try {
                    response.close();
                } catch (Exception ignored) {
                }
                return null;
            }
            in = response.body().byteStream();
            buffer = new byte[256 * 1024];
            // For example, "/x/a.zip" becomes "/x/a.zip__", and the two-character suffix is cut
            // off again when the file is moved.
            file = new File(destPath + "__");
        } catch (Exception e) {
            return null;
        }

        try {
            // The flag is false here, the value downloadResumable uses for a full 200 response, so
            // the temp file is written from the start.
            try (OutputStream output = SafFileUtils.openOutputStream2(Aplicacion.instance, file, false)) {
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
            }
            response.close();
        } catch (Exception e) {
            try {
                response.close();
            } catch (Exception ignored) {
            }
            // drop the partial temporary file
            if (file.exists()) {
                SafFileUtils.deleteFile(Aplicacion.instance, file);
                file.delete();
            }
            return null;
        }

        if (file != null && file.exists()) {
            // Strips the "__" suffix from the absolute path, so a relative destPath yields an
            // absolute dest; a failed move gives null.
            File dest = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 2));
            return SafFileUtils.moveFile(Aplicacion.instance, file, dest, null) ? dest : null;
        } else {
            return null;
        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    public FileDownloader.DownloadResult downloadResumable(String src, String destLocal) {
        FileDownloader.DownloadResult ret = new FileDownloader.DownloadResult();
        File dest = new File(destLocal);
        // An existing 1,048,576-byte file sends "Range: bytes=1048576-", and with no file the
        // request asks for the whole resource.
        long alreadyDownloaded = dest.exists() ? dest.length() : 0L;
        HttpURLConnection netConn = null;
        InputStream netStream = null;
        OutputStream fileStream = null;

        try {
            URL url = new URL(src);
            ConnectionSetup.prepare();
            netConn = (HttpURLConnection)url.openConnection();
            netConn.setConnectTimeout(12000);
            // A read timeout of 0 means reads never time out, so cancellation is only noticed
            // between chunks.
            netConn.setReadTimeout(0);
            if (alreadyDownloaded != 0L) {
                netConn.setRequestProperty("Range", "bytes=" + alreadyDownloaded + "-");
            }

            netConn.connect();
            int response = netConn.getResponseCode();
            // Only one redirect hop is followed, through RedirectResolver; if it returns null, the
            // 30x code stays and the transfer below is skipped.
            if (response >= 301 && response <= 303) {
                String newUrl = RedirectResolver.resolve(src);
                if (newUrl != null) {
                    netConn.disconnect();
                    url = new URL(newUrl);
                    ConnectionSetup.prepare();
                    netConn = (HttpURLConnection)url.openConnection();
                    netConn.setConnectTimeout(12000);
                    netConn.setReadTimeout(0);
                    if (alreadyDownloaded != 0L) {
                        netConn.setRequestProperty("Range", "bytes=" + alreadyDownloaded + "-");
                    }

                    netConn.connect();
                    response = netConn.getResponseCode();
                }
            }

            // Any other status skips the transfer without setting cancelled, so a file already at
            // destLocal is returned unchanged.
            if (response == 200 || response == 206) {
                long contentLength = (long)netConn.getContentLength();

                String disp = netConn.getHeaderField("Content-Disposition");
                String fn;
                try {
                    if (disp != null && disp.contains("=")) {
                        // Takes the text after the first '=': attachment; filename="a.gpx" gives
                        // "a.gpx" with its quotes, which extractFileName strips. A malformed
                        // header just leaves fileName null.
                        fn = disp.split("=")[1];
                        fn = this.extractFileName(fn);
                        ret.fileName = fn;
                    }
                } catch (Exception ignored) {
                }

                // getContentLength gives -1 when the length is unknown or too large for an int, so
                // the header is parsed as a long instead.
                if (contentLength <= 0L) {
                    fn = netConn.getHeaderField("Content-Length");
                    if (fn != null) {
                        try {
                            contentLength = Long.parseLong(fn);
                        } catch (Exception ignored) {
                        }
                    }
                }

                netStream = netConn.getInputStream();
                // On 206 the bytes are appended to the partial file; on 200 the server sent the
                // whole file, so it is written from the start.
                fileStream = SafFileUtils.openOutputStream2(Aplicacion.instance, new File(destLocal), response == 206);
                byte[] data = new byte[65536];
                int progress100 = 0;
                long progress = 0L;

                int count;
                do {
                    count = netStream.read(data);
                    if (count == -1) {
                        break;
                    }

                    progress += (long)count;
                    // The percentage counts only bytes read in this call against this response's
                    // length, so for a 206 it is the share of the remaining part: 32,768 of 65,536
                    // gives 50. The listener fires only when the length is known and the
                    // percentage has changed.
                    int progressInt = (int)(progress * 100L / contentLength);
                    SafFileUtils.ProgressListener listener = this.progressListener;
                    if (listener != null && contentLength > 0L && progress100 != progressInt) {
                        listener.onProgress(progressInt);
                        progress100 = progressInt;
                    }

                    fileStream.write(data, 0, count);
                } while (!this.cancelled);
            }
        } catch (Exception e) {
            // a failed transfer is handled like a cancelled one, so the partial file is removed below
            this.cancelled = true;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception ignored) {
                }
            }

            if (netStream != null) {
                try {
                    netStream.close();
                } catch (Exception ignored) {
                }
            }

            if (netConn != null) {
                try {
                    netConn.disconnect();
                } catch (Exception ignored) {
                }
            }

        }

        // A cancelled or failed download deletes whatever reached destLocal, including bytes from
        // earlier attempts, and a missing file gives null.
        dest = new File(destLocal);
        if (dest.exists()) {
            if (this.cancelled) {
                SafFileUtils.deleteFile(Aplicacion.instance, dest);
                dest = null;
            }
        } else {
            dest = null;
        }

        ret.file = dest;
        return ret;
    }

    public void downloadAsync(String url, String fileDst, HashMap<String, String> hash, FileDownloader.DownloadCallback cb) {
        Aplicacion.instance.getWorkerExecutor().submit(() -> {
            this.downloadAndNotify(url, fileDst, hash, cb);
        });
    }

    /**
     * Blocks on the calling thread, then posts to the main thread; a failed download reaches the
     * callback as null.
     */
    public final void downloadAndNotify(String url, String fileDest, HashMap<String, String> headers, final FileDownloader.DownloadCallback cb) {
        File downloaded = downloadToFile(url, fileDest, headers);
        Aplicacion.instance.runOnMainThread(() -> {
            this.notifyCompleted(cb, downloaded);
        });
    }

    public final void notifyCompleted(DownloadCallback callback, File downloaded) {
        // After cancel, the callback is skipped entirely.
        if (!this.cancelled) {
            callback.onDownloaded(downloaded);
        }
    }

    /**
     * Drops one leading and one trailing quote, then everything up to the last '/' (47) or '\'
     * (92), so "\"maps/a.map\"" yields "a.map".
     */
    public final String extractFileName(String filename) {
        String s = filename.trim();
        if (s.startsWith("\"")) {
            s = s.substring(1);
        }

        if (s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }

        int n = s.lastIndexOf(47);
        if (n > -1) {
            s = s.substring(n + 1);
        }

        n = s.lastIndexOf(92);
        if (n > -1) {
            s = s.substring(n + 1);
        }

        return s;
    }

    public void setProgressListener(SafFileUtils.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
