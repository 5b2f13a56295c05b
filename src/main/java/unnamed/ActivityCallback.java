/*
 * Callback interface that hands an Activity to its single method onActivity.
 */
package unnamed;

import android.app.Activity;

public interface ActivityCallback {
    public void onActivity(Activity activity);
}
