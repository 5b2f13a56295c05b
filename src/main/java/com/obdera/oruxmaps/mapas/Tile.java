/*
 * Map tile at grid position x, y and zoom z of a Mapa, carrying raw bytes and/or a decoded bitmap;
 * estado starts at CREATED.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;

public class Tile {
	public int xSource;
	public int ySource;
	public int x;
	public int y;
	public int z;
	
	public byte[] imageBytes;
	public Bitmap image;
	
	public ESTADO estado;
	public Mapa mapa;
	public enum ESTADO {
		CREATED, REQUESTED, DOWNLOADING, DOWNLOADED, ERROR
	}
	
	public Tile(Mapa mapa, int x, int y, int z){
		this.mapa = mapa;
		this.x = x;
		this.y = y;
		this.z = z;
		this.estado = ESTADO.CREATED;
	}
	/**
	 * Also records source-grid coordinates, which the other constructor leaves at 0.
	 */
	public Tile(Mapa mapa, int x, int y, int z, int xSource, int ySource){
		this.mapa = mapa;
		this.x = x;
		this.y = y;
		this.z = z;
		this.xSource = xSource;
		this.ySource = ySource;
		this.estado = ESTADO.CREATED;
	}

}
