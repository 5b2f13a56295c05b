package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.DatumRegistry;
import unnamed.PreferenceStore;

/**
 * Preference access of the older screens: settings of a profile, single values they keep, and
 * the export / import of the settings to a file.
 */
public final class PrefManager {

    /** Name of the default settings file. */
    public static final String DEF_PREF = PreferenceStore.DEFAULT_NAME;

    private PrefManager() {
    }

    /** profile null: the default settings. */
    public static SharedPreferences getSettings(String profile) {
        return PreferenceStore.getPreferences(profile);
    }

    public static SharedPreferences.Editor getSettingsEditor(String profile) {
        return getSettings(profile).edit();
    }

    /** The sound chosen for an alarm (a ringtone URI), or null. */
    public static String getAlarma(String key) {
        return getSettings(null).getString(key, null);
    }

    public static String getLocale() {
        return getSettings(null).getString("app_locale", "--");
    }

    public static String[] getGpsiesPriAct() {
        SharedPreferences sp = getSettings(null);
        return new String[]{sp.getString("gpsies_pri", ""), sp.getString("gpsies_act", "")};
    }

    /** {alarm on (1) or off (0), minimum, maximum} of the heart rate monitor. */
    public static int[] getMinMaxHxm() {
        SharedPreferences sp = getSettings(null);
        return new int[]{sp.getBoolean("heartMonitor_alarm", false) ? 1 : 0,
                unnamed.PrefsHelper.getInt(sp, "heartMonitor_min", 80),
                unnamed.PrefsHelper.getInt(sp, "heartMonitor_max", 160)};
    }

    public static void saveTracksDBVersion(int version) {
        getSettings(null).edit().putInt("tracks_db_version", version).apply();
    }

    public static void saveFirstTime(boolean firstTime) {
        Aplicacion.instance.getSharedPreferences("Ft", Context.MODE_PRIVATE).edit().putBoolean("first_time", firstTime).apply();
    }

    /** The barometer's sea-level pressure used for barometric altitude. */
    public static void savePstb(double pstb) {
        getSettings(null).edit().putFloat("pstb", (float) pstb).apply();
    }

    /** The map last shown, its centre (degrees × 1E7) and layer, read back when the map screen opens. */
    public static void saveLastMapa(com.obdera.oruxmaps.mapas.MapaRaiz mapa, android.location.Location centro, int capa) {
        getSettings(null).edit().putString("ultimoMapa", mapa.mapName)
                .putInt("ultimoMapa_lat", (int) (centro.getLatitude() * 1E7D))
                .putInt("ultimoMapa_lon", (int) (centro.getLongitude() * 1E7D))
                .putInt("ultimoMapa_zoom", capa).apply();
    }

    /** The Layar layers set in the settings (a comma-separated list); empty if none. */
    public static String[] getLayars() {
        String s = getSettings(null).getString("layars", "").trim();
        return s.length() == 0 ? new String[0] : s.split("\\s*,\\s*");
    }

    /** Whether the heart-rate monitor warning is shown again. */
    public static void saveFirstTimeZephyr(boolean firstTime) {
        getSettings(null).edit().putBoolean("first_time_zephyr", firstTime).apply();
    }

    /** Stores the datum in use in the profile's settings. */
    public static void saveDatumPreferences(String profile) {
        com.obdera.oruxmaps.actividades.AppStatus st = com.obdera.oruxmaps.actividades.AppStatus.getInstance();
        if (st != null && st.datum != null)
            getSettings(profile).edit().putString("datum", st.datum.datum).apply();
    }

    public static void resetDatums() {
        DatumRegistry.resetDatums();
    }

    /** Reloads the settings into the app's config. */
    public static void restorePreferences() {
        PreferenceStore.refresh();
    }

    /** Writes every default setting to file; false on any error. */
    public static boolean exportPrefs(String path) {
        HashMap<String, Serializable> values = new HashMap<>();
        for (Map.Entry<String, ?> e : getSettings(null).getAll().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Set) values.put(e.getKey(), new HashSet<>((Set<?>) v));
            else if (v instanceof Serializable) values.put(e.getKey(), (Serializable) v);
        }
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Puts the values (strings, numbers, booleans, string sets) into the editor; returns it. */
    @SuppressWarnings("unchecked")
    public static SharedPreferences.Editor putAll(SharedPreferences.Editor ed, Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) ed.putString(e.getKey(), (String) v);
            else if (v instanceof Integer) ed.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) ed.putLong(e.getKey(), (Long) v);
            else if (v instanceof Float) ed.putFloat(e.getKey(), (Float) v);
            else if (v instanceof Boolean) ed.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Set) ed.putStringSet(e.getKey(), (Set<String>) v);
        }
        return ed;
    }

    /** Replaces the default settings with those written by exportPrefs; false on any error. */
    @SuppressWarnings("unchecked")
    public static boolean importPrefs(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            Map<String, Object> values = (Map<String, Object>) in.readObject();
            boolean ok = putAll(getSettings(null).edit().clear(), values).commit();
            PreferenceStore.refresh();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}
