package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Keeps a service's running state (a Bundle) under a key across restarts of the app, in the
 * preferences file "state_store".
 */
public class StateStore {
    public static final String FILE = "state_store";

    public static SharedPreferences prefs() {
        return Aplicacion.instance.getSharedPreferences(FILE, 0);
    }

    public static void put(Bundle bundle, String key) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            prefs().edit().putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply();
        } finally {
            parcel.recycle();
        }
    }

    public static void save(Bundle bundle, String key) {
        put(bundle, key);
    }

    /** The Bundle stored under key, or fallback when there is none or it cannot be read. */
    public static Bundle get(String key, Bundle fallback) {
        String data = prefs().getString(key, null);
        if (data == null) return fallback;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(StateStore.class.getClassLoader());
            return bundle != null ? bundle : fallback;
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            parcel.recycle();
        }
    }

    public static Bundle load(String key, Bundle fallback) {
        return get(key, fallback);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void clear(String key) {
        remove(key);
    }
}
