package unnamed;

import java.nio.ByteBuffer;

/**
 * Packs a point's sensor readings into the trkptsen blob: the number of values, the values, then
 * their times (as many as values, or none). decode gives the values followed by the times, the
 * array SensorTrackPoint.setSensorValues takes.
 */
public final class FloatArrayCodec {

    private FloatArrayCodec() {
    }

    public static byte[] encode(float[] values, float[] times) {
        int n = values != null ? values.length : 0;
        int m = times != null ? Math.min(times.length, n) : 0;
        ByteBuffer bb = ByteBuffer.allocate(8 + 4 * (n + m));
        bb.putInt(n);
        bb.putInt(m);
        for (int i = 0; i < n; i++) bb.putFloat(values[i]);
        for (int i = 0; i < m; i++) bb.putFloat(times[i]);
        return bb.array();
    }

    /** Null or a short blob gives an empty array. */
    public static float[] decode(byte[] data) {
        if (data == null || data.length < 8) return new float[0];
        ByteBuffer bb = ByteBuffer.wrap(data);
        int n = bb.getInt();
        int m = bb.getInt();
        if (n < 0 || m < 0 || data.length < 8 + 4 * (n + m)) return new float[0];
        float[] out = new float[n + m];
        for (int i = 0; i < out.length; i++) out[i] = bb.getFloat();
        return out;
    }
}
