package unnamed;

/**
 * The clock a playback session follows.
 */
public interface MediaClock {
}
