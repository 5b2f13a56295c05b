/*
 * Mutable holder for one long time value, which starts at zero.
 */
package unnamed;

public class TimeHolder {
    public long time;
}
