package unnamed;

/** How a decoded image is fitted into the requested size. */
public enum ScalingPolicy {
    CENTER_OUTSIDE, CENTER_INSIDE, FIT_CENTER, CIRCLE
}
