/*
 * Static helpers that pass a Cursor or ActivityManager straight to the platform, returning the
 * cursor's notification URI or whether the device is a low-RAM device; the argument and the
 * returned URI are first checked through Intrinsics.
 */
package unnamed;

import android.app.ActivityManager;
import android.database.Cursor;
import android.net.Uri;

public final class AndroidSystemUtils {

    public static final AndroidSystemUtils INSTANCE = new AndroidSystemUtils();

    public static final Uri getNotificationUri(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        Uri notificationUri = cursor.getNotificationUri();
        Intrinsics.checkNotNullExpressionValue(notificationUri, "cursor.notificationUri");
        return notificationUri;
    }

    public static final boolean isLowRamDevice(ActivityManager activityManager) {
        Intrinsics.checkNotNullParameter(activityManager, "activityManager");
        return activityManager.isLowRamDevice();
    }

}
