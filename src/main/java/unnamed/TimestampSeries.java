package unnamed;

import java.util.Arrays;

/**
 * A growing list of times (ms), one for each sample of a {@link SampleSeries}.
 */
public class TimestampSeries {
    public long[] values = new long[16];
    public int size;

    public TimestampSeries() {
    }

    public void add(long time) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = time;
    }

    public int size() {
        return size;
    }

    public long get(int index) {
        return values[index];
    }
}
