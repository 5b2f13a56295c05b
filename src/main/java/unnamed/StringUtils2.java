package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folders that tracks and waypoints are filed in. A folder is known by its key: a user folder's
 * key is its name; the built-in folders have keys starting with "--" ("---" no folder, "--@" the
 * default, "--=" SAR, "--&" calculated routes, "--%" imported, "--?" drawn) and a label that the
 * user may rename. The ordered key list lives in the default preferences.
 */
public class StringUtils2 {
    public static final String[] BUILT_IN = {"---", "--@", "--=", "--&", "--%", "--?"};
    public static final int[] BUILT_IN_LABELS = {R.string.folder_builtin_none, R.string.folder_builtin_default,
            R.string.folder_builtin_sar, R.string.folder_builtin_routes, R.string.folder_builtin_imported,
            R.string.folder_builtin_drawn};

    public static final String KEYS_PREF = "folder_keys";
    public static final String LABEL_PREF = "folder_label";
    public static final String LAST_PREF = "folder_last";
    public static final String SEPARATOR = "\n";

    public static String[] keys;

    public static SharedPreferences prefs() {
        return PreferenceStore.defaultPrefs();
    }

    /** Reads the stored key list; with none stored, the list holds the built-in folders. */
    public static synchronized void init() {
        String stored = prefs().getString(KEYS_PREF, null);
        if (stored == null || stored.isEmpty()) {
            keys = BUILT_IN.clone();
        } else {
            keys = stored.split(SEPARATOR);
        }
    }

    public static synchronized String[] loadFolderKeys() {
        if (keys == null) {
            init();
        }
        return keys.clone();
    }

    public static String[] loadFolderNames() {
        String[] k = loadFolderKeys();
        String[] names = new String[k.length];
        for (int i = 0; i < k.length; i++) {
            names[i] = getFolderLabel(k[i]);
        }
        return names;
    }

    public static synchronized void saveFolderKeys(String[] newKeys) {
        ArrayList<String> list = new ArrayList<>();
        for (String k : newKeys) {
            if (k != null && !k.isEmpty() && !list.contains(k)) {
                list.add(k);
            }
        }
        if (!list.contains(BUILT_IN[0])) {
            list.add(0, BUILT_IN[0]);
        }
        keys = list.toArray(new String[0]);
        prefs().edit().putString(KEYS_PREF, String.join(SEPARATOR, keys)).apply();
    }

    /** Adds the built-in folders missing from the stored list and saves it. */
    public static void commit() {
        List<String> list = new ArrayList<>(Arrays.asList(loadFolderKeys()));
        for (String k : BUILT_IN) {
            if (!list.contains(k)) {
                list.add(k);
            }
        }
        saveFolderKeys(list.toArray(new String[0]));
    }

    public static boolean hasDefaultsAdded() {
        return getKnownFolders().containsAll(Arrays.asList(BUILT_IN));
    }

    public static String[] getDefaultFolders() {
        return BUILT_IN.clone();
    }

    public static List<String> getKnownFolders() {
        return Arrays.asList(loadFolderKeys());
    }

    /** Stores a new label for a built-in folder. */
    public static void renameKey(String key, String label) {
        prefs().edit().putString(LABEL_PREF + key, label).apply();
    }

    /** The label shown for a key: a built-in's (possibly renamed) label, else the key itself. */
    public static String getFolderLabel(String key) {
        if (key == null) {
            return getFolderLabel(BUILT_IN[0]);
        }
        int index = Arrays.asList(BUILT_IN).indexOf(key);
        if (index < 0) {
            return key;
        }
        return prefs().getString(LABEL_PREF + key, Aplicacion.instance.getString(BUILT_IN_LABELS[index]));
    }

    public static String decode(String key) {
        return getFolderLabel(key);
    }

    public static String getDisplayName(String key) {
        return getFolderLabel(key);
    }

    public static String getLabel(String key) {
        return getFolderLabel(key);
    }

    public static String toDisplayName(String key) {
        return getFolderLabel(key);
    }

    /** The stored form of a folder key (the key itself). */
    public static String encode(String key) {
        return key;
    }

    public static String convert(String key) {
        return encode(key);
    }

    public static String decorate(String key) {
        return encode(key);
    }

    public static String normalize(String key) {
        return encode(key);
    }

    public static String formatFolder(String key) {
        return encode(key);
    }

    public static String resolveFolder(String key) {
        return encode(key);
    }

    public static String[] getFolderKeys() {
        return loadFolderKeys();
    }

    public static String[] folderKeys() {
        return loadFolderKeys();
    }

    public static String[] getFolders() {
        return loadFolderKeys();
    }

    public static String[] getFolderValues() {
        return loadFolderKeys();
    }

    public static String[] getFolderNames() {
        return loadFolderNames();
    }

    public static String[] folderNames() {
        return loadFolderNames();
    }

    public static String[] getFolderLabels() {
        return loadFolderNames();
    }

    /** Position of a key in the folder list, 0 ("---") when it is not there. */
    public static int indexOf(String key) {
        int index = getKnownFolders().indexOf(key);
        return Math.max(index, 0);
    }

    public static int indexOfFolder(String key) {
        return indexOf(key);
    }

    public static int folderIndex(String key) {
        return indexOf(key);
    }

    /** The folder last chosen on the screen named by suffix ("_w": the waypoint lists). */
    public static String loadFolder(String suffix) {
        return prefs().getString(LAST_PREF + suffix, BUILT_IN[0]);
    }

    public static String getFolderKey(String suffix) {
        return loadFolder(suffix);
    }

    public static void saveFolder(String key, String suffix) {
        prefs().edit().putString(LAST_PREF + suffix, key).apply();
    }

    public static void saveLast(String key, String suffix) {
        saveFolder(key, suffix);
    }
}
