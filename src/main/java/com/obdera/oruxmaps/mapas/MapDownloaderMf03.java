/*
 * Produces 256-pixel tiles either by rendering a local mapsforge file or through the mapsforge
 * OpenCycleMap or Mapnik tile downloaders, chosen from the map type. Except in canvas-rendering
 * mode, an image cache database is checked first, and newly produced tiles are stored there as
 * PNG. Tiles posted to handlerRecolocador are resolved on that looper, marked DOWNLOADED or ERROR,
 * and successful ones are forwarded to handlerCallBack with what 0. getImageByteAsync does the
 * same lookup and render on its own thread and returns PNG bytes through CallMe. openSourceImpl
 * creates the generator and the cache, so it must run before any tile work.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.interfaces.CallMe;
import com.obdera.oruxmaps.mapas.interfaces.Reseteable;
import com.obdera.oruxmaps.utilidades.MapasImagenCacheDBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.android.maps.mapgenerator.JobParameters;
import org.mapsforge.android.maps.mapgenerator.JobTheme;
import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;
import org.mapsforge.android.maps.mapgenerator.tiledownloader.MapnikTileDownloader;
import org.mapsforge.android.maps.mapgenerator.tiledownloader.OpenCycleMapTileDownloader;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge_old.android.maps.MapViewMode;

/*
 * renderiza localmente un mapa de un archivo mapsforge o descarga sus tiles
 * 
 */

public class MapDownloaderMf03 extends MapDownloaderImpl implements Reseteable{

	/**
	 * Generator assigned by openSourceImpl; both rendering paths and cleanup depend on it.
	 */
	private MapGenerator md;
	JobParameters jobParameters = null;
	DebugSettings debugSettings = new DebugSettings(false, false, false);
	/**
	 * True for every mode except CANVAS_RENDERER; it gates both cache reads and cache writes.
	 */
	private boolean dabaBaseOn;
	private MapasImagenCacheDBAdapter db;
	private MapDatabase mapDatabase;
	/**
	 * Cancellation flag for getImageByteAsync: setting it to null stops the loop before its next
	 * tile.
	 */
	private CallMe cmAsync;
	



	/**
	 * Picks the render theme path: canvas mode uses the map path plus ".xml" (so "/x/alps.map"
	 * becomes "/x/alps.map.xml"), OpenCycleMap uses opencyclemaptheme.xml, and every other mode
	 * uses mapniktheme.xml.
	 */
	public MapDownloaderMf03(MapaRaiz mr) {
		super(mr);
		String render;
		if (MapViewMode.CANVAS_RENDERER.toString().equals(mr.tipoMapa))
			render = mapaRaiz.dirMap + ".xml";
		else if (MapViewMode.OPENCYCLEMAP_TILE_DOWNLOAD.toString().equals(mr.tipoMapa))
			render = AppStatus.getInstance().sdcard + "/oruxmaps/mapfiles/"
					+ "opencyclemaptheme.xml";
		else
			render = AppStatus.getInstance().sdcard + "/oruxmaps/mapfiles/"
					+ "mapniktheme.xml";
		// Final copy so the anonymous JobTheme can capture it.
		final String renderCapture=render;
		jobParameters = new JobParameters(new JobTheme() {
			private static final long serialVersionUID = 1L;

			@Override
			public InputStream getRenderThemeAsStream()
					throws FileNotFoundException {
					InputStream stream;
					File f = new File(renderCapture);
					// A missing theme file falls back to the bundled osmarender.xml asset, and an
					// asset IOException is rethrown as FileNotFoundException to fit the method
					// signature.
					if (f.exists())
						stream = new FileInputStream(f);
					else {
						try {
							stream = AppStatus.getInstance().getAssets()
									.open("osmarender.xml");
						} catch (IOException e) {
							throw new FileNotFoundException();
						}
					}

					return stream;
			}
		}, AppStatus.getInstance().mapsforge_size);
	}

	/**
	 * Returns null when no cache is open or when the lookup throws; entries are keyed by urlSource
	 * and x, y, z.
	 */
	private Bitmap getImage(int x, int y, int z) {
		Bitmap bm=null;
		if (db!=null)
			try {
				bm = db.getImagen(mapaRaiz.urlSource, x, y, z);
			} catch (Exception e) {

			}
		return bm;
	}

	@Override
	protected void startHandler() {
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			public void handleMessage(Message msg) {
				// recibo la imagen
				final Tile tile = (Tile) msg.obj;
				msg.obj = null;
				Bitmap bm = null;
				// When the source is closed, no lookup or render happens, and the tile's existing
				// image alone decides DOWNLOADED or ERROR.
				if (isOpen) {
					if (dabaBaseOn)
						tile.image = getImage(tile.x, tile.y, tile.z);
					if (tile.image == null) {
						// la imagen no estaba en cache
						MapGeneratorJob mgj;
						// A fresh RGB_565 bitmap is made for each tile, and bm is set only if
						// executeJob reports success, so a failed render leaves tile.image null
						// and the tile ends as ERROR.
						try {
							// renderiza una imagen desde el fichero mapsforge
							Bitmap bm2 = Bitmap.createBitmap(256, 256,
									Bitmap.Config.RGB_565);
							org.mapsforge.core.Tile t = new org.mapsforge.core.Tile(
									tile.x, tile.y, (byte) tile.z);
							mgj = new MapGeneratorJob(t, this, jobParameters,
									debugSettings);
							if (md.executeJob(mgj, bm2))
							bm = bm2;
						} catch (Exception e) {
							Log.e("oruxmaps-->", "error executeJob");
						}
						tile.image=bm;
						if (bm!=null) {
							if (db!=null) {
								// guarda la imagen en cache
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
							    // PNG is lossless, so the quality argument 0 has no effect.
							    bm.compress(Bitmap.CompressFormat.PNG, 0, bos); 
							    byte[] bitmapdata = bos.toByteArray();
									if (dabaBaseOn)
										try {
											// Stored with the current time in milliseconds; insert
											// failures are swallowed, so the tile is still
											// delivered.
											db.insertTile(mapaRaiz.urlSource,
													tile.x, tile.y, tile.z,
													System.currentTimeMillis(),
													bitmapdata);
											bos.close();
										} catch (Exception e) {

										}
							}
						}
					}
				}
				if (tile.image != null) {
					tile.estado = Tile.ESTADO.DOWNLOADED;
					final Handler h = handlerCallBack;
					if (h != null) {
						Message msg2 = handlerCallBack.obtainMessage();
						msg2.what = 0;
						msg2.obj = tile;
						h.sendMessage(msg2);
					}
				} else {
					tile.estado = Tile.ESTADO.ERROR;
				}
			}

		};

	}

	@Override
	protected boolean openSourceImpl(String path) {
		// valueOf throws IllegalArgumentException if tipoMapa is not a MapViewMode name, since it
		// sits outside any try.
		MapViewMode tipo = MapViewMode.valueOf(mapaRaiz.tipoMapa);
		dabaBaseOn = tipo != MapViewMode.CANVAS_RENDERER;
		if (dabaBaseOn) {
			db = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
			try {
				// A failed open is ignored; later cache calls are wrapped in try blocks or guarded
				// by null checks.
				db.open();
			} catch (Exception e) {

			}
		}
		synchronized (this) {
			// Canvas mode succeeds only if external storage is readable, the map file exists, and
			// mapsforge opens it; any exception yields false.
			if (MapViewMode.CANVAS_RENDERER.toString().equals(mapaRaiz.tipoMapa)) {
				File sdcard = Environment.getExternalStorageDirectory();
				boolean result = true;
				try {
					File f = new File(mapaRaiz.dirMap);
					if (sdcard.canRead() && f != null && f.exists()) {
						md = new DatabaseRenderer();
						mapDatabase = new MapDatabase();
						FileOpenResult fileOpenResult = mapDatabase.openFile(new File(
								mapaRaiz.dirMap));
						if (fileOpenResult.isSuccess()) {
							((DatabaseRenderer) md).setMapDatabase(mapDatabase);
							result=true;
						}
						else result=false;
					} else
						result=false;
				} catch (Exception e) {
					result=false;
				}
				return result;
			} else if (MapViewMode.OPENCYCLEMAP_TILE_DOWNLOAD.toString().equals(
					mapaRaiz.tipoMapa)) {
				// Tile-download modes always report success.
				md = new OpenCycleMapTileDownloader();
			} else {
				md = new MapnikTileDownloader();
			}
		}
		return true;
	}

	@Override
	protected void closeSourceImpl() {
		if (dabaBaseOn)
			try {
				db.close();
				db=null;
			} catch (Exception e) {

			}
		if (mapDatabase != null) {
			mapDatabase.closeFile();
		}
		// Called even when no cache was used.
		md.cleanup();
	}

	@Override
	public void getImageByteAsync(final ArrayList<Tile> tiles, final CallMe call) {
		cmAsync=call;
		// A new thread for each call handles tiles in list order; rendered results are not written
		// to the cache here.
		new Thread() {
			public void run() {
				for (Tile tile : tiles) {
					Bitmap bm = null;
					if (cmAsync==null) break;
					if (dabaBaseOn)
						bm = getImage(tile.x, tile.y, tile.z);
					if (bm == null) {
						// la imagen no estaba en cache
						MapGeneratorJob mgj;
						try {
							// renderiza una imagen desde el fichero mapsforge
							Bitmap bm2 = Bitmap.createBitmap(256, 256,
									Bitmap.Config.RGB_565);
							org.mapsforge.core.Tile t = new org.mapsforge.core.Tile(
									tile.x, tile.y, (byte) tile.z);
							mgj = new MapGeneratorJob(t, this, jobParameters,
									debugSettings);
							if (md.executeJob(mgj, bm2))
							bm = bm2;
						} catch (Exception e) {
							Log.e("oruxmaps-->", "error executeJob");
						}
					}
					// imageBytes is set only on success.
					if (bm!=null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
					    bm.compress(Bitmap.CompressFormat.PNG, 0, bos); 
					    byte[] bitmapdata = bos.toByteArray();
					    tile.imageBytes=bitmapdata;
					}
					// Invoked for every tile, including failures, through the call argument rather
					// than cmAsync.
					call.callMe(tile);
					
				}
			}

		}.start();

	}

	@Override
	public void setCallme(CallMe call) {
		cmAsync=call;
	}
	
	@Override
	public int deleteTiles(int source, int x, int y, int z, int r) {
		// Returns 0 in canvas mode or when no cache is open.
		if (dabaBaseOn && db!=null)
			return db.deleteTiles(source, x, y, z, r);
		return 0;
	}
	
	@Override
	protected void eliminaPendientesImpl() {
		// Dropping pending work is delegated entirely to the generator's cleanup.
		md.cleanup();
	}

	/**
	 * Nothing to suspend.
	 */
	@Override
	public void pause() {
	}

	@Override
	public boolean resume() {
		// Always reports that resuming succeeded.
		return true;
	}

}
