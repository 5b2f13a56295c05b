/*
 * Gathers a download job from the launching intent or from the saved "map_downloader" preferences,
 * lets the user pick a zoom range and a name, fetches the missing tiles on a worker thread into a
 * SQLite table, and then writes the calibration XML. The preferences hold the area, map and name,
 * and onCreate, capas, rango and termina all read them, so a job survives a restart. The worker
 * reports each tile back to the UI thread, and the report for the last tile calls termina.
 * onDestroy stops the worker between tiles.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.ItemVertex;
import unnamed.MapSource;

/**
 * Map creator of the main screen: downloads the tiles of an online map ("mapa") inside an
 * area (lat0/lon0 north-west corner, lat1/lon1 south-east corner) for a range of its layers, and
 * writes them as an offline map: a folder in the maps directory with the tiles
 * (OruxMapsImages.db) and its calibration (name.otrk2.xml, one layer a level). The job is kept,
 * so "continuar" takes the last one up again (tiles already stored are skipped). The result says
 * "newMap" when a map was written.
 */
public class ActivityMapDownloader extends Activity {

	private Aplicacion aplicacion;
	private SharedPreferences job;
	private MapSource mapa;
	private EditText etNombre, etMinZ, etMaxZ;
	private TextView tvInfo;
	/**
	 * Set on the UI thread by onDestroy and read by the worker before each tile; volatile so the
	 * worker sees the change.
	 */
	private volatile boolean cancelado;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aplicacion = Aplicacion.instance;
		setContentView(R.layout.map_downloader);
		etNombre = (EditText) findViewById(R.id.Et_name);
		etMinZ = (EditText) findViewById(R.id.Et_minz);
		etMaxZ = (EditText) findViewById(R.id.Et_maxz);
		tvInfo = (TextView) findViewById(R.id.Tv_info);
		job = getSharedPreferences("map_downloader", MODE_PRIVATE);
		Intent i = getIntent();
		// A fresh job is named after the map plus the current time in seconds. minz and maxz are
		// removed so the fields fall back to the map's first and last level zooms below.
		if (!i.getBooleanExtra("continuar", false)) {
			job.edit().putString("mapa", i.getStringExtra("mapa"))
					.putString("nombre", i.getStringExtra("mapa") + "_" + (System.currentTimeMillis() / 1000))
					.putFloat("lat0", (float) i.getDoubleExtra("lat0", 0)).putFloat("lon0", (float) i.getDoubleExtra("lon0", 0))
					.putFloat("lat1", (float) i.getDoubleExtra("lat1", 0)).putFloat("lon1", (float) i.getDoubleExtra("lon1", 0))
					.remove("minz").remove("maxz").apply();
		} else if (job.getString("nombre", null) == null) {
			// With no saved name there is no kept job to resume, so the screen closes.
			Toast.makeText(this, R.string.nada_que_bajar, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mapa = aplicacion.dataStore.findMap(job.getString("mapa", null));
		// A missing map, or one with no levels, cannot supply the default zooms read from
		// levels[0] and the last level.
		if (mapa == null || mapa.levels.length == 0) {
			Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		etNombre.setText(job.getString("nombre", ""));
		etMinZ.setText(String.valueOf(job.getInt("minz", mapa.levels[0].zoom)));
		etMaxZ.setText(String.valueOf(job.getInt("maxz", mapa.levels[mapa.levels.length - 1].zoom)));
		((Button) findViewById(R.id.Bt_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second tap cannot start a second worker on the same database;
				// descarga enables it again only when there is nothing to download.
				v.setEnabled(false);
				descarga();
			}
		});
	}

	@Override
	protected void onDestroy() {
		cancelado = true;
		super.onDestroy();
	}

	/** The map's levels between the chosen zooms. */
	private ArrayList<ItemVertex> capas() {
		int minz, maxz;
		try {
			// Unparsable fields give an empty list, which descarga reports as nothing to download;
			// a minimum above the maximum also leaves the list empty.
			minz = Integer.parseInt(etMinZ.getText().toString().trim());
			maxz = Integer.parseInt(etMaxZ.getText().toString().trim());
		} catch (NumberFormatException e) {
			return new ArrayList<>();
		}
		// Saved before filtering so that continuar restores the zooms and name as typed.
		job.edit().putInt("minz", minz).putInt("maxz", maxz).putString("nombre", etNombre.getText().toString().trim()).apply();
		ArrayList<ItemVertex> res = new ArrayList<>();
		for (ItemVertex m : mapa.levels)
			if (m.getProjection() != null && m.zoom >= minz && m.zoom <= maxz) res.add(m);
		return res;
	}

	/** Tile range {x0, y0, x1, y1} of the area in a level. */
	private int[] rango(ItemVertex m) {
		int[] nw = m.getProjection().getTransformedInts(job.getFloat("lat0", 0), job.getFloat("lon0", 0), new int[2]);
		int[] se = m.getProjection().getTransformedInts(job.getFloat("lat1", 0), job.getFloat("lon1", 0), new int[2]);
		int t = mapa.getTileSize();
		// Corners are ordered with min/max, divided by the tile size and clamped to the level.
		// Example: tile 256, x pixels 300 and 1000, width 2048 give x0 = 1 and x1 = min(2047/256,
		// 1000/256) = min(7, 3) = 3.
		return new int[]{Math.max(0, Math.min(nw[0], se[0]) / t), Math.max(0, Math.min(nw[1], se[1]) / t),
				Math.min((m.width - 1) / t, Math.max(nw[0], se[0]) / t), Math.min((m.height - 1) / t, Math.max(nw[1], se[1]) / t)};
	}

	private void descarga() {
		// capas() keeps the name typed, so it is read after
		final ArrayList<ItemVertex> capas = capas();
		final String nombre = job.getString("nombre", "");
		if (nombre.length() == 0 || capas.isEmpty()) {
			Toast.makeText(this, R.string.nada_que_bajar, Toast.LENGTH_LONG).show();
			findViewById(R.id.Bt_ok).setEnabled(true);
			return;
		}
		// The folder takes the job's name, so reusing a name reuses its database and the tiles
		// already stored there.
		final File dir = new File(aplicacion.config.groupName, nombre);
		dir.mkdirs();
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "OruxMapsImages.db"), null);
		// Stored x and y count from the area's first tile, so the same area and zooms give the
		// same keys when a job is resumed.
		db.execSQL("CREATE TABLE IF NOT EXISTS tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
		// the tiles not stored yet {x, y, level index, x and y counted from the area's first tile}
		final ArrayList<int[]> tiles = new ArrayList<>();
		for (ItemVertex m : capas) {
			int[] r = rango(m);
			for (int x = r[0]; x <= r[2]; x++)
				for (int y = r[1]; y <= r[3]; y++) {
					// One count query per tile lets a resumed job skip stored tiles. The third
					// element is the level's zoom, used both as z and for readTile.
					if (android.database.DatabaseUtils.queryNumEntries(db, "tiles", "x=? AND y=? AND z=?",
							new String[]{"" + (x - r[0]), "" + (y - r[1]), "" + m.zoom}) == 0)
						tiles.add(new int[]{x, y, m.zoom, x - r[0], y - r[1]});
				}
		}
		final int total = tiles.size();
		tvInfo.setText(getString(R.string.proceso_largo) + " 0/" + total);
		// With every tile already stored, the calibration is written at once with no errors.
		if (total == 0) {
			termina(db, dir, nombre, capas, 0);
			return;
		}
		aplicacion.getWorkerExecutor().execute(new Runnable() {
			@Override
			public void run() {
				int hechos = 0, errores = 0;
				for (int[] t : tiles) {
					// Cancelling closes the database and never reaches termina, so the saved job
					// stays for continuar.
					if (cancelado) {
						db.close();
						return;
					}
					Bitmap bm = mapa.readTile(t[0], t[1], t[2], false);
					// Failed tiles are counted as done too, so the counter still reaches total and
					// the last report calls termina.
					hechos++;
					if (bm != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
						ContentValues cv = new ContentValues();
						cv.put("x", t[3]);
						cv.put("y", t[4]);
						cv.put("z", t[2]);
						cv.put("image", bos.toByteArray());
						// Replacing on conflict keeps the key (x,y,z) unique if a tile is written
						// twice.
						db.insertWithOnConflict("tiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					} else errores++;
					final int n = hechos, e = errores;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvInfo.setText(getString(R.string.proceso_largo) + " " + n + "/" + total);
							// Only the report for the final tile finishes the job, on the UI
							// thread, passing the number of failed tiles.
							if (n == total) termina(db, dir, nombre, capas, e);
						}
					});
				}
			}
		});
	}

	/** Writes the calibration of the levels; the map is new to the map list. */
	private void termina(SQLiteDatabase db, File dir, String nombre, ArrayList<ItemVertex> capas, int errores) {
		db.close();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OruxTracker versionCode=\"3.0\">\n");
		xml.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n<MapName><![CDATA[").append(nombre).append("]]></MapName>\n");
		// A spherical Mercator name is written as "Mercator"; other names pass through unchanged.
		String projection = "MERCATORESFERICA".equals(mapa.getProjectionName()) ? "Mercator" : mapa.getProjectionName();
		for (ItemVertex m : capas) {
			int[] r = rango(m);
			int tw = mapa.getTileSize(), th = mapa.getTileSize();
			// Example: range {1, 2, 3, 4} gives nx = 3 and ny = 3, so with 256-pixel tiles the
			// level is 768 by 768 pixels.
			int nx = r[2] - r[0] + 1, ny = r[3] - r[1] + 1;
			// corners TL, BR, TR, BL of the downloaded tiles
			int[][] px = {{r[0] * tw, r[1] * th}, {(r[2] + 1) * tw, (r[3] + 1) * th}, {(r[2] + 1) * tw, r[1] * th}, {r[0] * tw, (r[3] + 1) * th}};
			double[][] ll = new double[4][];
			// Each corner's level pixels become {lat, lon}, the order in which the bounds and
			// calibration points below read them.
			for (int i = 0; i < 4; i++) ll[i] = m.getProjection().getDoubleArray(px[i][0], px[i][1], new double[2]);
			xml.append("<OruxTracker versionCode=\"2.1\">\n<MapCalibration layers=\"false\" layerLevel=\"").append(m.zoom).append("\">\n");
			xml.append("<MapName><![CDATA[").append(nombre).append(' ').append(m.zoom).append("]]></MapName>\n");
			xml.append("<MapChunks xMax=\"").append(nx).append("\" yMax=\"").append(ny).append("\" datum=\"WGS84\" projection=\"")
					.append(projection).append("\" img_height=\"").append(th).append("\" img_width=\"").append(tw)
					.append("\" file_name=\"").append(nombre).append("\" />\n");
			xml.append("<MapDimensions height=\"").append(ny * th).append("\" width=\"").append(nx * tw).append("\" />\n");
			// Locale.US keeps a dot as the decimal separator on any device. The minimum latitude
			// comes from the bottom corners and the maximum from the top; the minimum longitude
			// comes from the left corners and the maximum from the right.
			xml.append(String.format(Locale.US, "<MapBounds minLat=\"%.8f\" maxLat=\"%.8f\" minLon=\"%.8f\" maxLon=\"%.8f\" />\n",
					Math.min(ll[1][0], ll[3][0]), Math.max(ll[0][0], ll[2][0]), Math.min(ll[0][1], ll[3][1]), Math.max(ll[1][1], ll[2][1])));
			xml.append("<CalibrationPoints>\n");
			String[] esquinas = {"TL", "BR", "TR", "BL"};
			for (int i = 0; i < 4; i++)
				xml.append(String.format(Locale.US, "<CalibrationPoint corner=\"%s\" lon=\"%.8f\" lat=\"%.8f\" />\n", esquinas[i], ll[i][1], ll[i][0]));
			xml.append("</CalibrationPoints>\n</MapCalibration>\n</OruxTracker>\n");
		}
		xml.append("</MapCalibration>\n</OruxTracker>\n");
		try (FileWriter w = new FileWriter(new File(dir, nombre + ".otrk2.xml"))) {
			w.write(xml.toString());
		} catch (Exception e) {
			// On a write failure the activity stays open and the saved job is kept.
			Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
			return;
		}
		// a finished job is not taken up again
		if (errores == 0) job.edit().clear().apply();
		Intent data = new Intent();
		data.putExtra("newMap", true);
		// The caller gets newMap only after the calibration file has been written.
		setResult(RESULT_OK, data);
		finish();
	}
}
