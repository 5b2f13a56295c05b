/*
 * Holds which series one graph shows and its interval, persisted in SharedPreferences. Each key
 * has the graph index appended, so every index keeps its own settings. The constructor loads the
 * stored values for its index from the preferences file named in the app config. saveSettings and
 * loadSettings use the same keys, and loadSettings supplies the defaults when a key is absent.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

public class GraphConfig {
    /**
     * The constructor's load overwrites these initializers. For example, distanceTime starts false
     * here but loads as true when its key is missing.
     */
    public boolean altitude = true;
    public boolean heartRate;
    public boolean cadence;
    public boolean temperature;
    public boolean secondSpeed;
    public boolean power;
    public boolean network;
    public boolean distanceTime;
    public boolean inclination;
    public boolean trackRoute=true;
    public boolean speed;
    public double interval=250;
    public final int selectedIndex = -1;
    public final int index;

    public GraphConfig(int index1) {
        // This runs before index is assigned, so it passes index1 rather than the field.
        this.loadSettings(Aplicacion.instance.config.graphPrefsName, this, index1);
        this.index = index1;
    }

    /**
     * For index 2, altitude is stored under "gr_alt2". apply() writes to disk in the background,
     * but the values are visible to readers of the same preferences at once.
     */
    public static void saveSettings(String sPrefsName, GraphConfig config, int index) {
        SharedPreferences.Editor editor = PreferencesHelper.getEditor(sPrefsName);
        editor.putBoolean("gr_alt" + index, config.altitude);
        editor.putBoolean("gr_bpm" + index, config.heartRate);
        editor.putBoolean("gr_cad" + index, config.cadence);
        editor.putBoolean("gr_tem" + index, config.temperature);
        editor.putBoolean("gr_velo2" + index, config.secondSpeed);
        editor.putBoolean("gr_wat" + index, config.power);
        editor.putBoolean("gr_net" + index, config.network);
        editor.putBoolean("gr_distTime" + index, config.distanceTime);
        editor.putBoolean("gr_incl" + index, config.inclination);
        editor.putBoolean("gr_trackRuta" + index, config.trackRoute);
        editor.putBoolean("gr_velo" + index, config.speed);
        // Stored as a float, so interval can lose precision between a save and a load.
        editor.putFloat("gr_int" + index, (float) config.interval);
        editor.apply();
    }

    public static void loadSettings(String sPrefsName, GraphConfig config, int index) {
        SharedPreferences pref = PreferencesHelper.getPreferences(sPrefsName);
        config.altitude = pref.getBoolean("gr_alt" + index, true);
        config.heartRate = pref.getBoolean("gr_bpm" + index, false);
        config.cadence = pref.getBoolean("gr_cad" + index, false);
        config.temperature = pref.getBoolean("gr_tem" + index, false);
        config.secondSpeed = pref.getBoolean("gr_velo2" + index, false);
        config.power = pref.getBoolean("gr_wat" + index, false);
        config.network = pref.getBoolean("gr_net" + index, false);
        config.distanceTime = pref.getBoolean("gr_distTime" + index, true);
        config.inclination = pref.getBoolean("gr_incl" + index, false);
        config.trackRoute = pref.getBoolean("gr_trackRuta" + index, true);
        config.speed = pref.getBoolean("gr_velo" + index, false);
        config.interval = (double) pref.getFloat("gr_int" + index, 250);
    }
}
