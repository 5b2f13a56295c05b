/*
 * Picks the tile loader of a map and implements the one for online maps. getInstance sends offline
 * .img maps and offline Mapsforge maps to their own loaders and everything else to UrlDownloader.
 * In UrlDownloader, tiles queued by the base class's getTile reach the recolocador handler made in
 * startHandler, which passes them to the worker thread created by openSourceImpl. There each tile
 * is fetched over HTTP, decoded to a Bitmap and marked DOWNLOADED or ERROR, and only successes are
 * reported to handlerCallBack.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.TileUrlFactory;

/**
 * Picks the tile loader of a map of the older map code: Garmin IMG files, Mapsforge files
 * (rendered, or downloaded by its tile downloaders) and online maps (tiles fetched from the
 * map's URL: a WMS pattern with the tile's bounding box, or a {$z}/{$x}/{$y} template).
 */
public class MapDownloaderFactory2 {

	public static MapDownloaderInterface getInstance(MapaRaiz mr, Object arg1, Object arg2) {
		// A null dirMap becomes "", so the suffix tests fail; Locale.US keeps ".IMG" matching in
		// any device locale.
		String dir = mr.dirMap == null ? "" : mr.dirMap.toLowerCase(Locale.US);
		if (!mr.online && dir.endsWith(".img")) {
			return new MapDownloaderImgMT(mr);
		}
		// && binds tighter than ||, so the null check guards contains: a .map file or a tipoMapa
		// without "://" goes to the Mapsforge loader.
		if (!mr.online && (dir.endsWith(".map") || mr.tipoMapa != null && !mr.tipoMapa.contains("://"))) {
			return new MapDownloaderMf03(mr);
		}
		return new UrlDownloader(mr);
	}

	/** Fetches online tiles on a background thread. */
	static class UrlDownloader extends MapDownloaderImpl {
		private HandlerThread worker;
		private Handler workerHandler;
		/**
		 * Setting callMe to null, through setCallme, stops the byte-fetch thread of
		 * getImageByteAsync before its next tile.
		 */
		private volatile CallMe callMe;

		UrlDownloader(MapaRaiz mr) {
			super(mr);
		}

		/** Address of the tile: WMS patterns get the tile's bounding box (EPSG:4326 or metres). */
		String urlOf(Tile t) {
			String u = mapaRaiz.url;
			if (u == null) return null;
			// "%f" marks a WMS pattern, filled in order with west, south, east and north.
			if (u.contains("%f")) {
				Mapa m = t.mapa;
				// Tiles per side at zoom z: z=2 gives 4.
				double n = 1 << t.z;
				if (mapaRaiz.projection != null && mapaRaiz.projection.startsWith("UTM")) {
					double[] tl = mapaRaiz.projectionOf().project(m.puntos[0].lat, m.puntos[0].lon, new double[2]);
					double[] br = mapaRaiz.projectionOf().project(m.puntos[1].lat, m.puntos[1].lon, new double[2]);
					// The projected corners split into equal cells: TL easting 500000, BR 600000
					// and 4 images give w 25000, so tile x=1 spans 525000..550000; northing falls
					// downward, so the south edge is tl[1]-(y+1)*h.
					double w = (br[0] - tl[0]) / m.numeroImagenesX, h = (tl[1] - br[1]) / m.numeroImagenesY;
					return TileUrlFactory.redirect(String.format(Locale.US, u, tl[0] + t.x * w, tl[1] - (t.y + 1) * h, tl[0] + (t.x + 1) * w, tl[1] - t.y * h));
				}
				// Web Mercator tile edges: z=1, x=1, y=0 give lonW 0, lonE 180, latN
				// atan(sinh(pi)) ≈ 85.05 and latS 0.
				double lonW = t.x / n * 360d - 180d, lonE = (t.x + 1) / n * 360d - 180d;
				double latN = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * t.y / n))));
				double latS = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (t.y + 1) / n))));
				return TileUrlFactory.redirect(String.format(Locale.US, u, lonW, latS, lonE, latN));
			}
			return TileUrlFactory.create(u, null, null, 30).getTileUrl(t.x, t.y, t.z);
		}

		byte[] fetch(Tile t) {
			String u = urlOf(t);
			if (u == null) return null;
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(u).openConnection();
				c.setConnectTimeout(12000);
				c.setReadTimeout(12000);
				// A non-200 status returns null like an exception, so the tile ends in ERROR.
				if (c.getResponseCode() != 200) return null;
				try (InputStream in = c.getInputStream()) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int r;
					while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
					return bos.toByteArray();
				}
			} catch (Exception e) {
				return null;
			} finally {
				// Runs on every path, including the early return.
				if (c != null) c.disconnect();
			}
		}

		@Override
		protected void startHandler() {
			handlerRecolocador = new Handler(recolocador.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					final Tile tile = (Tile) msg.obj;
					// Tiles that arrive while workerHandler is null, before openSourceImpl or
					// after closeSourceImpl, are dropped.
					if (tile == null || workerHandler == null) return;
					workerHandler.post(() -> {
						tile.estado = Tile.ESTADO.DOWNLOADING;
						byte[] b = fetch(tile);
						Bitmap bm = b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
						tile.image = bm;
						// ERROR makes the base getTile build and queue a new tile on the next
						// request.
						tile.estado = bm != null ? Tile.ESTADO.DOWNLOADED : Tile.ESTADO.ERROR;
						Handler h = handlerCallBack;
						if (bm != null && h != null) {
							Message m2 = h.obtainMessage();
							m2.what = 0;
							m2.obj = tile;
							h.sendMessage(m2);
						}
					});
				}
			};
		}

		@Override
		protected void eliminaPendientesImpl() {
			// Drops the worker's queued fetches; one already running still completes.
			if (workerHandler != null) workerHandler.removeCallbacksAndMessages(null);
		}

		@Override
		protected void closeSourceImpl() {
			if (worker != null) worker.quit();
			// With the handler null, the recolocador handler drops later tiles.
			workerHandler = null;
		}

		@Override
		protected boolean openSourceImpl(String path) {
			worker = new HandlerThread("urlDownloader");
			worker.start();
			workerHandler = new Handler(worker.getLooper());
			return true;
		}

		@Override
		public void getImageByteAsync(final ArrayList<Tile> tiles, final CallMe call) {
			callMe = call;
			// Runs on a new thread each call and goes through the tiles in list order; each tile's
			// imageBytes is null when its fetch fails.
			new Thread(() -> {
				for (Tile t : tiles) {
					if (callMe == null) break;
					t.imageBytes = fetch(t);
					call.callMe(t);
				}
			}).start();
		}

		@Override
		public void setCallme(CallMe call) {
			callMe = call;
		}

		@Override
		public void pause() {
		}

		@Override
		public boolean resume() {
			return true;
		}
	}
}
