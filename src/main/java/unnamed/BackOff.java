package unnamed;

/**
 * How long to wait before trying a failed request again; {@link #STOP} means give up.
 */
public interface BackOff {
    long STOP = -1L;

    /** Never waits and never retries. */
    BackOff DEFAULT = () -> STOP;

    long nextBackOffMillis();
}
