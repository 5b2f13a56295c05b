package unnamed;

/**
 * Counts the app's screens that are in the foreground: a screen reports when it is resumed and
 * when it is paused. While the count is above zero the app is in use.
 */
public class ActivityMonitor {
    public int resumed;

    public synchronized void activityResumed() {
        resumed++;
    }

    public synchronized void activityPaused() {
        if (resumed > 0) resumed--;
    }

    public synchronized boolean isInForeground() {
        return resumed > 0;
    }
}
