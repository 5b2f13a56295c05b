package unnamed;

import android.content.Context;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Every activity, service and the application pass their base context through wrap(). The first
 * call records the device locale; the app then uses that locale.
 */
public class LocaleWrapper {

    public static Context wrap(Context base) {
        Locale locale = Build.VERSION.SDK_INT >= 24
                ? base.getResources().getConfiguration().getLocales().get(0)
                : base.getResources().getConfiguration().locale;
        if (Aplicacion.systemLocale == null) {
            Aplicacion.systemLocale = locale;
        }
        if (Aplicacion.currentLocale == null) {
            Aplicacion.currentLocale = locale;
        }
        return base;
    }
}
