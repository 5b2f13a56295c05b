/*
 * Reads and writes string settings in a private SharedPreferences file named by
 * BROUTER_PREF_FILE_NAME, which is looked up through the application-wide Aplicacion instance on
 * every call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

public abstract class BrouterPrefs {

    private static final String BROUTER_PREF_FILE_NAME = "brouter_conf";

    public static void putSetting(String key, String value) {

        SharedPreferences sharedPref = Aplicacion.instance.getSharedPreferences(
                BROUTER_PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getSetting call right after already sees the new value.
        editor.apply();
    }

    public static String getSetting(String key){

        SharedPreferences sharedPref = Aplicacion.instance.getSharedPreferences(
                BROUTER_PREF_FILE_NAME, Context.MODE_PRIVATE);

        String defaultValue = "";

        // A key that was never stored comes back as an empty string.
        return sharedPref.getString(key, defaultValue);

    }


}
