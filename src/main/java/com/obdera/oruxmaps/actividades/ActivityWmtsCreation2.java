package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Arrays;

import unnamed.WmtsLayer;

/**
 * Creation of a WMTS map source, opened from the map options dialog (MapSourceDialogs, "WMTS"
 * button): the server's capabilities are read from the address typed, the user picks a layer, its
 * tile matrix set and image format, name, style and zoom range (and may try one tile), and the
 * source is kept in the map database's wmts table, from where the map lists show it. The caller
 * refreshes its lists when it comes back.
 */
public class ActivityWmtsCreation2 extends MiSherlockFragmentActivity {

    private EditText et_url, et_lat, et_lon, et_zoomTest, et_name, et_minz, et_maxz, et_style;
    private CheckBox cb_down;
    private ImageView iv_test;
    private Button bt_testZ, bt_create, bt_layers;
    private WmtsLayer.Capabilities caps;
    private String url;
    private WmtsLayer.Layer layer;
    private String set, format;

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
            if (caps != null && !caps.layers.isEmpty()) showLayersDialog();
        });
        bt_testZ.setOnClickListener(v -> testTile());
        bt_create.setOnClickListener(v -> create());
        bt_layers.setEnabled(false);
        bt_testZ.setEnabled(false);
        bt_create.setEnabled(false);
    }

    /** Reads the capabilities of the server typed (http:// when no scheme is given) on the worker. */
    private void readCapabilities() {
        String texto = et_url.getText().toString().trim();
        final String address = texto.contains("://") ? texto : "http://" + texto;
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().execute(() -> {
            WmtsLayer.Capabilities c;
            try {
                c = WmtsLayer.readCapabilities(address);
            } catch (Exception e) {
                c = null;
            }
            final WmtsLayer.Capabilities result = c;
            runOnUiThread(() -> onCapabilities(address, result));
        });
    }

    private void onCapabilities(String address, WmtsLayer.Capabilities result) {
        dismissProgressDialog();
        if (destroyed || isFinishing()) return;
        caps = result;
        url = address;
        layer = null;
        bt_testZ.setEnabled(false);
        bt_create.setEnabled(false);
        if (result != null && !result.layers.isEmpty()) {
            bt_layers.setEnabled(true);
            if (et_name.getText().length() == 0) et_name.setText(result.title);
            if (!paused) showLayersDialog();
        } else {
            bt_layers.setEnabled(false);
            bt_layers.setText("");
            aplicacion.showMessage(result == null ? R.string.src_err_wmts : R.string.err_nolayers, Toast.LENGTH_LONG);
        }
    }

    /** The layer, then its tile matrix set and its format, each asked only when there is a choice. */
    private void showLayersDialog() {
        String[] names = new String[caps.layers.size()];
        for (int i = 0; i < names.length; i++) names[i] = caps.layers.get(i).toString();
        new AlertDialog.Builder(this).setTitle(R.string.select_layers)
                .setItems(names, (dialog, which) -> {
                    WmtsLayer.Layer l = caps.layers.get(which);
                    choose(R.string.src_matrix_set, l.sets, s -> choose(R.string.src_format, l.formats, f -> onLayerChosen(l, s, f)));
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private interface Choice {
        void chosen(String item);
    }

    private void choose(int title, java.util.List<String> items, Choice then) {
        if (items.size() == 1) {
            then.chosen(items.get(0));
            return;
        }
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(items.toArray(new String[0]), (dialog, which) -> then.chosen(items.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void onLayerChosen(WmtsLayer.Layer l, String s, String f) {
        layer = l;
        set = s;
        format = f;
        bt_layers.setText(l.id + " / " + s + " / " + f);
        if (!l.styles.isEmpty()) et_style.setText(l.styles.get(0));
        int zoom0 = caps.zoom0Of.get(s);
        et_minz.setText(String.valueOf(zoom0));
        et_maxz.setText(String.valueOf(zoom0 + caps.sets.get(s).length - 1));
        bt_testZ.setEnabled(true);
        bt_create.setEnabled(true);
    }

    /** The source as set on the screen, of the set's zooms minz..maxz (clamped to them). */
    private WmtsLayer buildLayer(String name, int minz, int maxz) {
        String[] ids = caps.sets.get(set);
        int zoom0 = caps.zoom0Of.get(set);
        minz = Math.max(minz, zoom0);
        maxz = Math.min(maxz, zoom0 + ids.length - 1);
        if (maxz < minz) throw new IllegalArgumentException("no zoom");
        return WmtsLayer.create(name, -1, url, layer.id, et_style.getText().toString().trim(), set, format, minz,
                Arrays.copyOfRange(ids, minz - zoom0, maxz - zoom0 + 1), cb_down.isChecked());
    }

    /** Reads the tile at the latitude/longitude and zoom typed and shows it. */
    private void testTile() {
        final int zoom;
        final double lat, lon;
        final WmtsLayer wmts;
        try {
            zoom = Integer.parseInt(et_zoomTest.getText().toString());
            lat = Double.parseDouble(et_lat.getText().toString());
            lon = Double.parseDouble(et_lon.getText().toString());
            wmts = buildLayer("WMTS", zoom, zoom);
        } catch (Exception e) {
            aplicacion.showMessage(R.string.err_zoomtest, Toast.LENGTH_LONG);
            return;
        }
        ActivityWmsCreation2.showTestTile(this, iv_test, wmts, lat, lon, zoom);
    }

    private void create() {
        String nombre = et_name.getText().toString().trim();
        if (nombre.length() == 0) {
            aplicacion.showMessage(R.string.error_nombre, Toast.LENGTH_LONG);
            return;
        }
        final WmtsLayer wmts;
        try {
            // zooms off the matrix set, or a minimum above the maximum, are refused
            wmts = buildLayer(nombre, Integer.parseInt(et_minz.getText().toString()), Integer.parseInt(et_maxz.getText().toString()));
        } catch (Exception e) {
            aplicacion.showMessage(R.string.err_zoomtest, Toast.LENGTH_LONG);
            return;
        }
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().execute(() -> ActivityWmsCreation2.saveSource(this, db -> db.insertWmts(wmts),
                () -> Aplicacion.instance.dataStore.getWmtsSources().reload()));
    }
}
