/*
 * Keeps the process-wide datum list and resolves datums from stored names. loadDatums fills the
 * list from a DatumFileReader plus MapSource's custom datums, and any lookup that finds it null
 * triggers that load first. Datum references are kept as "name:region" strings, either in the
 * private "Datums" shared preferences or in a name map read from an asset file, and parseDatum and
 * findDatum turn them back into Datum objects. The WGS84 default answers lookups for its own name
 * and region without loading the list.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class DatumRegistry {

    public final static Datum defaultDatum = new Datum.Wgs84();
    /**
     * Maps names read from the asset file to "name:region" strings; null until the first
     * findDatumByName call with a non-zero type loads it.
     */
    public static HashMap ozi2OruxNames;
    /**
     * Cached datum list, null until loadDatums runs; readers load it on demand, except findDatum's
     * WGS84 shortcut, and loadDatums replaces it with a new array.
     */
    public static Datum[] datums = null;

    public static void savePreference(String key, String value) {
        Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static Datum[] getDatums() {
        if (datums == null) {
            loadDatums();
        }
        return datums;
    }

    /**
     * Gets the position of a datum in preferred datums
     *
     * @param k, the name of the value to search
     * @return the position of the datum
     */
    public static int indexOfDatum(String k) {
        // The stored value is expected as "name:region"; a missing key reads as an empty string,
        // whose split yields one part and returns 0. Index 0 is also returned when no datum
        // matches, so a miss can't be told from a match at position 0.
        SharedPreferences prefs = Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE);
        String ris = prefs.getString(k, "");
        String[] dat = ris.split(":");
        if (dat.length < 2) {
            return 0;
        }
        if (datums == null) {
            loadDatums();
        }
        Datum[] dts = DatumRegistry.datums;
        for (int i = 0; i < datums.length; i++) {
            if (dts[i].name.equals(dat[0]) && dts[i].region.equals(dat[1])) {
                return i;
            }
        }
        return 0;
    }

    // loads the list of datums
    public static void loadDatums() {
        // Reader failures are swallowed: close still runs in finally, and a failed read leaves
        // list null, which falls back to an empty array so the custom datums below are still
        // added.
        Datum[] list = null;
        DatumFileReader dfr = new DatumFileReader();

        try {
            dfr.open();
            list = dfr.readAll();
        } catch (Exception ignored) {
        } finally {
            dfr.close();
        }

        if (list == null) {
            list = new Datum[0];
        }
        ArrayList<Datum> a = new ArrayList<>(Arrays.asList(list));
        // Custom datums go after the file entries, so indexes from indexOfDatum count file datums
        // first.
        a.addAll(Arrays.asList(MapSource.getCustomDatums()));
        list = a.toArray(new Datum[0]);
        // The field is assigned only once the combined array is complete.
        datums = list;
    }

    public static Datum findDatum(String name, String area) {
        // Checks the default first so a WGS84 lookup never forces the list to load.
        if (defaultDatum.name.equals(name) && defaultDatum.region.equals(area)) {
            return defaultDatum;
        }
        if (datums == null) {
            loadDatums();
        }
        for (Datum dt : datums) {
            if (dt.name.equals(name) && dt.region.equals(area)) {
                return dt;
            }
        }
        // Null means no loaded datum has exactly this name and region; both comparisons are
        // case-sensitive.
        return null;
    }

    /*
        Converts a "name:region" string to a Datum
     */
    public static Datum parseDatum(String v) {
        String[] param = v.split(":");

        // With no colon the value has one part and maps to the default; parts beyond the second
        // are ignored, so "A:B:C" looks up name A in region B. A well-formed pair that matches
        // nothing returns null from findDatum.
        if (param.length < 2) {
            return defaultDatum;
        }
        return findDatum(param[0], param[1]);
    }

    public static boolean reloadDatums() {
        loadDatums();
        return true;
    }

    /**
     * Clears every entry in the "Datums" preferences, ignoring failures, then reloads the list;
     * the result is always true, as with reloadDatums.
     */
    public static boolean resetDatums() {
        try {
            Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignore) {
        }
        loadDatums();
        return true;
    }

    /**
     * saves the current selected datum in the preferences
     *
     * @param fragName, the preferences file 
     */
    public static void saveCurrentDatum(String fragName) {
        Datum dt = MapProjection.currentDatum();
        // Writes to the preferences file named by fragName through PreferenceStore, not to the
        // "Datums" file used elsewhere in this class.
        SharedPreferences.Editor prefed = PreferenceStore.openEditor(fragName);
        prefed.putString("datum_nombre", dt.name);
        prefed.putString("datum_region", dt.region);
        prefed.apply();
    }

    public static Datum findDatumByName(String name, int type) {
        // Type 0 resolves the name through the "Datums" preferences, whose values are
        // "name:region" strings, with "WGS 84" answered directly; any other type uses the asset
        // name map.
        if (type == 0) {

            if ("WGS 84".equals(name)) {
                return defaultDatum;
            }
            String v = (String) getAllPreferences().get(name);
            if (v == null) {
                return null;
            }
            return parseDatum(v);
        } else {
            // Loaded once; a failed load still leaves a (possibly empty) map, so later calls don't
            // retry.
            if (ozi2OruxNames == null) {
                loadOzi2OruxMap();
            }
            String v = (String) ozi2OruxNames.get(name);
            if (v == null) {
                return null;
            }
            return parseDatum(v);
        }
    }

    public static void loadOzi2OruxMap() {
        ozi2OruxNames = new HashMap<>();

        // try-with-resources closes the reader on every path; an error ends filling but keeps the
        // entries already read.
        try (BufferedReader dis = new BufferedReader(new InputStreamReader(Aplicacion.instance.getAssets().open("Ozi2Orux.txt")))) {
            // Lines starting with # are skipped; every other line must split on | into exactly two
            // parts, the name and its "name:region" value, or it is ignored. Only the first line
            // is trimmed before the # check; later lines are trimmed only at the split.
            for (String strLine = dis.readLine().trim(); strLine != null; strLine = dis.readLine()) {
                if (!strLine.startsWith("#")) {
                    String[] names = strLine.trim().split("\\|");
                    if (names.length == 2) {
                        ozi2OruxNames.put(names[0], names[1]);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static Map getAllPreferences() {
        return Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE)
                .getAll();
    }

    public static String getPreference(String param) {
        SharedPreferences prefs = Aplicacion.instance.getSharedPreferences("Datums", Context.MODE_PRIVATE);
        // Returns null rather than an empty string when the key is absent, unlike indexOfDatum's
        // lookup.
        return prefs.getString(param, null);
    }
}
