/*
 * Contract for a map tile source: open and close a source, fetch the tiles of a grid at a zoom,
 * send results through a Handler, and fetch tile bytes asynchronously through a CallMe callback.
 */
package com.obdera.oruxmaps.mapas;

import android.os.Handler;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;

import java.util.ArrayList;

public interface MapDownloaderInterface {
	int MSG_LOADED=1;
	
	Tile[] getTile(Mapa mapa, int[][] cuadricula, int zoomCurr);

	void setHandler(Handler callbacks);

	void closeSource();

	boolean openSource(String dirMap);

	int getCacheSize();

	void setCacheSize(int c);

	void eliminaPendientes();

	void getImageByteAsync(ArrayList<Tile> tiles, CallMe call);

	void setCallme(CallMe call);

	void resetCache();

	void pause();
	
	boolean resume();

}
