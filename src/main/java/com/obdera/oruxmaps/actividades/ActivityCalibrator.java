/*
 * Collects calibration points for a picked image and writes it out as a one-level tiled map. The
 * image is shown downsampled, and a tap is mapped back through the view's image matrix and the
 * sample factor to a full-size pixel. save checks the name, the image and that there are at least
 * two points, then runs write on the worker executor with a copy of the points. write decodes the
 * full image, derives the corners and a zoom level, cuts 256-pixel PNG tiles into SQLite, writes
 * the calibration file and reloads the map lists. The result returns to the UI thread, which
 * finishes with RESULT_OK only on success.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.mapas.CalibradorMapa;
import com.obdera.oruxmaps.mapas.MapaOruxMaps;
import com.obdera.oruxmaps.mapas.PuntoCalibracionMapa;
import com.obdera.oruxmapsbeta.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.GeoPoint;
import unnamed.ImageMapReader;
import unnamed.ItemVertex;
import unnamed.LoadStatus;
import unnamed.MapCatalog;
import unnamed.MapDatabase;
import unnamed.MapSource;
import unnamed.OruxMapExporter;

/**
 * Screen to calibrate an image as a map, opened from the map options dialog
 * (MapSourceDialogs, "image" button): the image is chosen, two or more of its points (tapped on
 * the image, or typed) get their latitude and longitude, and the map is written to the maps
 * folder as a calibrated image map (its tiles in OruxMapsImages.db, its .otrk2.xml calibration
 * written by OruxMapExporter), which the map list then reads. The caller refreshes its lists when
 * it comes back.
 */
public class ActivityCalibrator extends MiSherlockFragmentActivity {

    public static final int REQUEST_IMAGE = 1;
    /**
     * Tile edge in pixels, used both for the map's tile size and for the zoom derivation.
     */
    public static final int TILE = 256;

    private ImageView iv_image;
    private EditText et_x, et_y, et_lat, et_lon, et_name;
    private TextView tv_points;
    /**
     * Null until an image has been shown; taps and save do nothing useful until then.
     */
    private Uri image;
    /** How many image pixels a pixel of the bitmap shown stands for. */
    private int sample = 1;
    private final ArrayList<PuntoCalibracionMapa> points = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_calibrator);
        iv_image = findViewById(R.id.Iv_image);
        et_x = findViewById(R.id.Et_x);
        et_y = findViewById(R.id.Et_y);
        et_lat = findViewById(R.id.Et_lat);
        et_lon = findViewById(R.id.Et_lon);
        et_name = findViewById(R.id.Et_name);
        tv_points = findViewById(R.id.Tv_points);
        findViewById(R.id.Bt_image).setOnClickListener(v -> {
            // The system document picker; if no app can handle it, the exception becomes a message
            // instead of a crash.
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            try {
                startActivityForResult(pick, REQUEST_IMAGE);
            } catch (Exception e) {
                aplicacion.showMessage(R.string.no_activity, Toast.LENGTH_LONG);
            }
        });
        iv_image.setOnTouchListener((v, event) -> {
            // Only the lift of the finger sets the point, and returning true keeps receiving the
            // rest of the gesture.
            if (event.getAction() == MotionEvent.ACTION_UP) onImageTapped(event.getX(), event.getY());
            return true;
        });
        findViewById(R.id.Bt_add_point).setOnClickListener(v -> addPoint());
        findViewById(R.id.Bt_save).setOnClickListener(v -> save());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, but a cancelled pick brings no data, so nothing changes.
        if (requestCode == REQUEST_IMAGE && data != null && data.getData() != null) showImage(data.getData());
    }

    /** Shows the image (scaled down to 2048 pixels at most); its points are set again. */
    private void showImage(Uri uri) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the size, so the sample factor can be chosen without decoding
            // the pixels.
            o.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / sample > 2048) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap shown;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                shown = BitmapFactory.decodeStream(in, null, o);
            }
            if (shown == null) throw new IllegalStateException("no image");
            iv_image.setImageBitmap(shown);
            image = uri;
            // Points measured on an earlier image no longer apply, so the list is emptied.
            points.clear();
            showPoints();
            if (et_name.getText().length() == 0) {
                String name = uri.getLastPathSegment();
                // A name the user already typed is kept; otherwise the text between the last slash
                // and the last dot of the document's path becomes the default.
                if (name != null) et_name.setText(name.contains(".") ? name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.')) : name);
            }
        } catch (Exception e) {
            aplicacion.showMessage(R.string.error_open_map, Toast.LENGTH_LONG);
        }
    }

    /** The image pixel under the tap goes into the point's x and y. */
    private void onImageTapped(float x, float y) {
        if (image == null) return;
        Matrix inverse = new Matrix();
        // The inverse of the matrix that draws the bitmap turns view coordinates, once padding is
        // removed, into bitmap pixels. Multiplying by sample then gives full-image pixels: a
        // bitmap x of 300 with sample 4 is 1200.
        iv_image.getImageMatrix().invert(inverse);
        float[] p = {x - iv_image.getPaddingLeft(), y - iv_image.getPaddingTop()};
        inverse.mapPoints(p);
        et_x.setText(String.valueOf(Math.round(p[0] * sample)));
        et_y.setText(String.valueOf(Math.round(p[1] * sample)));
    }

    private void addPoint() {
        PuntoCalibracionMapa p = new PuntoCalibracionMapa();
        try {
            p.x = Integer.parseInt(et_x.getText().toString().trim());
            p.y = Integer.parseInt(et_y.getText().toString().trim());
            p.yLat = Double.parseDouble(et_lat.getText().toString().trim());
            p.xLon = Double.parseDouble(et_lon.getText().toString().trim());
            // Out-of-range latitude or longitude is thrown into the same catch as a parse error,
            // so both show the same message, and the fields are kept for correction.
            if (Math.abs(p.yLat) > 90 || Math.abs(p.xLon) > 180) throw new NumberFormatException();
        } catch (Exception e) {
            aplicacion.showMessage(R.string.err_latlon, Toast.LENGTH_LONG);
            return;
        }
        points.add(p);
        et_x.setText("");
        et_y.setText("");
        et_lat.setText("");
        et_lon.setText("");
        showPoints();
    }

    private void showPoints() {
        StringBuilder sb = new StringBuilder();
        for (PuntoCalibracionMapa p : points) {
            // Locale.US keeps a dot as the decimal separator whatever the device language.
            sb.append(String.format(Locale.US, "(%d, %d): %.6f, %.6f\n", p.x, p.y, p.yLat, p.xLon));
        }
        tv_points.setText(sb.toString().trim());
    }

    private void save() {
        final String name = et_name.getText().toString().trim();
        if (image == null || name.isEmpty()) {
            aplicacion.showMessage(R.string.error_nombre, Toast.LENGTH_LONG);
            return;
        }
        if (points.size() < 2) {
            aplicacion.showMessage(R.string.src_two_points, Toast.LENGTH_LONG);
            return;
        }
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The worker gets its own copy, so points added while it runs do not change what is
        // written.
        final ArrayList<PuntoCalibracionMapa> calibration = new ArrayList<>(points);
        aplicacion.getWorkerExecutor().execute(() -> {
            boolean ok = write(image, name, calibration);
            runOnUiThread(() -> {
                dismissProgressDialog();
                if (!ok) {
                    aplicacion.showMessage(R.string.error_open_map, Toast.LENGTH_LONG);
                    return;
                }
                setResult(RESULT_OK);
                finish();
            });
        });
    }

    /**
     * Runs on the worker: the image's corners from the points (CalibradorMapa), its tiles and
     * calibration in a folder of the maps folder, which is then read into the map list.
     */
    private boolean write(Uri uri, String name, ArrayList<PuntoCalibracionMapa> calibration) {
        try {
            Bitmap full;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                full = BitmapFactory.decodeStream(in);
            }
            // The full-size image is decoded again here, since the shown bitmap may be
            // downsampled; running out of memory is caught below and reported as failure.
            int w = full.getWidth(), h = full.getHeight();
            MapaOruxMaps cal = new MapaOruxMaps();
            cal.anchoImagen = w;
            cal.altoImagen = h;
            cal.puntosCalUser.addAll(calibration);
            // Fills puntosCalibracionFinales from the user points and the image size; the code
            // reads four entries from it.
            CalibradorMapa.calibraWGS84Geo(cal);
            PuntoCalibracionMapa[] c = cal.puntosCalibracionFinales;
            // the level of the Web Mercator zoom of about the same scale
            double degrees = Math.abs(c[2].xLon - c[0].xLon);
            // At Web Mercator zoom z, 360 degrees span 256·2^z pixels, so z = log2(360·w /
            // (degrees·256)), clamped to 0..22. A 2048-pixel-wide image spanning 1 degree gives
            // log2(2880) ≈ 11.49, so zoom 11.
            int zoom = (int) Math.max(0, Math.min(22, Math.round(Math.log(360d * w / (degrees * TILE)) / Math.log(2))));
            MapSource map = new MapSource();
            map.setName(name);
            map.setTileSize(TILE);
            map.setProjection("Latitude/Longitude");
            // Tile counts use ceiling division: a 600-pixel width needs 3 tiles, the last holding
            // 88 pixels.
            ItemVertex level = new ItemVertex(map, h, w, zoom, (w + TILE - 1) / TILE, (h + TILE - 1) / TILE);
            level.setCalibrationPoints(point(c[0]), point(c[1]), point(c[2]), point(c[3]));
            map.levels = new ItemVertex[]{level};
            map.syncLevels();
            File dir = new File(aplicacion.config.groupName, name);
            dir.mkdirs();
            // The tile store sits in a folder named after the map inside the maps folder.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, ImageMapReader.TILES_DB), null);
            try {
                // IF NOT EXISTS lets a second save under the same name reuse the table.
                db.execSQL("CREATE TABLE IF NOT EXISTS tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
                for (int x = 0; x < level.tilesX; x++) {
                    for (int y = 0; y < level.tilesY; y++) {
                        // tiles past the image's right and bottom edges are transparent
                        Bitmap tile = Bitmap.createBitmap(TILE, TILE, Bitmap.Config.ARGB_8888);
                        // Drawing the full image shifted by the tile's offset copies exactly that
                        // 256-pixel square into the tile.
                        new android.graphics.Canvas(tile).drawBitmap(full, -x * TILE, -y * TILE, null);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        tile.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        ContentValues cv = new ContentValues();
                        cv.put("x", x);
                        cv.put("y", y);
                        cv.put("z", zoom);
                        cv.put("image", bos.toByteArray());
                        // CONFLICT_REPLACE overwrites a tile already stored at the same x, y and
                        // zoom, so saving again under one name replaces the tiles instead of
                        // failing.
                        db.insertWithOnConflict("tiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } finally {
                // Closed in finally, so the database is released even when a tile fails to encode.
                db.close();
            }
            ArrayList<MapCatalog.Entry> entries = new ArrayList<>();
            entries.add(new MapCatalog.Entry(map, 0));
            // Only the one level at index 0 is written; a failed write stops before the maps are
            // reloaded.
            if (!OruxMapExporter.writeMapFile(dir.getAbsolutePath(), name, "3.0", entries)) return false;
            // The map database and the data store are both rebuilt, so the new map appears in the
            // lists the caller refreshes.
            MapDatabase.getInstance().rebuild(false, true, new LoadStatus.LoadResult());
            aplicacion.dataStore.reloadMaps();
            return true;
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    private static GeoPoint point(PuntoCalibracionMapa p) {
        // The image pixel goes first and longitude before latitude, matching how the points are
        // stored.
        return new GeoPoint(p.x, p.y, p.xLon, p.yLat, 0f);
    }
}
