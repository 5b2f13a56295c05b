package com.obdera.oruxmaps.mapas;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.LruCache;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;

/**
 * Base of the tile loaders of the older map code. getTile answers from a memory cache and queues
 * the missing tiles on the "recolocador" thread (handlerRecolocador, set by startHandler); loaded
 * tiles are reported to handlerCallBack with what 0 and the tile as obj.
 */
public abstract class MapDownloaderImpl implements MapDownloaderInterface {

	protected final MapaRaiz mapaRaiz;
	protected HandlerThread recolocador;
	protected Handler handlerRecolocador;
	protected volatile Handler handlerCallBack;
	protected volatile boolean isOpen;
	private int cacheSize = 32;
	private LruCache<String, Tile> cache = new LruCache<>(cacheSize);

	public MapDownloaderImpl(MapaRaiz mapaRaiz) {
		this.mapaRaiz = mapaRaiz;
	}

	protected abstract void startHandler();

	protected abstract void eliminaPendientesImpl();

	protected abstract void closeSourceImpl();

	protected abstract boolean openSourceImpl(String path);

	private static String key(int x, int y, int z) {
		return z + "/" + x + "/" + y;
	}

	/**
	 * cuadricula[0] holds the tile columns and cuadricula[1] the rows; every (column, row) pair is
	 * one tile of level zoomCurr's layer.
	 */
	@Override
	public Tile[] getTile(Mapa mapa, int[][] cuadricula, int zoomCurr) {
		int[] xs = cuadricula[0], ys = cuadricula[1];
		Tile[] res = new Tile[xs.length * ys.length];
		int i = 0;
		for (int x : xs) {
			for (int y : ys) {
				Tile t = cache.get(key(x, y, zoomCurr));
				if (t == null || t.estado == Tile.ESTADO.ERROR) {
					t = new Tile(mapa, x, y, zoomCurr);
					cache.put(key(x, y, zoomCurr), t);
					t.estado = Tile.ESTADO.REQUESTED;
					Handler h = handlerRecolocador;
					if (isOpen && h != null) {
						Message m = h.obtainMessage();
						m.obj = t;
						h.sendMessage(m);
					}
				}
				res[i++] = t;
			}
		}
		return res;
	}

	@Override
	public void setHandler(Handler callbacks) {
		handlerCallBack = callbacks;
	}

	@Override
	public synchronized boolean openSource(String dirMap) {
		if (isOpen) {
			return true;
		}
		recolocador = new HandlerThread("recolocador");
		recolocador.start();
		startHandler();
		isOpen = openSourceImpl(dirMap);
		if (!isOpen) {
			recolocador.quit();
		}
		return isOpen;
	}

	@Override
	public synchronized void closeSource() {
		if (!isOpen) {
			return;
		}
		isOpen = false;
		eliminaPendientes();
		closeSourceImpl();
		if (recolocador != null) {
			recolocador.quit();
		}
		resetCache();
	}

	@Override
	public int getCacheSize() {
		return cacheSize;
	}

	@Override
	public synchronized void setCacheSize(int c) {
		cacheSize = Math.max(1, c);
		cache = new LruCache<>(cacheSize);
	}

	@Override
	public void eliminaPendientes() {
		if (handlerRecolocador != null) {
			handlerRecolocador.removeCallbacksAndMessages(null);
		}
		eliminaPendientesImpl();
	}

	@Override
	public void resetCache() {
		cache.evictAll();
	}

	@Override
	public abstract void getImageByteAsync(java.util.ArrayList<Tile> tiles, CallMe call);

	@Override
	public abstract void setCallme(CallMe call);
}
