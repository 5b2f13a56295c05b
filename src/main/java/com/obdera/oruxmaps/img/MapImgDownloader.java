package com.obdera.oruxmaps.img;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.mapas.MapaRaiz;

import org.free.garminimg.ImgFilesBag;

import java.io.File;
import java.io.IOException;

/**
 * Tiles of a Garmin IMG map. open() reads the IMG file (its subfiles and bounds); the garminimg
 * stand-in reads no RGN drawing data, so getImagen gives no image.
 */
public class MapImgDownloader {

	private final MapaRaiz mapa;
	private ImgFilesBag bag;

	public MapImgDownloader(MapaRaiz mapa) {
		this.mapa = mapa;
	}

	public void open() throws IOException {
		bag = new ImgFilesBag();
		bag.addFile(new File(mapa.dirMap), false, new TypSubFileReader());
	}

	/** The tile (x, y) of zoom z; null when it cannot be drawn. */
	public Bitmap getImagen(int x, int y, int z) {
		return null;
	}

	public void close() {
		if (bag != null) {
			bag.clear();
			bag = null;
		}
	}
}
