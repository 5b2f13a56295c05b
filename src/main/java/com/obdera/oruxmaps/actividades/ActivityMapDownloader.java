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

import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.Tile;
import com.obdera.oruxmaps.mapas.interfaces.CallMe;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Map creator of the old main screen: downloads the tiles of an online map ("mapa") inside an
 * area (lat0/lon0 north-west corner, lat1/lon1 south-east corner) for a range of its layers, and
 * writes them as an offline map: a folder in the maps directory with the tiles
 * (OruxMapsImages.db) and its calibration (name.otrk2.xml, one layer a level). The job is kept,
 * so "continuar" takes the last one up again (tiles already stored are skipped). The result says
 * "newMap" when a map was written.
 */
public class ActivityMapDownloader extends Activity {

	private AppStatus aplicacion;
	private SharedPreferences job;
	private MapaRaiz mapa;
	private EditText etNombre, etMinZ, etMaxZ;
	private TextView tvInfo;
	private volatile boolean cancelado;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aplicacion = AppStatus.getInstance();
		setContentView(R.layout.map_downloader);
		etNombre = (EditText) findViewById(R.id.Et_name);
		etMinZ = (EditText) findViewById(R.id.Et_minz);
		etMaxZ = (EditText) findViewById(R.id.Et_maxz);
		tvInfo = (TextView) findViewById(R.id.Tv_info);
		job = getSharedPreferences("map_downloader", MODE_PRIVATE);
		Intent i = getIntent();
		if (!i.getBooleanExtra("continuar", false)) {
			job.edit().putString("mapa", i.getStringExtra("mapa"))
					.putString("nombre", i.getStringExtra("mapa") + "_" + (System.currentTimeMillis() / 1000))
					.putFloat("lat0", (float) i.getDoubleExtra("lat0", 0)).putFloat("lon0", (float) i.getDoubleExtra("lon0", 0))
					.putFloat("lat1", (float) i.getDoubleExtra("lat1", 0)).putFloat("lon1", (float) i.getDoubleExtra("lon1", 0))
					.remove("minz").remove("maxz").apply();
		} else if (job.getString("nombre", null) == null) {
			Toast.makeText(this, R.string.nada_que_bajar, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mapa = aplicacion.mapasOnManager.getMapa(job.getString("mapa", ""), null);
		if (mapa == null || mapa.capasMapa == null || mapa.capasMapa.length == 0) {
			Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		etNombre.setText(job.getString("nombre", ""));
		etMinZ.setText(String.valueOf(job.getInt("minz", mapa.capasMapa[0].nivelCapa)));
		etMaxZ.setText(String.valueOf(job.getInt("maxz", mapa.capasMapa[mapa.capasMapa.length - 1].nivelCapa)));
		((Button) findViewById(R.id.Bt_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				descarga();
			}
		});
	}

	@Override
	protected void onDestroy() {
		cancelado = true;
		if (mapa != null) mapa.getDownloader().setCallme(null);
		super.onDestroy();
	}

	/** The map's layers between the chosen levels. */
	private ArrayList<Mapa> capas() {
		int minz, maxz;
		try {
			minz = Integer.parseInt(etMinZ.getText().toString().trim());
			maxz = Integer.parseInt(etMaxZ.getText().toString().trim());
		} catch (NumberFormatException e) {
			return new ArrayList<>();
		}
		job.edit().putInt("minz", minz).putInt("maxz", maxz).putString("nombre", etNombre.getText().toString().trim()).apply();
		ArrayList<Mapa> res = new ArrayList<>();
		for (Mapa m : mapa.capasMapa)
			if (m.traductor != null && m.nivelCapa >= minz && m.nivelCapa <= maxz) res.add(m);
		return res;
	}

	/** Tile range {x0, y0, x1, y1} of the area in a layer. */
	private int[] rango(Mapa m) {
		int[] nw = m.traductor.LatLonToXY(job.getFloat("lat0", 0), job.getFloat("lon0", 0), new int[2]);
		int[] se = m.traductor.LatLonToXY(job.getFloat("lat1", 0), job.getFloat("lon1", 0), new int[2]);
		int tw = m.anchoImagen > 0 ? m.anchoImagen : 256, th = m.altoImagen > 0 ? m.altoImagen : 256;
		return new int[]{Math.max(0, Math.min(nw[0], se[0]) / tw), Math.max(0, Math.min(nw[1], se[1]) / th),
				Math.min(m.numeroImagenesX - 1, Math.max(nw[0], se[0]) / tw), Math.min(m.numeroImagenesY - 1, Math.max(nw[1], se[1]) / th)};
	}

	private void descarga() {
		final String nombre = job.getString("nombre", "");
		final ArrayList<Mapa> capas = capas();
		if (nombre.length() == 0 || capas.isEmpty()) {
			Toast.makeText(this, R.string.nada_que_bajar, Toast.LENGTH_LONG).show();
			findViewById(R.id.Bt_ok).setEnabled(true);
			return;
		}
		final File dir = new File(aplicacion.directorioMapas, nombre);
		dir.mkdirs();
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "OruxMapsImages.db"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
		// the tiles not stored yet; x and y are counted from the area's first tile of the layer
		final ArrayList<Tile> tiles = new ArrayList<>();
		for (Mapa m : capas) {
			int[] r = rango(m);
			for (int x = r[0]; x <= r[2]; x++)
				for (int y = r[1]; y <= r[3]; y++) {
					if (android.database.DatabaseUtils.queryNumEntries(db, "tiles", "x=? AND y=? AND z=?",
							new String[]{"" + (x - r[0]), "" + (y - r[1]), "" + m.nivelCapa}) == 0)
						tiles.add(new Tile(m, x, y, m.nivelCapa, x - r[0], y - r[1]));
				}
		}
		final int total = tiles.size();
		final int[] hechos = {0, 0};
		tvInfo.setText(getString(R.string.proceso_largo) + " 0/" + total);
		if (total == 0) {
			termina(db, dir, nombre, capas, 0);
			return;
		}
		mapa.getDownloader().getImageByteAsync(tiles, new CallMe() {
			@Override
			public void callMe(Tile t) {
				if (cancelado) return;
				synchronized (hechos) {
					hechos[0]++;
					if (t.imageBytes != null) {
						ContentValues cv = new ContentValues();
						cv.put("x", t.xSource);
						cv.put("y", t.ySource);
						cv.put("z", t.z);
						cv.put("image", t.imageBytes);
						db.insertWithOnConflict("tiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					} else hechos[1]++;
					final int n = hechos[0], errores = hechos[1];
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvInfo.setText(getString(R.string.proceso_largo) + " " + n + "/" + total);
							if (n == total) termina(db, dir, nombre, capas, errores);
						}
					});
				}
			}
		});
	}

	/** Writes the calibration of the layers; the map is new to the map list. */
	private void termina(SQLiteDatabase db, File dir, String nombre, ArrayList<Mapa> capas, int errores) {
		db.close();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OruxTracker versionCode=\"3.0\">\n");
		xml.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n<MapName><![CDATA[").append(nombre).append("]]></MapName>\n");
		for (Mapa m : capas) {
			int[] r = rango(m);
			int tw = m.anchoImagen > 0 ? m.anchoImagen : 256, th = m.altoImagen > 0 ? m.altoImagen : 256;
			int nx = r[2] - r[0] + 1, ny = r[3] - r[1] + 1;
			// corners TL, BR, TR, BL of the downloaded tiles
			int[][] px = {{r[0] * tw, r[1] * th}, {(r[2] + 1) * tw, (r[3] + 1) * th}, {(r[2] + 1) * tw, r[1] * th}, {r[0] * tw, (r[3] + 1) * th}};
			double[][] ll = new double[4][];
			for (int i = 0; i < 4; i++) ll[i] = m.traductor.XYToLatLon(px[i][0], px[i][1], new double[2]);
			xml.append("<OruxTracker versionCode=\"2.1\">\n<MapCalibration layers=\"false\" layerLevel=\"").append(m.nivelCapa).append("\">\n");
			xml.append("<MapName><![CDATA[").append(nombre).append(' ').append(m.nivelCapa).append("]]></MapName>\n");
			xml.append("<MapChunks xMax=\"").append(nx).append("\" yMax=\"").append(ny).append("\" datum=\"WGS84\" projection=\"")
					.append(mapa.projection).append("\" img_height=\"").append(th).append("\" img_width=\"").append(tw)
					.append("\" file_name=\"").append(nombre).append("\" />\n");
			xml.append("<MapDimensions height=\"").append(ny * th).append("\" width=\"").append(nx * tw).append("\" />\n");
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
			Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
			return;
		}
		// a finished job is not taken up again
		if (errores == 0) job.edit().clear().apply();
		Intent data = new Intent();
		data.putExtra("newMap", true);
		setResult(RESULT_OK, data);
		finish();
	}
}
