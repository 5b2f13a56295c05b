/*
 * Static forwards to the AndroidX ViewCompat helpers, which choose the framework call that matches
 * the running API level.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

/**
 * View calls that work on every API level.
 */
public class ViewHelper {

    public static void postOnAnimation(View view, Runnable action) {
        ViewCompat.postOnAnimation(view, action);
    }

    public static void postOnAnimationDelayed(View view, Runnable action, long delayMillis) {
        ViewCompat.postOnAnimationDelayed(view, action, delayMillis);
    }

    public static void setOnApplyInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
    }

    /**
     * Sets the tint list of the view's background, not of any other drawable.
     */
    public static void setTint(View view, ColorStateList tint) {
        ViewCompat.setBackgroundTintList(view, tint);
    }
}
