/*
 * Chart gesture listener for TrackChartFragment: when an interactive gesture ends it flags a
 * redraw, so the next data apply only invalidates instead of re-zooming (unless it zooms to a
 * segment), and it always restamps the refresh time, delaying the next timer reload by five
 * seconds.
 */
package unnamed;

import android.view.MotionEvent;

public class ChartLoadCallback extends ChartUtils.ChartGestureAdapter {
    public final TrackChartFragment fragment;

    public ChartLoadCallback(TrackChartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartTouchMode lastPerformedGesture) {
        if (isInteractiveGesture(lastPerformedGesture)) {
            TrackChartFragment.setRedraw(fragment, true);
        }
        TrackChartFragment.refreshNow(fragment);
    }
}
