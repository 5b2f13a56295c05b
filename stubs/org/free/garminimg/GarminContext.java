// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

import android.content.Context;

/**
 * Stand-in for the garminimg library (Garmin IMG reader, not published): holds the Android
 * context the reader uses.
 */
public class GarminContext {

    private static GarminContext instance;
    private final Context context;

    private GarminContext(Context context) {
        this.context = context;
    }

    public static synchronized GarminContext setContext(Context context) {
        instance = new GarminContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public static GarminContext get() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
