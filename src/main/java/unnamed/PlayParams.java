package unnamed;

/**
 * Parameters of a playback session.
 */
public class PlayParams {
}
