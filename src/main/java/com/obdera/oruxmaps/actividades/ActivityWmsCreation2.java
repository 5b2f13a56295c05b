/*
 * Builds a WMS map source from a server's capabilities and stores it in the map database.
 * readCapabilities fetches the capabilities on the worker executor, and onCapabilities, back on
 * the UI thread, fills layers and layerstexto and resets the layer choice. Choosing at least one
 * layer in showLayersDialog is what enables the test and create buttons, so buildLayer runs only
 * after a successful read has set wms. testTile and create check the typed fields first;
 * showTestTile and saveSource then do the network and database work on the worker and report back
 * on the UI thread.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.utilidades.WMStool;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;
import java.util.function.ToLongFunction;

import unnamed.AngleUtils;
import unnamed.HttpMapSource;
import unnamed.MapDatabase;
import unnamed.WmsLayer;

/**
 * Creation of a WMS map source, opened from the map options dialog (MapSourceDialogs, "WMS"
 * button): the server's capabilities are read from the address typed, the user picks layers,
 * name, style and zoom range (and may try one tile), and the source is kept in the map database's
 * wms table, from where the map lists show it. The caller refreshes its lists when it comes back.
 */
public class ActivityWmsCreation2 extends MiSherlockFragmentActivity {

    private EditText et_url, et_lat, et_lon, et_zoomTest, et_name, et_minz, et_maxz, et_style;
    private CheckBox cb_down;
    private ImageView iv_test;
    private Button bt_testZ, bt_create, bt_layers;
    private MapaUrlManager2.Wms wms;
    /**
     * Both arrays come from avalLayers for the same server and are used index for index: layers
     * feeds selLayers, and layerstexto gives the labels shown in the dialog.
     */
    private String[] layers, layerstexto;
    /**
     * The chosen layer ids joined by commas; while empty, test and create stay disabled.
     */
    private String selLayers = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wms_creation);
        et_url = findViewById(R.id.Et_url);
        et_zoomTest = findViewById(R.id.Et_z);
        et_lat = findViewById(R.id.Et_lat);
        et_lon = findViewById(R.id.Et_lon);
        et_minz = findViewById(R.id.Et_minz);
        et_maxz = findViewById(R.id.Et_maxz);
        et_name = findViewById(R.id.Et_name);
        et_style = findViewById(R.id.Et_style);
        cb_down = findViewById(R.id.cb_down);
        iv_test = findViewById(R.id.Iv_test);
        bt_testZ = findViewById(R.id.Bt_test);
        bt_create = findViewById(R.id.Bt_create);
        bt_layers = findViewById(R.id.Bt_selelect_layers);
        findViewById(R.id.Bt_ok_url).setOnClickListener(v -> readCapabilities());
        bt_layers.setOnClickListener(v -> {
            if (layers != null && layers.length > 0) showLayersDialog();
        });
        bt_testZ.setOnClickListener(v -> testTile());
        bt_create.setOnClickListener(v -> create());
        // Nothing can be chosen, tested or created until capabilities have been read and layers
        // picked.
        bt_layers.setEnabled(false);
        bt_testZ.setEnabled(false);
        bt_create.setEnabled(false);
        Location l = null;
        // getLastKnownLocation may throw without location permission. The network fix is tried
        // first, then GPS; with neither, the fields stay empty.
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l == null) l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
            // no location permission
        }
        if (l != null) {
            // Locale.US keeps a dot as decimal separator, so Double.parseDouble in testTile reads
            // the value back.
            et_lat.setText(String.format(Locale.US, "%.4f", l.getLatitude()));
            et_lon.setText(String.format(Locale.US, "%.4f", l.getLongitude()));
        }
    }

    /** Reads the capabilities of the server typed (http:// when no scheme is given) on the worker. */
    private void readCapabilities() {
        String texto = et_url.getText().toString().trim();
        final String url = texto.contains("://") ? texto : "http://" + texto;
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().execute(() -> {
            MapaUrlManager2.Wms w;
            try {
                // Any failure ends as null, which onCapabilities reports as err_wms; a server with
                // no layers gets err_nolayers instead.
                w = WMStool.getWms(url);
            } catch (Exception e) {
                w = null;
            }
            final MapaUrlManager2.Wms result = w;
            runOnUiThread(() -> onCapabilities(result));
        });
    }

    private void onCapabilities(MapaUrlManager2.Wms result) {
        dismissProgressDialog();
        // The read may finish after the screen is closed; the progress dialog is dismissed first
        // either way.
        if (destroyed || isFinishing()) return;
        wms = result;
        layers = result == null ? null : WMStool.avalLayers(result, false);
        layerstexto = result == null ? null : WMStool.avalLayers(result, true);
        if (layers != null && layers.length > 0) {
            bt_layers.setEnabled(true);
            // A new server clears the earlier selection, so test and create stay off until layers
            // are chosen again.
            selLayers = "";
            bt_layers.setText("");
            bt_testZ.setEnabled(false);
            bt_create.setEnabled(false);
            // A name already typed is kept; only an empty field takes the server's name.
            if (et_name.getText().length() == 0) et_name.setText(result.name);
            // While paused the dialog is not shown; the layers button opens it later.
            if (!paused) showLayersDialog();
        } else {
            bt_layers.setEnabled(false);
            bt_layers.setText("");
            bt_testZ.setEnabled(false);
            bt_create.setEnabled(false);
            aplicacion.showMessage(result == null ? R.string.err_wms : R.string.err_nolayers, Toast.LENGTH_LONG);
        }
    }

    /** Multiple choice of the server's layers; testing and creating need at least one. */
    private void showLayersDialog() {
        // Each opening starts with nothing checked, so the selection is rebuilt from scratch. For
        // example, checking entries 0 and 2 of a, b, c gives "a,c".
        final boolean[] bool = new boolean[layers.length];
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_layers)
                .setMultiChoiceItems(layerstexto, bool, (dialog, which, isChecked) -> bool[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < bool.length; j++) {
                        if (bool[j]) sb.append(layers[j]).append(",");
                    }
                    // Drops the trailing comma; with nothing checked selLayers becomes empty and
                    // both buttons turn off.
                    if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                    selLayers = sb.toString();
                    bt_layers.setText(selLayers);
                    bt_testZ.setEnabled(selLayers.length() > 0);
                    bt_create.setEnabled(selLayers.length() > 0);
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * The style field as an address part, e.g. "styles=a" becomes "&styles=a", and an empty field
     * becomes "&styles=".
     */
    private String styles() {
        String styles = et_style.getText().toString();
        // A field such as "x=1" without "styles" ends as "&x=1&styles=", so the request always
        // carries a styles parameter.
        if (styles.length() > 0 && !styles.startsWith("&")) styles = "&" + styles;
        if (!styles.toLowerCase(Locale.US).contains("styles")) styles += "&styles=";
        return styles;
    }

    /** The source as set on the screen (zoom levels 0..20 when minz/maxz are null). */
    private WmsLayer buildLayer(String name, Integer minz, Integer maxz) {
        // The row id is -1 here; the format falls back to image/png when the server named none.
        WmsLayer layer = WmsLayer.create(name, -1, wms.url, selLayers, styles(), wms.format == null ? "image/png" : wms.format,
                minz == null ? 0 : minz, maxz == null ? 20 : maxz, cb_down.isChecked());
        layer.srs = wms.srs;
        return layer;
    }

    /** Reads the tile at the latitude/longitude and zoom typed and shows it. */
    private void testTile() {
        final int zoom;
        try {
            zoom = Integer.parseInt(et_zoomTest.getText().toString());
            // Out-of-range zooms take the same path as unparsable text, and 20 matches
            // buildLayer's default top level.
            if (zoom < 0 || zoom > 20) throw new NumberFormatException();
        } catch (Exception e) {
            aplicacion.showMessage(R.string.err_zoomtest, Toast.LENGTH_LONG);
            return;
        }
        final double lat, lon;
        try {
            lat = Double.parseDouble(et_lat.getText().toString());
            lon = Double.parseDouble(et_lon.getText().toString());
        } catch (Exception e) {
            aplicacion.showMessage(R.string.err_latlon, Toast.LENGTH_LONG);
            return;
        }
        showTestTile(this, iv_test, buildLayer("WMS", null, null), lat, lon, zoom);
    }

    /**
     * Reads on the worker the tile of source at lat/lon and zoom and shows it in view (also used
     * by ActivityWmtsCreation2).
     */
    static void showTestTile(MiSherlockFragmentActivity screen, ImageView view, HttpMapSource source, double lat, double lon, int zoom) {
        // size is the world's width in pixels at this zoom, 256 per tile, so a pixel divided by
        // 256 gives the tile index. At zoom 2 the size is 1024, and pixel x 600 falls in tile 2.
        long size = 256L << zoom;
        final int x = (int) (AngleUtils.pixelX(lon, size) / 256);
        final int y = (int) (AngleUtils.pixelY(lat, size) / 256);
        screen.displayProgressDialog(screen.getString(R.string.proceso_largo), null, false);
        screen.aplicacion.getWorkerExecutor().execute(() -> {
            final Bitmap bm = source.readTile(x, y, zoom, false);
            screen.runOnUiThread(() -> {
                screen.dismissProgressDialog();
                // A tile read while the screen is finishing is dropped; a null tile shows
                // error_open_map.
                if (bm != null && !screen.isFinishing()) view.setImageBitmap(bm);
                else if (bm == null) screen.aplicacion.showMessage(R.string.error_open_map, Toast.LENGTH_LONG);
            });
        });
    }

    private void create() {
        String nombre = et_name.getText().toString().trim();
        if (nombre.length() == 0) {
            aplicacion.showMessage(R.string.error_nombre, Toast.LENGTH_LONG);
            return;
        }
        int minz, maxz;
        try {
            minz = Integer.parseInt(et_minz.getText().toString());
            maxz = Integer.parseInt(et_maxz.getText().toString());
        } catch (Exception e) {
            aplicacion.showMessage(R.string.err_zoomtest, Toast.LENGTH_LONG);
            return;
        }
        // Out-of-range values are clamped rather than rejected: minz -3 becomes 0 and maxz 25
        // becomes 20. Only a reversed range, such as min 12 and max 10, is refused.
        if (minz < 0) minz = 0;
        if (maxz > 20) maxz = 20;
        if (maxz < minz) {
            aplicacion.showMessage(R.string.err_zoomtest, Toast.LENGTH_LONG);
            return;
        }
        final WmsLayer layer = buildLayer(nombre, minz, maxz);
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().execute(() -> saveSource(this, db -> db.insertWms(layer),
                () -> Aplicacion.instance.dataStore.getWmsSources().reload()));
    }

    /**
     * Runs on the worker: stores the source (insert, on the open map database, gives its row id),
     * reloads its list and closes the screen (also used by ActivityWmtsCreation2).
     */
    static void saveSource(MiSherlockFragmentActivity screen, ToLongFunction<MapDatabase> insert, Runnable reload) {
        // -1 marks failure. An exception from open or insert leaves it unchanged, and the database
        // is closed in every case.
        long r = -1;
        MapDatabase db = MapDatabase.getInstance();
        try {
            db.open();
            r = insert.applyAsLong(db);
        } catch (Exception ignored) {
        } finally {
            db.close();
        }
        // The list is reloaded on the worker before the UI is told, so the caller's refreshed
        // lists include the new source.
        if (r > -1) reload.run();
        final boolean ok = r > -1;
        screen.runOnUiThread(() -> {
            screen.dismissProgressDialog();
            screen.aplicacion.showMessage(ok ? R.string.wms_ok : R.string.wms_ko, Toast.LENGTH_LONG);
            if (ok) {
                // The result is set and the screen closed only on success; after a failure the
                // screen stays open for another try.
                screen.setResult(RESULT_OK);
                screen.finish();
            }
        });
    }
}
