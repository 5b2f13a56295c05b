package com.obdera.oruxmaps.mapas.interfaces;

import com.obdera.oruxmaps.mapas.Tile;

/**
 * Receives tiles loaded asynchronously.
 */
public interface CallMe {

	void callMe(Tile tile);
}
