package com.obdera.oruxmaps.mapas.interfaces;

import android.location.Location;

/**
 * Called back with a new position.
 */
public interface CallMeLocation {
	void callMe(Location location);
}
