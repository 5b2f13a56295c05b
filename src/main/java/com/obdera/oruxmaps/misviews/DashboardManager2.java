package com.obdera.oruxmaps.misviews;

import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.interfaces.Observable;

/**
 * The dashboard chosen by the "dash2" setting; it is built like the first one.
 */
public class DashboardManager2 extends DashboardManager {

	public DashboardManager2(Observable app, TrackLogger guardias, RutaTracker rt, HeartLogger bs) {
		super(app, guardias, rt, bs);
	}
}
