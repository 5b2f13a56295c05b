/*
 * Gesture listener for the climber chart. When an ending gesture passes isInteractiveGesture, it
 * sets the shared window flag so later redraws keep the user's view. Every ending gesture also
 * restamps the throttle, which delays the next automatic refresh.
 */
package unnamed;

import android.view.MotionEvent;

public class ChartTapListener extends ChartUtils.ChartGestureAdapter {
    public final FlagHolder windowFlag;
    public final Throttle throttle;

    public ChartTapListener(FlagHolder windowFlag, Throttle throttle) {
        this.windowFlag = windowFlag;
        this.throttle = throttle;
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartTouchMode lastPerformedGesture) {
        if (isInteractiveGesture(lastPerformedGesture)) {
            windowFlag.value = true;
        }
        ClimberDialog.touchLastUpdate(throttle);
    }
}
