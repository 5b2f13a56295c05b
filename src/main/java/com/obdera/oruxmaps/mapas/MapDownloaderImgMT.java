package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.img.MapImgDownloader;
import com.obdera.oruxmaps.mapas.interfaces.CallMe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class MapDownloaderImgMT extends MapDownloaderImpl {
	public MapImgDownloader mapPanel;
	private final LinkedList<Tile> tareas;
	// Handler usado para recibir instrucciones como descarga tiles o cierre
	protected Handler hiloDescargador;
	// hilo usado para los eventos
	private HandlerThread descargadorImagenes;
	private ThreadPoolExecutor exe;
	private Object lock1 = new Object();
	// workers started and not yet finished with an empty queue; guarded by lock1
	private int activos = 0;
	/**
	 * The same value sizes the pool and caps how many workers getImageAsync starts.
	 */
	private final int threadPoolSize = Runtime.getRuntime()
			.availableProcessors();
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			downloadTiles();
		}
	};

	public MapDownloaderImgMT(MapaRaiz mr) {
		super(mr);
		tareas = new LinkedList<Tile>();
		mapPanel = new MapImgDownloader(mr);
	}

	@Override
	protected void startHandler() {
		// para recibir el bitmap de recolocador
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			public void handleMessage(Message msg) {
				// recibo la imagen
				final Tile tile = (Tile) msg.obj;
				msg.obj = null;
				if (tile.image != null) {
					// control en caso de imagen cargada desde cache
					tile.estado = Tile.ESTADO.DOWNLOADED;
					final Handler h = handlerCallBack;
					if (h != null) {
						Message msg2 = handlerCallBack.obtainMessage();
						msg2.what = 0;
						msg2.obj = tile;
						h.sendMessage(msg2);
					}
				} else {
					// reenvio el tile al servidor si no se cargo del cache
					getImageAsync(tile);
				}
			}
		};
	}

	/**
	 * Always returns null. The image arrives later through handlerCallBack with what 0, and
	 * nothing is queued once isOpen is false.
	 */
	private Bitmap getImageAsync(final Tile tileCaller) {
		if (isOpen) {
			hiloDescargador.post(new Runnable() {
				public void run() {
					// manda a descargar la imagen
					synchronized (lock1) {
						tareas.addLast(tileCaller);
						if (!exe.isShutdown()) {
							// Starts a new worker only while fewer than threadPoolSize are active.
							// Otherwise the tile waits in tareas, and a running downloadTiles loop
							// picks it up, since each worker keeps draining the queue until it is
							// empty.
							if (activos < threadPoolSize) {
								activos++;
								exe.execute(run);
							}
						}
					}
				}
			});
		}

		return null;
	}

	private void downloadTiles() {
		while (true) {
			Tile tile;
			synchronized (lock1) {
				// Takes one tile under lock1. Null means the queue is drained and this worker
				// returns.
				tile = !tareas.isEmpty() ? tareas.removeFirst() : null;
				if (tile == null)
					activos--;
			}
			if (tile == null)
				return;
			tile.estado = Tile.ESTADO.DOWNLOADING;
			try {
				tile.image = mapPanel.getImagen(tile.x, tile.y, tile.z);
				if (tile.image != null) {
					tile.estado = Tile.ESTADO.DOWNLOADED;
					Handler h = handlerCallBack;
					if (h != null) {
						Message msg2 = handlerCallBack.obtainMessage();
						msg2.what = 0;
						msg2.obj = tile;
						h.sendMessage(msg2);
					}
				} else {
					// A null image ends as ERROR. A thrown exception is only logged, and the tile
					// keeps the DOWNLOADING state.
					tile.estado = Tile.ESTADO.ERROR;
				}
			} catch (Throwable e) {
				String m=e.getMessage();
				if (m==null) m="";
				Log.d("oruxmaps-->", m);
			}
		}
	}

	@Override
	protected void eliminaPendientesImpl() {
		synchronized (lock1) {
			if (!tareas.isEmpty())
				tareas.clear();
		}
	}

	@Override
	protected void closeSourceImpl() {
		// cierra el descargador y el mapa
		try {
			descargadorImagenes.getLooper().quit();
		} catch (Exception e) {

		}
		try {
			mapPanel.close();
		} catch (Exception e) {
		}
		// Shutdown takes lock1 so it cannot fall between the isShutdown check and execute in
		// getImageAsync, both of which also run under lock1.
		synchronized (lock1) {
			exe.shutdown();
		}
	}

	@Override
	protected boolean openSourceImpl(String path) {
		// crea el descargador usado para enviar y recibir imagenes
		descargadorImagenes = new HandlerThread("recolocadorMapDownUrl3");
		descargadorImagenes.start();
		hiloDescargador = new Handler(descargadorImagenes.getLooper());
		// The pool is kept as a ThreadPoolExecutor.
		exe = (ThreadPoolExecutor) Executors
				.newFixedThreadPool(threadPoolSize);
		// Returns false only if mapPanel.open throws. The threads above are started either way.
		boolean opened=false;
		try {
			mapPanel.open();
			opened=true;
		} catch (Exception e) {
		}
		return opened;

	}

	@Override
	public void getImageByteAsync(ArrayList<Tile> tiles, CallMe call) {
		throw new RuntimeException("no implementado");
	}

	@Override
	public void setCallme(CallMe call) {
		throw new RuntimeException("no implementado");
	}

	@Override
	public void pause() {
	}

	@Override
	public boolean resume() {
		return true;
	}

}
