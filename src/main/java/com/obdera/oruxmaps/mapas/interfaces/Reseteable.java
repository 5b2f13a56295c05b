package com.obdera.oruxmaps.mapas.interfaces;

/**
 * A tile source whose cached tiles can be deleted.
 */
public interface Reseteable {

	/** Deletes the cached tiles of the source around (x, y, z) within radius r; returns how many. */
	int deleteTiles(int source, int x, int y, int z, int r);
}
