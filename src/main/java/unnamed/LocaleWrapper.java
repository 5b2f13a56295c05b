package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Every activity, service and the application pass their base context through wrap(). The first
 * call records the device locale; the language of the settings ("app_locale", "--" the device's)
 * is then applied to the context and becomes Aplicacion.currentLocale; "sm_loc_nb" keeps Western
 * digits in Arabic.
 */
public class LocaleWrapper {

    public static Context wrap(Context base) {
        Locale locale = Build.VERSION.SDK_INT >= 24
                ? base.getResources().getConfiguration().getLocales().get(0)
                : base.getResources().getConfiguration().locale;
        if (Aplicacion.systemLocale == null) {
            Aplicacion.systemLocale = locale;
        }
        SharedPreferences prefs = base.getSharedPreferences(PreferenceStore.DEFAULT_NAME, Context.MODE_PRIVATE);
        String language = prefs.getString("app_locale", "--");
        Locale chosen = "--".equals(language) ? locale : new Locale(language);
        if (prefs.getBoolean("sm_loc_nb", false) && "ar".equals(chosen.getLanguage())) {
            chosen = new Locale.Builder().setLocale(chosen).setUnicodeLocaleKeyword("nu", "latn").build();
        }
        if (!chosen.equals(locale)) {
            Locale.setDefault(chosen);
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(chosen);
            base = base.createConfigurationContext(configuration);
        }
        Aplicacion.currentLocale = chosen;
        return base;
    }
}
