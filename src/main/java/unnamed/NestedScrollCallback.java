/*
 * Nested scrolling parent contract from AndroidX, extended with an onNestedScroll variant that
 * also takes a consumed array.
 */
package unnamed;

import androidx.core.view.NestedScrollingParent2;

import android.view.View;

public interface NestedScrollCallback extends NestedScrollingParent2 {
    /**
     * React to a nested scroll in progress.
     */
    void onNestedScroll(View target,
                        int dxConsumed, int dyConsumed,
                        int dxUnconsumed, int dyUnconsumed,
                        int type,
                        int[] consumed);
}
