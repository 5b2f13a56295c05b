/*
 * Holds an instant as whole seconds plus a fractional second, counted from a fixed offset rather
 * than the Unix epoch, and converts it to and from Date.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Seconds are counted from 1989-12-31T00:00:00Z (631065600000 ms after the Unix epoch).
public class EpochDateTime {

    public long seconds;
    public double fraction;
    public static final Map namedValues = new HashMap();
    public static final long DEFAULT_VALUE = DateConstants.MIN_VALUE;

    static {
        namedValues.put(268435456L, "MIN");
    }

    public EpochDateTime(long seconds) {
        this.seconds = seconds;
        this.fraction = 0.0D;
    }

    public void addSeconds(long toAdd) {
        // Adds only while seconds is below the value that namedValues labels "MIN". At or above
        // that value the call is ignored.
        if (seconds < 268435456L) {
            this.seconds += toAdd;
        }
    }

    public Date toDate() {
        // Example: seconds 1 and fraction 0.5 give 1000 + 500 ms past the offset.
        long ms = Math.round(this.fraction * 1000.0D);
        return new Date(this.seconds * 1000L + ms + 631065600000L);
    }

    public Long getSeconds() {
        return this.seconds;
    }

    @Override
    public String toString() {
        return this.toDate().toString();
    }

    public EpochDateTime(Date myDate) {
        this.seconds = (myDate.getTime() - 631065600000L) / 1000L;
        // Java's remainder keeps the sign of the difference, so instants before the offset get a
        // negative fraction.
        this.fraction = (double) ((myDate.getTime() - 631065600000L) % 1000L) / 1000.0D;
    }
}
