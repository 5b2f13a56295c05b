package unnamed;

import java.util.Locale;

/**
 * A battery report of a sensor: level in percent (-1 when not sent), the status code of the ANT+
 * battery pages (1 new, 2 good, 3 ok, 4 low, 5 critical) and the voltage (-1 when not sent).
 * toString gives the text the dashboard shows.
 */
public class SensorValue {
    private static final String[] STATUS = {"?", "New", "Good", "Ok", "Low", "Critical", "?", "Invalid"};

    public final int level;
    public final int status;
    public final float volts;

    private SensorValue(int level, int status, float volts) {
        this.level = level;
        this.status = status;
        this.volts = volts;
    }

    public static SensorValue ofBattery(int level, int status, float volts) {
        return new SensorValue(level, status & 0x07, volts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(STATUS[status]);
        if (level >= 0 && level <= 100) sb.append(' ').append(level).append('%');
        if (volts >= 0) sb.append(String.format(Locale.US, " %.2f V", volts));
        return sb.toString();
    }
}
