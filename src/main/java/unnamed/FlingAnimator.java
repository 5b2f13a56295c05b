/*
 * Drives timed map animations for scale, move, rotate, tilt and fling, selected by bits in mode.
 * fling and animateToWithInterpolator record the origin position, deltas and pivot, then
 * startAnimation stamps the end time and asks for a render. update runs each frame through the
 * callback, interpolates every active bit against the viewport, and either finishes or re-posts
 * itself after 10 ms. startPosition holds the position the animator last saw, and a change
 * reported against it cancels the run.
 */
package unnamed;

import java.util.logging.Logger;

public class FlingAnimator {
    public static final Logger LOG = Logger.getLogger(FlingAnimator.class.getName());
    public final MapController owner;
    public final MapPosition startPosition = new MapPosition();
    public final MapPosition originPosition = new MapPosition();
    public final MapPosition velocity = new MapPosition();
    public final DoublePoint currentPosition = new DoublePoint();
    public final DoublePoint targetPosition = new DoublePoint();
    public final DoublePoint flingVelocity = new DoublePoint();
    /**
     * Animation length in milliseconds, used as the divisor for progress in update.
     */
    public float duration = 500;
    /**
     * Time at which the animation ends, not when it began; startAnimation sets it to now plus
     * duration.
     */
    public long startTime = -1L;
    public Easing.Type interpolator = Easing.Type.LINEAR;
    // mode bits: 1 move, 2 scale, 4 rotate, 8 tilt, 16 fling
    public int mode = 0;
    /**
     * Posted by update to run the next frame; a cancelled run skips the update.
     */
    public Task callback = new Task() {
        @Override
        public int execute(boolean cancelled) {
            if (!cancelled) {
                FlingAnimator.this.update();
            }

            return 2;
        }
    };

    public FlingAnimator(MapController owner) {
        this.owner = owner;
    }

    public void startAnimation(float duration, int mode, Easing.Type interpolator) {
        // The start event fires only when no animation is running, so restarting a running one
        // does not announce a second start.
        if (!this.isAnimating()) {
            this.owner.events.fire(MapController.ANIMATION_START, this.owner.mapPosition);
        }

        this.startPosition.copy(this.originPosition);
        this.mode = mode;
        this.duration = duration;
        this.startTime = System.currentTimeMillis() + (long) duration;
        this.interpolator = interpolator;
        this.owner.requestRender();
    }

    public void fling(float vx, float vy, int minX, int maxX, int minY, int maxY) {
        ThreadChecker.check();
        // Squared speed is compared to avoid a square root; e.g. vx 40 and vy 20 give 1600 + 400 =
        // 2000, below 2048, so the fling is ignored.
        if (vx * vx + vy * vy < 2048.0F) {
            return;
        }
        this.owner.getMapPosition(this.originPosition);
        this.currentPosition.x = 0.0D;
        this.currentPosition.y = 0.0D;
        // Converts pixel velocity to density-independent units, e.g. at 320 dpi the factor is 0.5
        // and vx 1000 becomes 500 before clamping.
        float xScale = 160.0F / ScreenInfo.dpi;
        this.flingVelocity.x = vx * xScale;
        this.flingVelocity.y = vy * xScale;
        this.flingVelocity.x = MathUtils.clampToRange(this.flingVelocity.x, minX, maxX);
        this.flingVelocity.y = MathUtils.clampToRange(this.flingVelocity.y, minY, maxY);
        if (Double.isNaN(this.flingVelocity.x) || Double.isNaN(this.flingVelocity.y)) {
            LOG.fine("fling NaN!");
            return;
        }

        // Fling always runs 500 ms with sine-out easing and only the fling bit set.
        this.startAnimation(500, 16, Easing.Type.SINE_OUT);
    }

    public void animateTo(long pivotX, double x, float y, float dur) {
        this.animateToWithInterpolator(pivotX, x, y, dur, Easing.Type.LINEAR);
    }

    public void animateToWithInterpolator(long pivotX, double x, float y, float dur, Easing.Type itype) {
        ThreadChecker.check();
        this.owner.getMapPosition(this.startPosition);
        // During a running scale animation the factor applies to its end scale (origin plus
        // delta), so repeated zooms compound; otherwise it applies to the current scale.
        double targetScale = x * (this.mode == 2 ? this.originPosition.scale + this.velocity.scale : this.startPosition.scale);
        this.originPosition.copy(this.startPosition);
        double tmp = this.owner.viewport().limitScale(targetScale);
        // A limitScale result of 0 aborts without starting an animation.
        if (tmp == 0) {
            return;
        } else {
            this.velocity.scale = tmp - this.originPosition.scale;
            this.targetPosition.x = y;
            this.targetPosition.y = dur;
            // The first argument pivotX is what startAnimation receives as the duration, while y
            // and dur were stored above as the scale pivot.
            this.startAnimation(pivotX, 2, itype);
        }
    }

    public void finishAnimation() {
        this.mode = 0;
        this.targetPosition.x = 0;
        this.targetPosition.y = 0;
        this.owner.events.fire(MapController.ANIMATION_END, this.owner.mapPosition);
    }

    public double applyOffset(Viewport state, float zoom) {
        double scale = this.originPosition.scale + this.velocity.scale * zoom;
        // Scales the viewport relative to startPosition's scale around the stored pivot. The
        // return value is the current scale over the final scale, e.g. origin 2, delta 2, zoom 0.5
        // gives 3 / 4 = 0.75, which update uses to divide move offsets.
        state.scaleMap((float) (scale / this.startPosition.scale), (float) this.targetPosition.x, (float) this.targetPosition.y);
        return scale / (this.originPosition.scale + this.velocity.scale);
    }

    public MapPosition getDelta() {
        return this.velocity;
    }

    public boolean isAnimating() {
        return this.mode != 0;
    }

    /**
     * Advances the running animation by one frame and schedules the next one.
     */
    public void update() {
        if (this.mode == 0) {
            return;
        }

        long rem = this.startTime - FrameClock.frameTime;
        Viewport state = this.owner.viewport();
        if (state.getMapPosition(this.startPosition)) {
            LOG.fine("cancel anim - changed");
            this.finishAnimation();
        } else {
            // Progress runs from 1e-6 to 1, e.g. duration 500 with 250 ms remaining gives 1 -
            // 250/500 = 0.5; the small floor keeps the first frame non-zero.
            float progress = MathUtils.clamp(1.0F - (float) rem / this.duration, 1.0E-6F, 1.0F);
            float eased;
            if (this.interpolator != Easing.Type.LINEAR) {
                // Non-linear types scale progress into the long range Easing.ease expects, and the
                // result is clamped to 0..1.
                eased = MathUtils.clamp(Easing.ease(0L, (long) (progress * 9.223372E18F), 9.223372E18F, this.interpolator), 0.0F, 1.0F);
            } else {
                eased = progress;
            }

            double dz = 1.0D;
            if ((this.mode & 2) != 0) {
                dz = this.applyOffset(state, eased);
            }

            if ((this.mode & 1) != 0) {
                double x = this.originPosition.x + this.velocity.x * (eased / dz);
                double y = this.originPosition.y + this.velocity.y * (eased / dz);
                state.setMapCenter(x, y);
            }

            double cx;
            double cy;
            if ((this.mode & 16) != 0) {
                // The square root front-loads the fling, e.g. eased 0.25 becomes 0.5. Only the
                // change since the last frame is applied, so with flingVelocity.x 400, cx is 200
                // and the map moves 200 minus the previous offset.
                eased = (float) Math.sqrt(eased);
                cx = this.flingVelocity.x * (double) eased;
                cy = this.flingVelocity.y * (double) eased;
                if (cx - this.currentPosition.x != 0 || cy - this.currentPosition.y != 0) {
                    state.moveMap((float) (cx - this.currentPosition.x), (float) (cy - this.currentPosition.y));
                    this.currentPosition.x = cx;
                    this.currentPosition.y = cy;
                }
            }

            if ((this.mode & 4) != 0) {
                state.setRotation(this.originPosition.bearing + this.velocity.bearing * eased);
            }

            if ((this.mode & 8) != 0) {
                state.setTilt(this.originPosition.tilt + this.velocity.tilt * eased);
            }

            // Finishing clears mode, so after this frame the next update returns at once.
            if (rem <= 0L) {
                this.finishAnimation();
            }

            // A true result leads to a map update instead of another scheduled frame; otherwise
            // the callback runs again in 10 ms.
            if (state.getMapPosition(this.startPosition)) {
                this.owner.updateMap(true);
            } else {
                this.owner.postDelayed(this.callback, 10L);
            }

        }
    }
}
