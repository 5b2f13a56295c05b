package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Forwards touch events from a trigger view to another touch-aware popup view.
 * <p>
 * Forwarding behavior is defined by overriding
 * {@link #getPopup()} and {@link #onForwardingStarted()}.
 */
public abstract class ForwardingListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /** Source view whose touches can start popup forwarding. */
    public final View view;

    /**
     * True while this gesture's events are sent to the popup instead of the source view.
     */
    public boolean forwarding;

    public int activePointerId;

    /** Scroll slop used when deciding whether the touch has moved outside the trigger. */
    public final float touchSlop;

    /** Tap timeout used before disabling parent interception. */
    public final int tapTimeout;

    /** Timeout used before forwarding a long-press gesture. */
    public final int longPressTimeout;

    /** Queued parent-interception callback for the current touch stream. */
    public Runnable disallowRunnable;

    /** Queued long-press forwarding callback for the current touch stream. */
    public Runnable longPressRunnable;

    /** Reused screen-offset buffer for coordinate transforms between views. */
    public final int[] screenOffset = new int[2];

    public ForwardingListener(View view) {
        this.view = view;
        view.setLongClickable(true);
        // Lets detaching clear forwarding and queued callbacks.
        view.addOnAttachStateChangeListener(this);

        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getTapTimeout();

        // Use a medium-press timeout. Halfway between tap and long-press.
        longPressTimeout = (tapTimeout + ViewConfiguration.getLongPressTimeout()) / 2;
    }

    public abstract PopupHelper getPopup();

    public abstract boolean onForwardingStarted();

    /**
     * Returns whether the given point lies within the view's bounds, extended by the slop.
     */
    public static boolean isInsideView(View view, float x, float y, float slop) {
        // Coordinates are view-local. The slop widens the bounds on all four sides.
        final float tolerance = -slop;
        return x >= tolerance && y >= tolerance
                && x < ((view.getRight() - view.getLeft()) + slop)
                && y < ((view.getBottom() - view.getTop()) + slop);
    }

    /** Cancels any queued tap/long-press callbacks for the current gesture. */
    public final void cancelScheduled() {
        if (longPressRunnable != null) {
            view.removeCallbacks(longPressRunnable);
        }
        if (disallowRunnable != null) {
            view.removeCallbacks(disallowRunnable);
        }
    }

    /**
     * Always returns true, so in onTouch a failed forward dismisses the popup and ends forwarding.
     */
    public boolean dismissPopup() {
        final PopupHelper popup = getPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        return true;
    }

    /**
     * Starts forwarding once the long-press timeout has elapsed.
     */
    public void forwardLongPress() {
        cancelScheduled();

        final View src = view;
        if (!src.isEnabled() || src.isLongClickable()) {
            // Ignore long-click if the view can handle it.
            return;
        }

        if (!onForwardingStarted()) {
            return;
        }

        // Assumes the view is attached, since getParent() is not null-checked here.
        src.getParent().requestDisallowInterceptTouchEvent(true);

        // Don't inherit the state of the source item.
        final long now = SystemClock.uptimeMillis();
        // A synthetic cancel clears the source view's pressed or long-press state.
        final MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        src.onTouchEvent(e);
        e.recycle();

        forwarding = true;
    }

    /**
     * Forwards the current gesture event to the active popup, if any.
     */
    public final boolean forwardToPopup(MotionEvent event) {
        boolean handled = false;

        final View srcView = view;
        final PopupHelper popup = getPopup();
        if (popup != null && popup.isShowing()) {
            final PopupContentView destView = (PopupContentView) popup.getContentView();
            if (destView != null && destView.isShown()) {
                // Convert event to destination-local coordinates.
                final MotionEvent requestEvent = MotionEvent.obtainNoHistory(event);
                // Maps between views through screen coordinates. screenOffset is shared, so this
                // is meant for one thread.
                offsetToScreen(srcView, requestEvent);
                offsetFromScreen(destView, requestEvent);

                // Forward converted event to destination view, then recycle it.
                handled = destView.onForwardedTouch(requestEvent, activePointerId);
                requestEvent.recycle();

                // Always cancel forwarding when the touch stream ends.
                final int action = event.getActionMasked();
                final boolean keepForwarding = (action != MotionEvent.ACTION_UP) && (action != MotionEvent.ACTION_CANCEL);

                return handled && keepForwarding;
            }
        }
        return handled;
    }

    /**
     * Tracks the touch stream on the source view by scheduling parent-intercept and long-press handling.
     */
    public final boolean handleTouchStart(MotionEvent event) {
        final View v = view;
        if (!v.isEnabled()) return false;

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The pointer id from ACTION_DOWN identifies the finger tracked in later moves.
                activePointerId = event.getPointerId(0);
                if (disallowRunnable == null) {
                    disallowRunnable = new DisallowParentInterceptRunnable();
                }
                // Both callbacks are created once and reused on every ACTION_DOWN.
                v.postDelayed(disallowRunnable, tapTimeout);
                if (longPressRunnable == null) {
                    longPressRunnable = new LongPressRunnable();
                }
                v.postDelayed(longPressRunnable, longPressTimeout);
                // Returns false so the source view still handles ordinary taps.
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelScheduled();
                return false;
            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = event.findPointerIndex(activePointerId);
                // A pointer that is no longer in the event has index -1, and its move is ignored.
                if (activePointerIndex >= 0) {
                    final float x = event.getX(activePointerIndex);
                    final float y = event.getY(activePointerIndex);
                    // Leaving the slop-extended bounds starts forwarding and stops parent
                    // interception right away.
                    if (!isInsideView(v, x, y, touchSlop)) {
                        cancelScheduled();
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                return false;
        }
        return false;
    }

    public final boolean offsetToScreen(View view, MotionEvent event) {
        final int[] offset = screenOffset;
        view.getLocationOnScreen(offset);
        event.offsetLocation(offset[0], offset[1]);
        return true;
    }

    public final boolean offsetFromScreen(View view, MotionEvent event) {
        final int[] offset = screenOffset;
        view.getLocationOnScreen(offset);
        event.offsetLocation(-offset[0], -offset[1]);
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final boolean wasForwarding = forwarding;
        boolean forwarding;
        if (wasForwarding) {
            forwarding = forwardToPopup(event) || !dismissPopup();
        } else {
            // && makes onForwardingStarted run only when handleTouchStart returns true.
            forwarding = handleTouchStart(event) && onForwardingStarted();
            if (forwarding) {
                // Don't inherit the state of the source item.
                final long now = SystemClock.uptimeMillis();
                final MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                this.view.onTouchEvent(e);
                e.recycle();
            }
        }
        this.forwarding = forwarding;
        // Also returns true for the event that ends forwarding, so the final UP or CANCEL is
        // consumed.
        return forwarding || wasForwarding;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Resets gesture state so a reattached view starts clean.
        forwarding = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (disallowRunnable != null) {
            view.removeCallbacks(disallowRunnable);
        }
    }

    public class DisallowParentInterceptRunnable implements Runnable {
        @Override
        public void run() {
            // The parent may be null by the time the delayed callback runs.
            final ViewParent parent = view.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            forwardLongPress();
        }
    }
}
