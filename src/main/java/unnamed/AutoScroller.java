/*
 * Drives automatic scrolling of a target view while a touch rests near or beyond its edges.
 * onTouch turns each down or move position into a velocity per axis through computeTargetVelocity,
 * computeInterpolatedEdge and computeEdgeValue, and stores it in the shared ScrollState. When no
 * scroll is active and a subclass reports the target can move that way, startAnimation launches
 * ScrollRunnable. The runnable re-posts itself every animation frame and feeds eased pixel deltas
 * to scrollTargetBy until the ramp-down ends or scrolling is no longer possible. The flags active,
 * started and scheduled coordinate the touch calls with the runnable, and an up or cancel event
 * calls requestStop.
 */
package unnamed;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public abstract class AutoScroller implements View.OnTouchListener {
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public final View target;
    public final ScrollState scroller = new ScrollState();
    public final Interpolator interpolator = new AccelerateInterpolator();
    /**
     * Edge mode read by computeEdgeValue: 0 and 1 weigh touches inside the edge zone, 1 also gives
     * full strength outside the view while active, and 2 weighs only touches past the view's
     * start.
     */
    public int edge;
    /**
     * Cap in pixels on the edge zone size; in this and every other two-slot array here, index 0 is
     * horizontal and 1 is vertical.
     */
    public float maxValues[] = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
    /**
     * Edge zone size as a fraction of the touched view's size; the default 0.2 gives a 20 px zone
     * on a 100 px view.
     */
    public float minValues[] = new float[]{0.0f, 0.0f};
    /**
     * Set on each down event; the runnable clears it and sends a single cancel to the target just
     * before the first scroll step of the gesture.
     */
    public boolean sendCancel;
    public float relativeVelocity[] = new float[]{0.0f, 0.0f};
    public float minVelocity[] = new float[]{0.0f, 0.0f};
    public float maxVelocity[] = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
    /**
     * True from startAnimation until the runnable stops, or until requestStop runs before the
     * first step; onTouch launches a new animation only while this is false.
     */
    public boolean enabled;
    /**
     * Set by startAnimation and cleared by the runnable's first run, which is where
     * scroller.start() resets the timing.
     */
    public boolean active;
    /**
     * Cleared on each down; once a gesture's first animation is launched, later launches in the
     * same gesture skip activationDelay.
     */
    public boolean started;
    public boolean scheduled;
    public Runnable runnable;
    public boolean consuming;
    public int activationDelay;

    public AutoScroller(View view) {
        this.target = view;
        final float dens = Resources.getSystem().getDisplayMetrics().density;
        // Converts dp per second to whole pixels: at density 2, 1575 becomes 3150 and 315 becomes
        // 630, which the setters store as 3.15 and 0.63 px per ms.
        int maxVel = (int) (1575f * dens + 0.5f);
        int minVel = (int) (315f * dens + 0.5f);
        this.setMaxVelocity(maxVel, maxVel);
        this.setMinVelocity(minVel, minVel);
        this.setEdgeType(1);
        this.setMaxValues(Float.MAX_VALUE, Float.MAX_VALUE);
        this.setMinValues(0.2f, 0.2f);
        this.setRelativeVelocity(1.0f, 1.0f);
        // A touch must stay for one tap timeout before the first scroll step, so a plain tap near
        // an edge does not scroll.
        this.setActivationDelay(tapTimeout);
        this.setRampUpDuration(500);
        this.setRampDownDuration(500);
    }

    public static float clampFloat(float value, float min, float max) {
        // The max bound is tested first, so if min exceeds max, values above max still return max.
        if (value > max)
            return max;
        if (value < min)
            return min;
        return value;
    }

    public static int clampInt(int value, int min, int max) {
        if (value > max)
            return max;
        if (value < min)
            return min;
        return value;
    }

    public void cancelTargetTouch() {
        long upTime = SystemClock.uptimeMillis();
        // Action 3 is ACTION_CANCEL; the event is dispatched straight to the target's onTouchEvent
        // and then recycled, because obtain takes it from a shared pool.
        MotionEvent cancel = MotionEvent.obtain(upTime, upTime, 3, 0.0f, 0.0f, 0);
        this.target.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Example at density 1 with a 100 px view: an edge value of -0.5625 and a relative velocity of
     * 0.001 give 0.05625, which is raised to the 0.315 minimum and negated to -0.315 px/ms. Any
     * nonzero edge value therefore scrolls at least at minVelocity.
     */
    public final float computeTargetVelocity(int direction, float coordinate, float srcSize, float dstSize) {
        float velocity;
        float edgeValue = this.computeInterpolatedEdge(this.minValues[direction], srcSize, this.maxValues[direction], coordinate);
        if (edgeValue == 0.0f) {
            return 0.0f;
        }
        float relative = this.relativeVelocity[direction];
        float min = this.minVelocity[direction];
        float max = this.maxVelocity[direction];
        float scaledVelocity = relative * dstSize;
        if (edgeValue > 0.0f) {
            velocity = edgeValue * scaledVelocity;
            return AutoScroller.clampFloat(velocity, min, max);
        }
        velocity = -AutoScroller.clampFloat(-edgeValue * scaledVelocity, min, max);
        return velocity;
    }

    /**
     * Returns 1 at coordinate 0, falling linearly to 0 at size; coordinate 5 with size 20 gives
     * 0.75. A size of zero returns 0 before any division.
     */
    public final float computeEdgeValue(float coordinate, float size) {
        if (size == 0.0f) {
            return 0.0f;
        }
        switch (this.edge) {
            case 0:
            case 1: {
                if (!(coordinate < size)) break;
                if (coordinate >= 0.0f) {
                    return 1.0f - coordinate / size;
                }
                // A touch before the view's start (negative coordinate) gives full strength only
                // in mode 1 and only while a scroll is already active.
                if (!this.active || this.edge != 1) break;
                return 1.0f;
            }
            case 2: {
                if (!(coordinate < 0.0f)) break;
                // Grows with the distance past the start: -10 with size 20 gives 0.5, and values
                // above 1 are limited later by computeInterpolatedEdge.
                return coordinate / -size;
            }
        }
        return 0.0f;
    }

    public final float computeInterpolatedEdge(float relativeEdge, float size, float maxEdge, float coordinate) {
        // The edge zone is the fraction times the size, capped at maxEdge; 0.2 of 100 px gives 20.
        float edgeSize = AutoScroller.clampFloat(relativeEdge * size, 0.0f, maxEdge);
        float leading = this.computeEdgeValue(coordinate, edgeSize);
        // Measures the far edge by mirroring the coordinate, so the result is negative near the
        // start and positive near the end. Example: coordinate 5 in 100 gives 0 - 0.75 = -0.75,
        // which AccelerateInterpolator's default curve turns into -0.5625.
        float value = this.computeEdgeValue(size - coordinate, edgeSize) - leading;
        float interpolated = 0.0f;
        if (value < 0.0f) {
            interpolated = this.interpolator.getInterpolation(-value);
            interpolated = -interpolated;
        } else if (value > 0.0f) {
            interpolated = this.interpolator.getInterpolation(value);
        } else {
            return 0.0f;
        }
        return AutoScroller.clampFloat(interpolated, -1.0f, 1.0f);
    }

    public final void requestStop() {
        // Before the runnable's first run there is nothing to ramp down, so clearing active makes
        // that pending run return at once; otherwise a ramp-down starts and active stays true
        // until the runnable sees it finish.
        if (this.started) {
            this.active = false;
        } else {
            this.scroller.stopScrolling();
        }
    }

    public AutoScroller setActivationDelay(int delay) {
        this.activationDelay = delay;
        return this;
    }

    public AutoScroller setEdgeType(int type) {
        this.edge = type;
        return this;
    }

    public AutoScroller setEnabled(boolean enable) {
        // Only a change from enabled to disabled stops a running scroll.
        if (this.enabled && !enable) {
            this.requestStop();
        }
        this.enabled = enable;
        return this;
    }

    public AutoScroller setMaxValues(float horizontal, float vertical) {
        this.maxValues[0] = horizontal;
        this.maxValues[1] = vertical;
        return this;
    }

    public AutoScroller setMaxVelocity(float horizontal, float vertical) {
        // Stored per millisecond because ScrollState.update multiplies the velocity by elapsed
        // milliseconds.
        this.maxVelocity[0] = horizontal / 1000.0f;
        this.maxVelocity[1] = vertical / 1000.0f;
        return this;
    }

    @Override
    public boolean onTouch(View target, MotionEvent event) {
        if (!this.enabled) {
            return false;
        }
        // Masked actions: 0 is down, 2 is move, 1 is up, 3 is cancel.
        switch (event.getActionMasked()) {
            // Down resets the per-gesture flags and then falls through so the first position also
            // sets the velocity.
            case 0: {
                this.sendCancel = true;
                this.scheduled = false;
            }
            // fall through
            case 2: {
                // The edge weight uses the size of the touched view, while the speed scales with
                // the size of the scrolled target.
                float vx = this.computeTargetVelocity(0, event.getX(), target.getWidth(), this.target.getWidth());
                float vy = this.computeTargetVelocity(1, event.getY(), target.getHeight(), this.target.getHeight());
                this.scroller.setVelocity(vx, vy);
                if (this.active || !this.canScroll()) break;
                this.startAnimation();
                break;
            }
            case 3:
            case 1: {
                this.requestStop();
                break;
            }
        }
        // Reports the event as handled only while consuming is set and a scroll is active.
        return this.consuming && this.active;
    }

    public AutoScroller setMinVelocity(float horizontal, float vertical) {
        this.minVelocity[0] = horizontal / 1000.0f;
        this.minVelocity[1] = vertical / 1000.0f;
        return this;
    }

    public AutoScroller setRampDownDuration(int duration) {
        this.scroller.setRampDownDuration(duration);
        return this;
    }

    public AutoScroller setRampUpDuration(int duration) {
        this.scroller.setRampUpDuration(duration);
        return this;
    }

    public AutoScroller setMinValues(float horizontal, float vertical) {
        this.minValues[0] = horizontal;
        this.minValues[1] = vertical;
        return this;
    }

    public AutoScroller setRelativeVelocity(float horizontal, float vertical) {
        // A fraction of the target's size per second, stored per millisecond: 1.0 on a 100 px
        // target gives 0.1 px/ms at full edge strength.
        this.relativeVelocity[0] = horizontal / 1000.0f;
        this.relativeVelocity[1] = vertical / 1000.0f;
        return this;
    }

    public boolean canScroll() {
        ScrollState scroller = this.scroller;
        // Each direction is the sign of the velocity; a zero velocity gives 0/0 = NaN, which the
        // int cast turns into 0, so that axis is skipped.
        int directionY = scroller.getDirectionY();
        int directionX = scroller.getDirectionX();
        return (directionY != 0 && this.canTargetScrollVertically(directionY)) ||
                (directionX != 0 && this.canTargetScrollHorizontally(directionX));
    }

    public abstract boolean canTargetScrollHorizontally(int direction);

    public abstract boolean canTargetScrollVertically(int direction);

    public final void startAnimation() {
        // One runnable is created lazily and reused, so a re-post never leaves two copies looping.
        if (this.runnable == null) {
            this.runnable = new ScrollRunnable();
        }
        this.active = true;
        this.started = true;
        // Runs the first step at once when a launch already happened in this gesture or when the
        // delay is zero or negative; otherwise waits activationDelay.
        if (this.scheduled || this.activationDelay <= 0) {
            this.runnable.run();
        } else {
            ViewHelper.postOnAnimationDelayed(this.target, this.runnable, this.activationDelay);
        }
        this.scheduled = true;
    }

    public abstract void scrollTargetBy(int deltaX, int deltaY);

    /**
     * Timing state for one scroll: start() opens a ramp-up, stopScrolling() opens a ramp-down, and
     * update() turns the current ramp and elapsed time into pixel deltas.
     */
    public static class ScrollState {
        public int effectDuration;
        public int deltaY;
        public int deltaX;
        public float relativeScale;
        public int rampDownDuration;
        public int rampUpDuration;
        public float edgeVelocityX;
        public float edgeVelocityY;
        /**
         * Zero means start() has not run yet; update() refuses to work in that state.
         */
        public long lastUpdate = 0L;
        public long startTime = Long.MIN_VALUE;
        /**
         * Stays negative until stopScrolling runs, so computeRampValue keeps the ramp-up branch.
         */
        public long stopTime = -1L;

        /**
         * Ramp-up maps 0 to rampUpDuration onto 0 to 0.5; with 500 ms, 250 ms after start gives
         * 0.25. After a stop, the value runs from 1 - relativeScale to 1 over effectDuration, so a
         * stop at 0.25 continues from 0.75.
         */
        public final float computeRampValue(long time) {
            if (time < this.startTime) {
                return 0.0f;
            }
            if (this.stopTime >= 0L && time >= this.stopTime) {
                float elapsed = (float) (time - this.stopTime) / this.effectDuration;
                float progress = AutoScroller.clampFloat(elapsed, 0.0f, 1.0f);
                return 1.0f - this.relativeScale + this.relativeScale * progress;
            }
            float elapsed = (float) (time - this.startTime) / this.rampUpDuration;
            return AutoScroller.clampFloat(elapsed, 0.0f, 1.0f) * 0.5f;
        }

        public final float parabola(float value) {
            // Equals 0 at 0 and at 1 and peaks at 1 when the input is 0.5, so the ramp from 0 to
            // 0.5 speeds up and the ramp from 0.5 to 1 slows down; 0.25 and 0.75 both give 0.75.
            return -4.0f * value * value + 4.0f * value;
        }

        public void update() {
            if (this.lastUpdate == 0L) {
                throw new RuntimeException("Cannot compute scroll delta before calling start()");
            }
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            float ramp = this.computeRampValue(currentTime);
            float interpolation = this.parabola(ramp);
            long diff = currentTime - this.lastUpdate;
            this.lastUpdate = currentTime;
            // Example: 16 ms at full speed (ramp 0.5 gives 1) with a velocity of 0.63 px/ms gives
            // 10.08, and the cast truncates toward zero to 10.
            float scrollAmount = (float) diff * interpolation;
            this.deltaX = (int) (this.edgeVelocityX * scrollAmount);
            this.deltaY = (int) (this.edgeVelocityY * scrollAmount);
        }

        public int getDeltaY() {
            return this.deltaY;
        }

        public boolean isFinished() {
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            // Finished only after a stop and once effectDuration more milliseconds have passed.
            return this.stopTime > 0L && currentTime > (this.stopTime + (long) this.effectDuration);
        }

        public void stopScrolling() {
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            // The ramp-down lasts no longer than the scroll has run, capped at rampDownDuration:
            // after 200 ms with a 500 ms cap it lasts 200 ms.
            this.effectDuration = AutoScroller.clampInt((int) (currentTime - this.startTime), 0, this.rampDownDuration);
            // Read before stopTime is replaced, so it captures the ramp reached at the moment of
            // stopping.
            this.relativeScale = this.computeRampValue(currentTime);
            this.stopTime = currentTime;
        }

        public void setRampDownDuration(int duration) {
            this.rampDownDuration = duration;
        }

        public void setRampUpDuration(int duration) {
            this.rampUpDuration = duration;
        }

        public void setVelocity(float x, float y) {
            this.edgeVelocityX = x;
            this.edgeVelocityY = y;
        }

        public void start() {
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
            this.stopTime = -1L;
            // Aligning lastUpdate with startTime makes the first update measure time from this
            // call.
            this.lastUpdate = this.startTime;
            this.relativeScale = 0.5f;
            this.deltaX = 0;
            this.deltaY = 0;
        }

        public int getDirectionX() {
            return (int) (this.edgeVelocityX / Math.abs(this.edgeVelocityX));
        }

        public int getDeltaX() {
            return this.deltaX;
        }

        public int getDirectionY() {
            return (int) (this.edgeVelocityY / Math.abs(this.edgeVelocityY));
        }
    }

    public class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            // A stop requested before this first run, or a finished ramp-down, ends the loop here
            // without re-posting.
            if (!AutoScroller.this.active) {
                return;
            }
            if (AutoScroller.this.started) {
                AutoScroller.this.started = false;
                AutoScroller.this.scroller.start();
            }
            ScrollState scroller = AutoScroller.this.scroller;
            // Clearing active here lets the next move event launch a fresh animation.
            if (scroller.isFinished() || !AutoScroller.this.canScroll()) {
                AutoScroller.this.active = false;
                return;
            }
            if (AutoScroller.this.sendCancel) {
                AutoScroller.this.sendCancel = false;
                AutoScroller.this.cancelTargetTouch();
            }
            scroller.update();
            int deltaX = scroller.getDeltaX();
            int deltaY = scroller.getDeltaY();
            AutoScroller.this.scrollTargetBy(deltaX, deltaY);
            // Re-posts for the next animation frame; the loop ends only through the returns above.
            ViewHelper.postOnAnimation(AutoScroller.this.target, this);
        }
    }
}
