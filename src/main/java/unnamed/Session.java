package unnamed;

/**
 * A playback session made by a {@link SessionFactory}.
 */
public interface Session {
}
