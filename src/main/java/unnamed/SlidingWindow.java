package unnamed;

import java.util.ArrayDeque;

/**
 * Average of the samples of the last duration milliseconds (a time window that slides with the
 * newest sample). Negative samples are not taken.
 */
public class SlidingWindow {
    private final ArrayDeque<Long> times = new ArrayDeque<>();
    private final ArrayDeque<Float> values = new ArrayDeque<>();
    private long duration = 30_000;
    private double sum;

    public synchronized void setDuration(long duration) {
        this.duration = duration;
    }

    public synchronized void add(long time, float value) {
        if (value < 0) return;
        times.addLast(time);
        values.addLast(value);
        sum += value;
        while (!times.isEmpty() && time - times.peekFirst() > duration) {
            times.removeFirst();
            sum -= values.removeFirst();
        }
    }

    public synchronized float average() {
        return values.isEmpty() ? 0f : (float) (sum / values.size());
    }

    public synchronized void clear() {
        times.clear();
        values.clear();
        sum = 0;
    }
}
