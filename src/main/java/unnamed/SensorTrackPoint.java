package unnamed;

import java.util.Arrays;

/**
 * A track point with sensor readings, one per sensor index (0 heart rate, 1 cadence, 2 temperature,
 * 3 speed, ...). An index without a reading holds -1 (-273.16 for the temperature), the values
 * ElevationProfile does not count. The readings go to the database as the trkptsen blob
 * (FloatArrayCodec), without times.
 */
public class SensorTrackPoint extends TrackPoint {
    public static final int TEMPERATURE = 2;

    public float[] sensorValues;
    public float[] sensorTimes;

    public SensorTrackPoint(double lon, double lat, float elevation, long time) {
        super(lon, lat, elevation, time);
    }

    public boolean hasSensors() {
        return sensorValues != null && sensorValues.length > 0;
    }

    public float[] getSensorValues() {
        return sensorValues;
    }

    public float[] getSensorTimes() {
        return sensorTimes;
    }

    public void setSensorValues(float[] values) {
        this.sensorValues = values;
    }

    public void setValue(int index, float value) {
        setSensorValue(index, value);
    }

    /** Sets the reading of one sensor index, growing the array as needed. */
    public void setSensorValue(int index, float value) {
        if (sensorValues == null || sensorValues.length <= index) {
            int old = sensorValues == null ? 0 : sensorValues.length;
            float[] grown = sensorValues == null ? new float[index + 1] : Arrays.copyOf(sensorValues, index + 1);
            for (int i = old; i < grown.length; i++) {
                grown[i] = i == TEMPERATURE ? -273.16f : -1f;
            }
            sensorValues = grown;
        }
        sensorValues[index] = value;
    }
}
