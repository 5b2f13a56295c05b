/*
 * Records once, when the class loads, whether the running Android SDK is at or below S_V2.
 */
package unnamed;

import android.os.Build;

public abstract class SdkCompat {

    public static boolean isLegacySdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2;

}
