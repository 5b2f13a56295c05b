/*
 * Intercepts a touch that starts near the bottom edge of the first child, then, while the finger
 * moves, sets that child's height to the finger's y so the other child gets the rest; on release
 * or cancel it ends the drag and calls resizeListener.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical layout of two parts whose border the user drags to give one more room than the
 * other. When a drag ends the listener is told, so the parts can fit their content again.
 */
public class SplitView extends LinearLayout {
    public Runnable resizeListener;
    private boolean dragging;
    private float touchSlop;

    public SplitView(Context context) {
        this(context, null);
    }

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Both the grab zone around the border and the least height either part can be dragged to:
        // 24 dp, e.g. 48 px at density 2.
        touchSlop = 24f * context.getResources().getDisplayMetrics().density;
    }

    public void setOnResizeFinalizeListener(Runnable listener) {
        this.resizeListener = listener;
    }

    private View first() {
        // Null with fewer than two children, so no drag starts until both parts exist.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View first = first();
        if (first != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && Math.abs(ev.getY() - first.getBottom()) < touchSlop) {
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        View first = first();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (first != null) {
                    // The height is clamped to leave touchSlop on both sides: in a 1000 px view
                    // with touchSlop 48, a finger at y 10 gives 48 and at y 990 gives 952.
                    int h = (int) Math.max(touchSlop, Math.min(getHeight() - touchSlop, ev.getY()));
                    LayoutParams lp = (LayoutParams) first.getLayoutParams();
                    lp.height = h;
                    // Zero weight makes the fixed height apply instead of a share of the leftover
                    // space.
                    lp.weight = 0;
                    first.setLayoutParams(lp);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (resizeListener != null) resizeListener.run();
                return true;
            default:
                return true;
        }
    }
}
