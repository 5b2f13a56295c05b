/*
 * Contract for an interpolator with a duration, a finished flag and a mapping from input to
 * output.
 */
package unnamed;

public interface TimedInterpolator {
    boolean isFinished();
    float getDuration();
    float getInterpolation(float input);
}
