package unnamed;

/**
 * How a loaded image replaces the placeholder: a cross-fade of the given length.
 */
public class FadeTransitions {
    public final int durationMs;

    public FadeTransitions(int durationMs) {
        this.durationMs = durationMs;
    }

    public static FadeTransitions crossFade(int durationMs) {
        return new FadeTransitions(durationMs);
    }
}
