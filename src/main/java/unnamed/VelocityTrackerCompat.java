/*
 * Wraps VelocityTracker so that velocity on any axis can be read on every API level. From API 34
 * the platform's per-axis method is used. Earlier versions use the X and Y getters, plus a
 * LegacyVelocityState kept per tracker for the event source checked in addMovement. Callers add
 * events through addMovement, then call computeCurrentVelocity, then getVelocity.
 */
package unnamed;

import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class VelocityTrackerCompat {
    /**
     * Weak keys let a tracker's legacy state go away once the tracker is unreachable, and the
     * synchronized wrapper covers access from several threads.
     */
    public static Map<VelocityTracker, LegacyVelocityState> trackerStates = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Direct calls to the per-axis methods; getVelocity calls getAxisVelocity only when the SDK is
     * 34 or higher.
     */
    public abstract static class AxisVelocityApi {
        public static float getAxisVelocity(VelocityTracker velocityTracker, int axis) {
            return velocityTracker.getAxisVelocity(axis);
        }

        public static float getAxisVelocityWithPointer(VelocityTracker velocityTracker, int axis, int pointerId) {
            return velocityTracker.getAxisVelocity(axis, pointerId);
        }

        public static boolean isAxisSupported(VelocityTracker velocityTracker, int axis) {
            return velocityTracker.isAxisSupported(axis);
        }
    }

    public static void addMovement(VelocityTracker velocityTracker, MotionEvent motionEvent) {
        velocityTracker.addMovement(motionEvent);
        // Before API 34 axes other than X/Y are tracked here for rotary encoder events
        if (Build.VERSION.SDK_INT < 34 && motionEvent.getSource() == 4194304) {
            // Legacy state is created on the first matching event for a tracker.
            if (!trackerStates.containsKey(velocityTracker)) {
                trackerStates.put(velocityTracker, new LegacyVelocityState());
            }
            ((LegacyVelocityState) trackerStates.get(velocityTracker)).addMovement(motionEvent);
        }
    }

    public static void computeCurrentVelocity(VelocityTracker velocityTracker, int units) {
        // Float.MAX_VALUE as the maximum means the velocity is not capped.
        computeCurrentVelocityWithMax(velocityTracker, units, Float.MAX_VALUE);
    }

    public static void computeCurrentVelocityWithMax(VelocityTracker velocityTracker, int units, float maxVelocity) {
        velocityTracker.computeCurrentVelocity(units, maxVelocity);
        // Legacy state exists only for trackers that received matching events below API 34; other
        // trackers skip this step.
        LegacyVelocityState trackerState = getTrackerState(velocityTracker);
        if (trackerState != null) {
            trackerState.computeCurrentVelocity(units, maxVelocity);
        }
    }

    public static float getVelocity(VelocityTracker velocityTracker, int axis) {
        if (Build.VERSION.SDK_INT >= 34) {
            return AxisVelocityApi.getAxisVelocity(velocityTracker, axis);
        }
        // Axis 0 is X and axis 1 is Y, and both are served by the platform tracker on every
        // version.
        if (axis == 0) {
            return velocityTracker.getXVelocity();
        }
        if (axis == 1) {
            return velocityTracker.getYVelocity();
        }
        LegacyVelocityState trackerState = getTrackerState(velocityTracker);
        if (trackerState != null) {
            return trackerState.getAxisVelocity(axis);
        }
        // Any other axis with no recorded legacy state reports zero velocity.
        return 0.0f;
    }

    public static LegacyVelocityState getTrackerState(VelocityTracker velocityTracker) {
        return (LegacyVelocityState) trackerStates.get(velocityTracker);
    }
}
