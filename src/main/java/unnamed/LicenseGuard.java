/*
 * Trial and package checks that run work through the application instance's delayed posting.
 * isTrialExpired finishes the activity one second after a fixed cutoff has passed, and returns
 * true only during the 60 days before that cutoff. scheduleDelayedTask runs runDelayedTask after a
 * random delay when the package name lacks the expected prefix.
 */
package unnamed;

import android.app.Activity;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Random;

public abstract class LicenseGuard {

    public static boolean isTrialExpired(Activity activity) {
        if (BuildFlags.trialBuild) {
            Calendar cal = Calendar.getInstance();
            long timeinmillis = 1784023344879L;
            cal.setTimeInMillis(timeinmillis);
            if (System.currentTimeMillis() > cal.getTimeInMillis()) {
                // time expired app will close
                Aplicacion.instance.postDelayed(activity::finish, 1000);
            } else if (System.currentTimeMillis() + (24L * 3600 * 1000) * 60 > cal.getTimeInMillis()) {
                return true;
            }
        }
        return false;
    }

    public static void scheduleDelayedTask() {
        if (!Aplicacion.instance.getPackageName().startsWith("com.obdera.")) {
            Random generator = new Random();
            // The delay is 3000 to 12999 ms.
            int i = generator.nextInt(10000) + 3000;
            Aplicacion.instance.postDelayed(() ->
                            runDelayedTask(),
                    i);
        }
    }

    public static void runDelayedTask() {
        try {
            // Class and method names are stored reversed and resolved reflectively.
            String survey = "metsyS.gnal.avaj";
            // Reverses each stored string to get a class name and the name of a method that takes
            // one int, then invokes that method statically with 0; every failure is ignored.
            Class c = Class.forName(new StringBuilder(survey).reverse().toString());
            survey = "tixe";
            String name = new StringBuilder(survey).reverse().toString();
            Method m = c.getMethod(name, int.class);
            m.invoke(null, 0);
        } catch (Exception ignored) {
        }
    }

}
