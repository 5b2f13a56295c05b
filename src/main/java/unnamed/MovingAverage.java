package unnamed;

/**
 * Average of the last values added (a window of 10); 0 before the first one.
 */
public class MovingAverage {
    private final double[] window = new double[10];
    private int count;
    private int next;
    private double sum;

    public MovingAverage() {
    }

    public synchronized void add(double v) {
        if (count == window.length) sum -= window[next];
        else count++;
        window[next] = v;
        sum += v;
        next = (next + 1) % window.length;
    }

    public synchronized double value() {
        return count == 0 ? 0 : sum / count;
    }
}
