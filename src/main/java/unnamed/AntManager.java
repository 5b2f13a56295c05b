package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.AntInterface;

import java.util.EnumMap;

/**
 * The ANT+ sensors of AntLogger: one channel per sensor kind, opened by connect with the device
 * id and the running totals to carry on from, and the decoding of the 8-byte broadcast data pages
 * of each ANT+ device profile into the callback's readings. The radio comes from the ANT service
 * (AntInterface); without it a connect reports ADAPTER_NOT_DETECTED.
 */
public class AntManager {

    /** The sensor kinds, one channel each. */
    public enum SensorKind {
        PULSOMETRO, PODOMETRO, BIKE_CADENCIA, BIKE_VELOCIDAD, BIKE_CAD_VELO, TEMPERATURA, BIKE_POWER
    }

    /** Why a channel failed. */
    public enum ErrorKind {
        ADAPTER_NOT_DETECTED, DEPENDENCY_NOT_INSTALLED, CHANNEL_LOST
    }

    /** Readings and channel events, delivered on the main thread. */
    public interface SensorCallback {
        void onBatteryStatus(SensorKind kind, SensorValue value);

        void onConnected(SensorKind kind);

        void onError(ErrorKind error, SensorKind kind);

        /** Speed (km/h), distance (m), stride count and cadence (strides per minute) of a podometer. */
        void onStrideData(float speed, float distance, long strides, float cadence);

        /** Cadence (rpm), speed (km/h), distance (m) and wheel revolutions of a bike sensor. */
        void onCadenceData(float cadence, float speed, float distance, long revolutions);

        void onHeartRate(int bpm);

        void onTemperature(float celsius);

        void onPowerData(float power, float torque, float cadence, float speed, float distance, float accTorque, long revolutions,
                         long accPower, int events, float wheelTorque, float crankTorque, float wheel, float slope);
    }

    private static AntManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EnumMap<SensorKind, Channel> channels = new EnumMap<>(SensorKind.class);
    private SensorCallback callback;

    private AntManager(Context context) {
        this.context = context;
    }

    public static synchronized AntManager getInstance(Context context) {
        if (instance == null) instance = new AntManager(context);
        return instance;
    }

    public void setCallback(SensorCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the channel of a sensor. params[0] is the device id (0 pairs with any device); the
     * rest seed the running totals: podometer distance and strides; bike distance, revolutions
     * and wheel circumference (m); power revolutions, distance, accumulated torque, accumulated
     * power and wheel circumference. Returns false when the parameters can't be read.
     */
    public boolean connect(SensorKind kind, String[] params) {
        Channel ch = new Channel();
        try {
            ch.deviceId = Integer.parseInt(params[0]);
            switch (kind) {
                case PODOMETRO:
                    ch.distance = Float.parseFloat(params[1]);
                    ch.count = Long.parseLong(params[2]);
                    break;
                case BIKE_CADENCIA:
                case BIKE_VELOCIDAD:
                case BIKE_CAD_VELO:
                    ch.distance = Float.parseFloat(params[1]);
                    ch.count = Long.parseLong(params[2]);
                    ch.wheel = Float.parseFloat(params[3]);
                    break;
                case BIKE_POWER:
                    ch.count = Long.parseLong(params[1]);
                    ch.distance = Float.parseFloat(params[2]);
                    ch.accTorque = Float.parseFloat(params[3]);
                    ch.accPower = Long.parseLong(params[4]);
                    ch.wheel = Float.parseFloat(params[5]);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            return false;
        }
        synchronized (channels) {
            channels.put(kind, ch);
        }
        if (!AntInterface.hasAntSupport(context)) {
            // The failure is reported once the caller has set its callback.
            handler.post(() -> {
                if (isConnected(kind) && callback != null) callback.onError(ErrorKind.ADAPTER_NOT_DETECTED, kind);
            });
        }
        return true;
    }

    public boolean isConnected(SensorKind kind) {
        synchronized (channels) {
            return channels.containsKey(kind);
        }
    }

    public void close(SensorKind kind) {
        synchronized (channels) {
            channels.remove(kind);
        }
    }

    public void closeAll() {
        synchronized (channels) {
            channels.clear();
        }
    }

    /**
     * A broadcast data page of 8 bytes received on the channel of a sensor. Decodes it with the
     * rules of the sensor's ANT+ device profile and passes the readings to the callback.
     */
    void onBroadcastData(SensorKind kind, byte[] page) {
        Channel ch;
        synchronized (channels) {
            ch = channels.get(kind);
        }
        SensorCallback cb = callback;
        if (ch == null || cb == null || page == null || page.length < 8) return;
        if (!ch.connected) {
            ch.connected = true;
            cb.onConnected(kind);
        }
        int pageNumber = u8(page, 0) & 0x7F;
        // Common page 82: battery status (the heart rate monitor has its own page 7; the combined
        // speed and cadence sensor sends no page number).
        if (pageNumber == 82 && kind != SensorKind.PULSOMETRO && kind != SensorKind.BIKE_CAD_VELO) {
            cb.onBatteryStatus(kind, SensorValue.ofBattery(-1, (u8(page, 7) >> 4) & 0x07, batteryVolts(page[6], page[7])));
            return;
        }
        switch (kind) {
            case PULSOMETRO:
                // Every page carries the computed heart rate in byte 7; page 7 has the battery.
                if (pageNumber == 7) {
                    cb.onBatteryStatus(kind, SensorValue.ofBattery(u8(page, 1), (u8(page, 3) >> 4) & 0x07, batteryVolts(page[2], page[3])));
                }
                cb.onHeartRate(u8(page, 7));
                break;
            case TEMPERATURA:
                // Page 1: current temperature, signed, 0.01 °C, in bytes 6-7.
                if (pageNumber == 1) cb.onTemperature(s16(page, 6) / 100f);
                break;
            case PODOMETRO:
                decodeStride(ch, pageNumber, page, cb);
                break;
            case BIKE_CADENCIA:
                decodeCadence(ch, u16(page, 4), u16(page, 6), cb);
                break;
            case BIKE_VELOCIDAD:
                decodeSpeed(ch, u16(page, 4), u16(page, 6), cb, -1f);
                break;
            case BIKE_CAD_VELO: {
                // Combined sensor: cadence time and revolutions in bytes 0-3, speed in 4-7.
                float rpm = cadenceRpm(ch, u16(page, 0), u16(page, 2));
                decodeSpeed(ch, u16(page, 4), u16(page, 6), cb, rpm);
                break;
            }
            case BIKE_POWER:
                decodePower(ch, pageNumber, page, cb);
                break;
        }
    }

    /** Stride based speed and distance monitor: pages 1 and 2. */
    private void decodeStride(Channel ch, int pageNumber, byte[] page, SensorCallback cb) {
        if (pageNumber == 1) {
            // Distance: byte 3 integer metres, upper nibble of byte 4 sixteenths; 256 m roll-over.
            float dist = u8(page, 3) + (u8(page, 4) >> 4) / 16f;
            float speed = ((u8(page, 4) & 0x0F) + u8(page, 5) / 256f) * 3.6f;
            int strides = u8(page, 6);
            if (ch.lastDistance >= 0) {
                float d = dist - ch.lastDistance;
                if (d < 0) d += 256f;
                ch.distance += d;
                int s = strides - ch.lastCount;
                if (s < 0) s += 256;
                ch.count += s;
            }
            ch.lastDistance = dist;
            ch.lastCount = strides;
            cb.onStrideData(speed, ch.distance, ch.count, ch.cadence);
        } else if (pageNumber == 2) {
            // Cadence: byte 3 integer, upper nibble of byte 4 sixteenths, strides per minute.
            ch.cadence = u8(page, 3) + (u8(page, 4) >> 4) / 16f;
            float speed = ((u8(page, 4) & 0x0F) + u8(page, 5) / 256f) * 3.6f;
            cb.onStrideData(speed, ch.distance, ch.count, ch.cadence);
        }
    }

    /** Cadence sensor: event time (1/1024 s) and cumulative crank revolutions. */
    private void decodeCadence(Channel ch, int time, int revs, SensorCallback cb) {
        float rpm = cadenceRpm(ch, time, revs);
        cb.onCadenceData(rpm, -1f, -1f, -1);
    }

    private float cadenceRpm(Channel ch, int time, int revs) {
        float rpm = -1f;
        if (ch.lastCadTime >= 0) {
            int dt = (time - ch.lastCadTime) & 0xFFFF;
            int dr = (revs - ch.lastCadRevs) & 0xFFFF;
            if (dt > 0) rpm = 60f * 1024f * dr / dt;
            else if (dr == 0) rpm = ch.lastRpm;
        }
        ch.lastCadTime = time;
        ch.lastCadRevs = revs;
        if (rpm >= 0) ch.lastRpm = rpm;
        return rpm;
    }

    /** Speed sensor: event time (1/1024 s) and cumulative wheel revolutions. */
    private void decodeSpeed(Channel ch, int time, int revs, SensorCallback cb, float rpm) {
        float speed = -1f;
        if (ch.lastTime >= 0) {
            int dt = (time - ch.lastTime) & 0xFFFF;
            int dr = (revs - ch.lastRevs) & 0xFFFF;
            ch.count += dr;
            ch.distance += dr * ch.wheel;
            if (dt > 0) speed = ch.wheel * dr * 1024f / dt * 3.6f;
        }
        ch.lastTime = time;
        ch.lastRevs = revs;
        cb.onCadenceData(rpm, speed, ch.distance, ch.count);
    }

    /** Bike power: page 0x10 standard power only, page 0x11 wheel torque. */
    private void decodePower(Channel ch, int pageNumber, byte[] page, SensorCallback cb) {
        if (pageNumber == 0x10) {
            int events = u8(page, 1);
            int cadence = u8(page, 3);
            int accPower = u16(page, 4);
            int power = u16(page, 6);
            if (ch.lastPowerAcc >= 0) ch.accPower += (accPower - ch.lastPowerAcc) & 0xFFFF;
            ch.lastPowerAcc = accPower;
            cb.onPowerData(power, -1f, cadence == 0xFF ? -1f : cadence, -1f, ch.distance, ch.accTorque, ch.count, ch.accPower, events,
                    -1f, -1f, ch.wheel, 0f);
        } else if (pageNumber == 0x11) {
            int events = u8(page, 1);
            int ticks = u8(page, 2);
            int cadence = u8(page, 3);
            int period = u16(page, 4);
            int accTorque = u16(page, 6);
            float speed = -1f;
            float torque = -1f;
            float power = -1f;
            if (ch.lastEvents >= 0) {
                int de = (events - ch.lastEvents) & 0xFF;
                int dp = (period - ch.lastPeriod) & 0xFFFF;
                int dt = (accTorque - ch.lastTorque) & 0xFFFF;
                int dticks = (ticks - ch.lastTicks) & 0xFF;
                ch.count += dticks;
                ch.distance += dticks * ch.wheel;
                ch.accTorque += dt / 32f;
                if (de > 0 && dp > 0) {
                    // Wheel period in 1/2048 s and torque in 1/32 Nm per event.
                    double omega = 2 * Math.PI * de * 2048.0 / dp;
                    torque = dt / (32f * de);
                    power = (float) (torque * omega);
                    speed = ch.wheel * de * 2048f / dp * 3.6f;
                }
            }
            ch.lastEvents = events;
            ch.lastPeriod = period;
            ch.lastTorque = accTorque;
            ch.lastTicks = ticks;
            cb.onPowerData(power, torque, cadence == 0xFF ? -1f : cadence, speed, ch.distance, ch.accTorque, ch.count, ch.accPower, events,
                    torque, -1f, ch.wheel, 0f);
        }
    }

    private static float batteryVolts(byte fraction, byte coarse) {
        int c = (coarse & 0x0F);
        if (c == 0x0F) return -1f;
        return c + (fraction & 0xFF) / 256f;
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static int s16(byte[] b, int i) {
        return (short) u16(b, i);
    }

    /** State of one open channel. */
    private static class Channel {
        int deviceId;
        boolean connected;
        float distance;
        long count;
        float wheel = 2f;
        float cadence;
        float accTorque;
        long accPower;
        float lastDistance = -1f;
        int lastCount;
        int lastTime = -1;
        int lastRevs;
        int lastCadTime = -1;
        int lastCadRevs;
        float lastRpm;
        int lastPowerAcc = -1;
        int lastEvents = -1;
        int lastPeriod;
        int lastTorque;
        int lastTicks;

    }
}
