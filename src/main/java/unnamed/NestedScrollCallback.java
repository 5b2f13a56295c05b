package unnamed;

import android.view.View;

public interface NestedScrollCallback extends NestedScrollParent {
    /**
     * React to a nested scroll in progress.
     */
    void onNestedScroll(View target,
                        int dxConsumed, int dyConsumed,
                        int dxUnconsumed, int dyUnconsumed,
                        int type,
                        int[] consumed);
}
