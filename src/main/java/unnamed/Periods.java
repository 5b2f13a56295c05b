package unnamed;

/**
 * The span between two instants, as used by the purchase check: from the current time to the time
 * a purchase was made.
 */
public class Periods {
    public final PeriodLimits start;
    public final PeriodLimits end;

    public Periods(PeriodLimits start, PeriodLimits end) {
        this.start = start;
        this.end = end;
    }

    public static Periods between(PeriodLimits start, PeriodLimits end) {
        return new Periods(start, end);
    }

    /**
     * Both ends must be known instants; a missing or negative one throws.
     */
    public void validate() {
        if (start == null || end == null || start.millis < 0 || end.millis < 0)
            throw new IllegalArgumentException("period limits not set");
    }
}
