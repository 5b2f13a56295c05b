package unnamed;

import android.view.MotionEvent;

/**
 * Told about the gestures made on a chart. lastPerformedGesture is the gesture of the touch
 * that starts or ends.
 */
public interface ChartGestureListener {
    void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartTouchMode lastPerformedGesture);

    void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartTouchMode lastPerformedGesture);

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    void onChartTranslate(MotionEvent me, float dX, float dY);
}
