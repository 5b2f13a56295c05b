/*
 * Adapts a MotionEvent to the generic ValueSource2 getters: action maps to rows, pointer count to
 * columns, event time to timestamp, and X and Y positions to max, min and the per-index values.
 * wrap stores a copy made by MotionEvent.obtain, copy wraps a fresh copy of that, and reset
 * recycles the held event, so the event must not be read after reset.
 */
package unnamed;

import android.view.MotionEvent;

public class MotionEventWrapper extends ValueSource2 {

    public MotionEvent event;
    @Override
    public ValueSource2 copy() {
        return new MotionEventWrapper().wrap(event);
    }

    @Override
    public int getRows() {
        return event.getAction();
    }

    @Override
    public int getColumns() {
        return event.getPointerCount();
    }

    @Override
    public long getTimestamp() {
        return event.getEventTime();
    }

    @Override
    public float getMax() {
        return event.getX();
    }

    @Override
    public float getValueAt(int col) {
        return event.getX(col);
    }

    @Override
    public float getMin() {
        return event.getY();
    }

    @Override
    public float getScaledValue(int col) {
        return event.getY(col);
    }

    @Override
    public void reset() {
        event.recycle();
    }

    public ValueSource2 wrap(MotionEvent event) {
        this.event = MotionEvent.obtain(event);
        return this;
    }
}
