package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.obdera.oruxmaps.misviews.MapViewport;

import unnamed.Constraints;
import unnamed.MapSource;

/**
 * Turns the touches on a map view into map moves: a drag pans, a quick drag flings on, two
 * fingers zoom (pinch) and turn the map. The map is moved through the callback, which also says
 * which gestures are allowed.
 */
public class ActionCallbacks {

    /** The map the gestures move. */
    public interface Callback {
        Context getContext();

        boolean hasMapLoaded();

        boolean isMapMissing();

        MapSource getMapSource();

        int getMapIndex();

        int[] getMapOffset(int[] result);

        float getRelativeRotation();

        int[] screenToMap(int x, int y, int[] result);

        boolean isScrollEnabled();

        boolean isZoomEnabled();

        boolean isRotateEnabled();

        void setConstraints(Constraints constraints);

        void invalidateMapOverlays();

        void onGestureStart();

        void onGestureEnd();

        void onTouchReleased();

        /** A drag began; dx, dy is its first step in view pixels. */
        void onScroll(float dx, float dy);

        /** Moves the map by dx, dy view pixels (positive moves the map content up and left). */
        void scrollByDelta(float dx, float dy, boolean fling);

        void onScrollFinished();

        void onPanStart(float totalX, float totalY);

        void onPanMove(float totalX, float totalY);

        void onPanEnd(float totalX, float totalY);

        /** One step of a fling: dx, dy is the way the finger went since the last step. */
        boolean onFling(boolean isZoom, float vx, float vy, float dx, float dy);

        void onFlingStart(float velocityX, float velocityY, float scrollX, float scrollY);

        boolean onFlingEnd(float velocityX, float velocityY);

        void onFlingCancel();

        /** Asks for callback to be run at the next frame of the view. */
        void onComputedScroll(MapViewport.ComputedScrollCallback callback);

        void onComputedScrollEnd();

        /** Multiplies the zoom by factor. */
        void onZoomChange(float factor);

        void onZoomReset();

        void onScaleEnd(boolean isZoom);

        /** Turns the map by angle degrees. */
        void onRotate(float angle);
    }

    public final Callback callback;
    public Scroller scroller;
    public VelocityTracker velocity;
    public float lastX, lastY, totalX, totalY;
    public float lastSpan, lastAngle;
    public boolean scrolling, scaling, multiTouch;
    public float flingVX, flingVY;
    public int lastFlingX, lastFlingY;
    public final int touchSlop;
    public final int minFlingVelocity;

    public ActionCallbacks(Callback callback) {
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(callback.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        scroller = new Scroller(callback.getContext());
    }

    /** Friction of flings: larger stops them sooner. */
    public void setFriction(float friction) {
        scroller.setFriction(friction);
    }

    public boolean handleEvent(MotionEvent e) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    callback.onFlingCancel();
                }
                callback.onGestureStart();
                lastX = e.getX();
                lastY = e.getY();
                totalX = totalY = 0;
                scrolling = scaling = multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() == 2) {
                    multiTouch = true;
                    lastSpan = span(e);
                    lastAngle = angle(e);
                    lastX = midX(e);
                    lastY = midY(e);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left is followed from where it is.
                if (e.getPointerCount() == 2) {
                    int keep = e.getActionIndex() == 0 ? 1 : 0;
                    lastX = e.getX(keep);
                    lastY = e.getY(keep);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x, y;
                if (e.getPointerCount() >= 2) {
                    x = midX(e);
                    y = midY(e);
                    float s = span(e);
                    if (callback.isZoomEnabled() && lastSpan > 0 && s > 0) {
                        if (!scaling) {
                            scaling = true;
                            callback.onScroll(0, 0);
                        }
                        callback.onZoomChange(s / lastSpan);
                    }
                    lastSpan = s;
                    float a = angle(e);
                    if (callback.isRotateEnabled()) {
                        float d = a - lastAngle;
                        // Keeps the step within -180..180: 350 degrees is -10.
                        if (d > 180) d -= 360;
                        else if (d < -180) d += 360;
                        // The map is drawn turned by minus its angle, so it follows the fingers
                        // when the angle moves the other way.
                        if (d != 0) callback.onRotate(-d);
                    }
                    lastAngle = a;
                } else {
                    x = e.getX();
                    y = e.getY();
                }
                float dx = lastX - x, dy = lastY - y;
                lastX = x;
                lastY = y;
                totalX += dx;
                totalY += dy;
                if (!scrolling) {
                    if (Math.abs(totalX) < touchSlop && Math.abs(totalY) < touchSlop) break;
                    scrolling = true;
                    callback.onScroll(dx, dy);
                    callback.onPanStart(totalX, totalY);
                }
                if (callback.isScrollEnabled()) callback.scrollByDelta(dx, dy, false);
                callback.onPanMove(totalX, totalY);
                break;
            case MotionEvent.ACTION_UP:
                callback.onTouchReleased();
                if (scaling) callback.onScaleEnd(true);
                if (scrolling) {
                    callback.onPanEnd(totalX, totalY);
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity(), vy = velocity.getYVelocity();
                    if (!multiTouch && callback.isScrollEnabled()
                            && Math.max(Math.abs(vx), Math.abs(vy)) > minFlingVelocity) {
                        startFling(vx, vy);
                    } else {
                        callback.onScrollFinished();
                    }
                } else if (scaling) {
                    callback.onScrollFinished();
                }
                callback.onGestureEnd();
                velocity.recycle();
                velocity = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling || scaling) callback.onScrollFinished();
                callback.onGestureEnd();
                velocity.recycle();
                velocity = null;
                break;
        }
        return true;
    }

    private void startFling(float vx, float vy) {
        flingVX = vx;
        flingVY = vy;
        lastFlingX = lastFlingY = 0;
        scroller.fling(0, 0, (int) vx, (int) vy, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        callback.onFlingStart(vx, vy, 0, 0);
        callback.onComputedScroll(this::flingStep);
    }

    // One frame of the fling: the map follows the way the finger was going.
    private void flingStep() {
        if (scroller.computeScrollOffset() && !scroller.isFinished()) {
            int x = scroller.getCurrX(), y = scroller.getCurrY();
            float dx = x - lastFlingX, dy = y - lastFlingY;
            lastFlingX = x;
            lastFlingY = y;
            callback.onFling(false, flingVX, flingVY, dx, dy);
            callback.onComputedScroll(this::flingStep);
        } else {
            callback.onFlingEnd(flingVX, flingVY);
            callback.onComputedScrollEnd();
        }
    }

    private static float span(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    private static float midX(MotionEvent e) {
        return (e.getX(0) + e.getX(1)) / 2f;
    }

    private static float midY(MotionEvent e) {
        return (e.getY(0) + e.getY(1)) / 2f;
    }
}
