package unnamed;

public class PeriodLimits {
    // One end of a time span, in epoch milliseconds.
    public final long millis;

    public PeriodLimits(long millis) {
        this.millis = millis;
    }
}
