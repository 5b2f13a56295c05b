package unnamed;

/**
 * One sample of a sensor series (heart rate, cadence): its value and time (epoch ms).
 */
public class SeriesPoint {
    public final int value;
    public final long time;

    public SeriesPoint(int value, long time) {
        this.value = value;
        this.time = time;
    }
}
