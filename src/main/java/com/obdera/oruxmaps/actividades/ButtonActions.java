package com.obdera.oruxmaps.actividades;

import android.view.KeyEvent;

/**
 * Key handling of a map screen: the keys this object acts on before the screen's own key
 * handling: the D-pad centre key centres the map on the GPS position and follows it again.
 */
public class ButtonActions {

	/** A map screen whose keys are handled here (its activity callbacks). */
	public interface MapLayerListener {
		void followGps(android.view.View v);
	}

	public final MapLayerListener listener;

	public ButtonActions(MapLayerListener listener) {
		this.listener = listener;
	}

	/** True when the key was used. */
	public boolean handleKey(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			listener.followGps(null);
			return true;
		}
		return false;
	}
}
