/*
 * Drives offline vector map checks and downloads. checkVectorMapsUpdate uses a stored timestamp,
 * the map folder's contents and a user opt-out to decide whether to run fetchMapList on the
 * application executor. fetchMapList requests the remote list through
 * openConnectionFollowRedirects and feeds the response to parseMapList. downloadDefaultMaps and
 * enqueueDownload separately queue map files into the same folder under the configured maps
 * directory through DownloadWorker.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmaps.workers.DownloadWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class VectorMapManager {

    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Fetches the vector map list asynchronously on a background thread.
     */
    public static void fetchVectorMapListAsync() {
        Aplicacion.instance.mainExecutor.execute(
                () -> fetchMapList());
    }

    /**
     * Checks if vector map updates are available (every 10 days).
     */
    public static void checkVectorMapsUpdate() {
        SharedPreferences preferences = Prefs.getDefault();
        // A missing timestamp reads as 0, so the first call passes the interval test unless
        // updates are disabled.
        long lastCheck = preferences.getLong("ign_last_mp_ck", 0);

        // The interval is in milliseconds against the wall clock. A clock set backwards makes the
        // difference negative and also skips the check.
        if (Aplicacion.instance.config.updatesDisabled || System.currentTimeMillis() - lastCheck < 864000000L)
            return;

        // The timestamp is stored before the folder and opt-out checks. Even a call that returns
        // early below therefore counts as a check and waits a full interval.
        preferences.edit()
                .putLong("ign_last_mp_ck", System.currentTimeMillis())
                .apply();

        File mapFolder = new File(Aplicacion.instance.config.mapsDir, "mapas vectoriales");
        // A missing folder is created and the fetch skipped, since there are no maps to update
        // yet.
        if (!mapFolder.exists()) {
            mapFolder.mkdirs();
            return;
        }

        File[] files = mapFolder.listFiles();
        // listFiles returns null when the path is not a readable directory; both null and empty
        // mean nothing to update.
        if (files == null || files.length == 0)
            return;

        if (preferences.getBoolean("ign_no_warn_up", false))
            return;

        fetchVectorMapListAsync();
    }

    /**
     * Downloads and parses the vector map list.
     */
    public static void fetchMapList() {
        List<MapItem> urlList = new ArrayList<>();
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            conn = openConnectionFollowRedirects(
                    "http://centrodedescargas.cnig.es/CentroDescargasRWS/rest/listaMapasMoviles");

            // Any status other than 200 ends the check without parsing.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                File mapFolder = new File(Aplicacion.instance.config.mapsDir, "mapas vectoriales");
                mapFolder.mkdirs();

                parseMapList(is);

                if (!urlList.isEmpty()) {
                    Intent intent = new Intent(Aplicacion.instance, ActivityDialog.class);
                    intent.putExtra("dialogo", 888);
                    intent.putExtra("int", true);
                    intent.putExtra("url", urlList.toArray(new MapItem[urlList.size()]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Aplicacion.instance.startActivity(intent);
                }
            }
        } catch (Exception e) {
            // a failed check is dropped silently
        } finally {
            if (conn != null) conn.disconnect();
            if (is != null) {
                try { is.close(); } catch (IOException ignored) {}
            }
        }
    }

    // ---- Helpers ----

    /**
     * Opens HTTP connection following redirects manually.
     */
    public static HttpURLConnection openConnectionFollowRedirects(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        // NetworkPolicy.prepare is called before each openConnection, including the redirect hop.
        NetworkPolicy.prepare();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.connect();

        int code = conn.getResponseCode();
        // HttpURLConnection follows same-protocol redirects itself by default, so a 301 to 303
        // seen here typically means a protocol switch. Only one extra hop is made, and 307 or 308
        // responses are returned as they are.
        if (code >= 301 && code <= 303) {
            // The target comes from RedirectResolver.resolve on the original URL string rather
            // than from this response. When it returns null, the redirect response itself is
            // returned.
            String redirect = RedirectResolver.resolve(urlStr);
            if (redirect != null) {
                conn.disconnect();
                url = new URL(redirect);
                NetworkPolicy.prepare();
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.connect();
            }
        }

        return conn;
    }

    /**
     * Parses the map list JSON; the parsed result is not returned.
     */
    public static MapList parseMapList(InputStream is) {
        try {
            // The reader is left open; fetchMapList closes the underlying stream in its finally
            // block.
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            Gson gson = new Gson();
            MapList result = gson.fromJson(reader, MapList.class);
            ChartDataUtils.validate(result);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Enqueues the downloads of the default vector maps and their resources.
     */
    public static void downloadDefaultMaps() {
        enqueueDownload("http://ftpcdd.cnig.es/PUBLICACION_CNIG_DATOS_VARIOS/mapasOffline_vector/terrain25.vm.mbtiles");
        enqueueDownload("http://ftpcdd.cnig.es/PUBLICACION_CNIG_DATOS_VARIOS/mapasOffline_vector/vtiles_cnig.vm.mbtiles");
        enqueueDownload("https://centrodedescargas.cnig.es/CentroDescargas/documentos/recursos.zip");
    }

    // ---- Inner data classes ----
    public abstract static class MapList { }
    /**
     * Serializable because an array of these is put into an Intent extra.
     */
    public abstract static class MapItem implements Serializable { }

    // Enqueues a single download into the vector maps folder
    public static void enqueueDownload(String url) {
        // The Intent names no component; it only bundles the url, folder and tipo extras handed to
        // DownloadWorker.enqueueFromIntent.
        Intent input = new Intent();
        input.putExtra("url", url);
        File destFolder = new File(Aplicacion.instance.config.mapsDir, "mapas vectoriales");
        input.putExtra("folder", destFolder.getAbsolutePath());
        input.putExtra("tipo", DownloadWorker.DownloadType.MAPA.code);
        DownloadWorker.enqueueFromIntent(input);
    }
}
