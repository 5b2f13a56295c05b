/*
 * A DrawerLayout that can leave touches on chosen child views alone. When the flag is on, a touch
 * inside the visible area of any registered view is not intercepted, so the drawer does not take
 * that gesture from the child. Every other touch gets the normal drawer handling.
 * setInterceptTouchEventChildId sets the flag and the list together, and onInterceptTouchEvent
 * reads both on each touch.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.CollectionUtils;

public class AllowChildInterceptTouchEventDrawerLayout extends DrawerLayout {
    public boolean interceptChildren;
    public final List<View> childViews = new ArrayList<>();
    public final Rect visibleRect = new Rect();
    public final int[] windowLocation = new int[2];

    public AllowChildInterceptTouchEventDrawerLayout(Context context) {
        super(context);
    }

    public AllowChildInterceptTouchEventDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptChildren) {
            // The children's rectangles are in window coordinates; the touch is in this layout's own.
            getLocationInWindow(windowLocation);
            for (View view : childViews) {
                view.getGlobalVisibleRect(visibleRect);
                // Shifts the rectangle into this layout's coordinates. For example, with the
                // layout at window (0,100), a child whose global top is 150 ends up with a local
                // top of 50.
                visibleRect.offset(-windowLocation[0], -windowLocation[1]);
                if (visibleRect.contains((int) ev.getX(), (int) ev.getY())) {
                    // Returning false leaves the event to the child, so the drawer never begins a
                    // swipe from this spot.
                    return false;
                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setInterceptTouchEventChildId(boolean interceptChildren, View... views) {
        this.interceptChildren = interceptChildren;
        // The list is cleared even when the flag is turned off, so views from an earlier call do
        // not linger.
        this.childViews.clear();

        if (this.interceptChildren) {
            this.childViews.addAll(CollectionUtils.asList(views));
        }
    }
}
