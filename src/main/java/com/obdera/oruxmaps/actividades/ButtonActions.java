package com.obdera.oruxmaps.actividades;

import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.MapDefaults;
import unnamed.MenuButton;
import unnamed.PreferenceStore;

/**
 * Key handling of a map screen: the keys this object acts on before the screen's own key
 * handling. A key of the key map (ActivityKeyMapManager) runs the map action it is given; the
 * D-pad centre key centres the map on the GPS position and follows it again.
 */
public class ButtonActions {

	/** The key map's setting: "keyCode:button,..." (button: a MapDefaults.BUTTONS key). */
	public static final String KEY_MAP = "keymap";

	/** A map screen whose keys are handled here (its activity callbacks). */
	public interface MapLayerListener {
		void followGps(android.view.View v);

		/** Runs a map action (the view id of a MapDefaults.BUTTONS entry); true when the screen has it. */
		default boolean runAction(int viewId) {
			return false;
		}
	}

	public final MapLayerListener listener;

	public ButtonActions(MapLayerListener listener) {
		this.listener = listener;
	}

	/** True when the key was used. */
	public boolean handleKey(int keyCode) {
		MenuButton button = buttonOf(readKeyMap().get(keyCode, -1));
		if (button != null && listener.runAction(button.viewId)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			listener.followGps(null);
			return true;
		}
		return false;
	}

	/** The MapDefaults.BUTTONS entry of that key, or null. */
	public static MenuButton buttonOf(int key) {
		for (MenuButton b : MapDefaults.BUTTONS) if (b.key == key) return b;
		return null;
	}

	/** The key map of the settings in use: key code to button. */
	public static SparseIntArray readKeyMap() {
		SparseIntArray map = new SparseIntArray();
		for (String pair : PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder).getString(KEY_MAP, "").split(",")) {
			String[] kv = pair.split(":");
			if (kv.length == 2) map.put(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
		}
		return map;
	}

	public static void saveKeyMap(SparseIntArray map) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < map.size(); i++) s.append(i == 0 ? "" : ",").append(map.keyAt(i)).append(':').append(map.valueAt(i));
		PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder).edit().putString(KEY_MAP, s.toString()).apply();
	}
}
