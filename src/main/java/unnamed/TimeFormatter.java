package unnamed;

import java.util.Locale;

/**
 * Formats a duration in seconds as H:MM, or H:MM:SS when seconds are shown. The last three
 * characters are always ":" and two digits.
 */
public class TimeFormatter {
    private static final TimeFormatter INSTANCE = new TimeFormatter();

    public boolean seconds;

    public static TimeFormatter getInstance() {
        return INSTANCE;
    }

    public void setSeconds(boolean seconds) {
        this.seconds = seconds;
    }

    public String format(long totalSeconds) {
        if (totalSeconds < 0) totalSeconds = 0;
        long h = totalSeconds / 3600;
        long m = (totalSeconds / 60) % 60;
        if (seconds) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, totalSeconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", h, m);
    }
}
