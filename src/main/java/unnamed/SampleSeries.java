package unnamed;

import java.util.Arrays;

/**
 * A growing list of float samples (sensor values read in time order).
 */
public class SampleSeries {
    public float[] values = new float[16];
    public int size;

    public SampleSeries() {
    }

    public void add(float value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int size() {
        return size;
    }

    public float get(int index) {
        return values[index];
    }
}
