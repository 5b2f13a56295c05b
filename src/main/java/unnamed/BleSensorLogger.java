package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth LE sensors of the settings, one logger per kind: the heart rate monitor
 * (heartMonitorLE; Heart Rate Measurement 0x2A37), the speed and cadence sensors (cscLE, cscLE2;
 * CSC Measurement 0x2A5B) and the power meter (cycleLE; Cycling Power Measurement 0x2A63). It
 * connects the devices, turns their notifications into the app's values (the heart rate through
 * HeartRateMonitor, which checks its zones and alarm) and puts the last readings into each
 * recorded point (sensor index 0 heart rate, 1 cadence, 3 speed, 4 power).
 */
public class BleSensorLogger extends AbstractTrackController implements ResultCallback2 {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    public static final UUID HEART_RATE = UUID.fromString("00002a37" + BASE);
    public static final UUID CSC = UUID.fromString("00002a5b" + BASE);
    public static final UUID POWER = UUID.fromString("00002a63" + BASE);
    private static final EnumMap<LoggerType, BleSensorLogger> LOGGERS = new EnumMap<>(LoggerType.class);

    /** The logger of a kind: HEARTLOGGER, CADENCESPEED or CYCLE_POWER. */
    public static synchronized BleSensorLogger get(LoggerType type) {
        BleSensorLogger logger = LOGGERS.get(type);
        if (logger == null) LOGGERS.put(type, logger = new BleSensorLogger(type));
        return logger;
    }

    public final LoggerType type;
    public final UUID measurement;
    public final List<BluetoothConnection> connections = new ArrayList<>();
    public final Handler handler = new Handler(Aplicacion.instance.getMainLooper(), this::onMessage);
    /** The last readings by sensor index (-1: none) and when they came. */
    public final float[] values = {-1, -1, -1, -1, -1};
    public final long[] times = new long[5];
    /** Revolutions and event times of the previous notification; the wheel's circumference (m). */
    public long wheelRevs = -1, crankRevs = -1;
    public int wheelTime, crankTime;
    public float wheelSize = 2f;
    public float distance;

    private BleSensorLogger(LoggerType type) {
        this.type = type;
        measurement = type == LoggerType.HEARTLOGGER ? HEART_RATE : type == LoggerType.CADENCESPEED ? CSC : POWER;
    }

    @Override
    public LoggerType getType() {
        return type;
    }

    /** The devices of the settings for this kind. */
    public List<String> addresses() {
        AppConfig c = Aplicacion.instance.config;
        if (type == LoggerType.HEARTLOGGER) return Arrays.asList(c.query);
        if (type == LoggerType.CYCLE_POWER) return Arrays.asList(c.zone);
        return c.value.equals(c.wordBreak) ? Arrays.asList(c.value) : Arrays.asList(c.value, c.wordBreak);
    }

    /** Connects the devices (again); the logger counts as started once one of them is connected. */
    @Override
    public void start(Object... args) {
        stop();
        serviceState = state = ServiceStateValue.STARTING;
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
        wheelSize = PrefsHelper.getFloat(prefs, "ant_rueda", 2f);
        if (type == LoggerType.HEARTLOGGER) HeartRateMonitor.getInstance().loadPreferences(prefs);
        for (String address : addresses()) {
            BluetoothConnection c = new BluetoothConnection(Aplicacion.instance, handler, protocol);
            connections.add(c);
            c.connect(address);
        }
        TrackLogger.getInstance().addStatsListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        for (BluetoothConnection c : connections) c.stop();
        connections.clear();
        handler.removeCallbacksAndMessages(null);
        TrackLogger.getInstance().removeStatsListener(this);
        Arrays.fill(values, -1);
        wheelRevs = crankRevs = -1;
    }

    /** Asks for the notifications of the measurement and of the battery level. */
    private final SensorProtocol.Listener protocol = new SensorProtocol.Listener() {
        @Override
        public List<UUID> characteristics() {
            return Arrays.asList(measurement, SensorProtocol.BATTERY);
        }

        @Override
        public boolean onValue(UUID characteristic, byte[] v, Handler h) {
            if (v == null || v.length == 0) return false;
            h.obtainMessage(SensorProtocol.BATTERY.equals(characteristic) ? 8887 : 8882, v[0] & 0xFF, 0, v).sendToTarget();
            return true;
        }
    };

    private boolean onMessage(Message msg) {
        int name = type == LoggerType.HEARTLOGGER ? R.string.graph_heart : type == LoggerType.CADENCESPEED ? R.string.qa_csc2 : R.string.qa_cycle2;
        Aplicacion app = Aplicacion.instance;
        if (serviceState == ServiceStateValue.CREATED) return true;
        if (msg.what == 8881 && msg.arg1 == 9993) {
            serviceState = state = ServiceStateValue.STARTED;
            app.progressNotifier.post(new StateEvent(this));
            app.showToastMessage(app.getString(R.string.connected_to_device, app.getString(name)), 1, 4);
        } else if (msg.what == 8882) {
            try {
                onMeasurement((byte[]) msg.obj);
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // shorter than its flags announce
            }
        } else if (msg.what == 8887 && type == LoggerType.HEARTLOGGER) {
            HeartRateMonitor.getInstance().batteryLevel = msg.arg1;
        } else if (msg.what == 8885 || msg.what == 8886) {
            // could not connect, or the link was lost: tried again in 20 s
            AlertUtils.playAlarm(app.config.notes);
            app.showToastMessage(app.getString(R.string.bt_con_lost_device, app.getString(name)), 1, 2);
            handler.postDelayed(this::reconnect, 20000L);
        }
        return true;
    }

    private void reconnect() {
        List<String> a = addresses();
        for (int i = 0; i < connections.size(); i++) {
            if (connections.get(i).getState() != 9993) connections.get(i).connect(a.get(i));
        }
    }

    /** A notification of the measurement characteristic (little-endian, as GATT defines it). */
    public void onMeasurement(byte[] v) {
        long now = System.currentTimeMillis();
        int flags = v[0] & 0xFF;
        if (type == LoggerType.HEARTLOGGER) {
            // flag 1: the rate is a uint16, else a uint8 (beats per minute)
            int bpm = (flags & 1) != 0 ? u16(v, 1) : v[1] & 0xFF;
            set(0, bpm, now);
            HeartRateMonitor.getInstance().addSample(bpm);
        } else if (type == LoggerType.CADENCESPEED) {
            // flag 1: wheel revolutions (uint32) and last wheel event (1/1024 s); flag 2: crank revolutions and last crank event
            int i = 1;
            if ((flags & 1) != 0) {
                wheel(u32(v, i), u16(v, i + 4), 1024, now);
                i += 6;
            }
            if ((flags & 2) != 0) crank(u16(v, i), u16(v, i + 2), now);
        } else {
            // flags (uint16) and the power (sint16, W), then each field a flag announces
            flags = u16(v, 0);
            set(4, (short) u16(v, 2), now);
            publish(DataRegistry.DataKeys.CYCLEPOWER, values[4], "%,.0f", " W");
            int i = 4;
            if ((flags & 1) != 0) i += 1; // pedal power balance
            if ((flags & 4) != 0) { // accumulated torque, 1/32 Nm
                publish(DataRegistry.DataKeys.CYCLETORQUE, u16(v, i) / 32f, "%,.1f", " Nm");
                i += 2;
            }
            if ((flags & 16) != 0) { // wheel revolutions, last wheel event (1/2048 s)
                wheel(u32(v, i), u16(v, i + 4), 2048, now);
                i += 6;
            }
            if ((flags & 32) != 0) {
                crank(u16(v, i), u16(v, i + 2), now);
                i += 4;
            }
            if ((flags & 64) != 0) { // extreme forces, N
                publish(DataRegistry.DataKeys.CYCLEMAX_FORCE, (short) u16(v, i), "%,.0f", " N");
                publish(DataRegistry.DataKeys.CYCLEMIN_FORCE, (short) u16(v, i + 2), "%,.0f", " N");
                i += 4;
            }
            if ((flags & 128) != 0) { // extreme torques, 1/32 Nm
                publish(DataRegistry.DataKeys.CYCLEMAX_TORQUE, (short) u16(v, i) / 32f, "%,.1f", " Nm");
                publish(DataRegistry.DataKeys.CYCLEMIN_TORQUE, (short) u16(v, i + 2) / 32f, "%,.1f", " Nm");
                i += 4;
            }
            // extreme angles (3 bytes), top and bottom dead spot angles (2 each), then the energy (kJ)
            i += ((flags & 256) != 0 ? 3 : 0) + ((flags & 512) != 0 ? 2 : 0) + ((flags & 1024) != 0 ? 2 : 0);
            if ((flags & 2048) != 0) publish(DataRegistry.DataKeys.CYCLEACCUM_ENERGY, u16(v, i), "%,.0f", " kJ");
        }
    }

    /** Speed (m/s) and distance from the wheel revolutions and event time (in 1/tick s). */
    private void wheel(long revs, int time, int tick, long now) {
        if (wheelRevs >= 0) {
            long dr = (revs - wheelRevs) & 0xFFFFFFFFL;
            int dt = (time - wheelTime) & 0xFFFF;
            distance += dr * wheelSize;
            if (dt > 0) set(3, wheelSize * dr * tick / dt, now);
            else if (now - times[3] >= 8000) set(3, 0, now);
        }
        wheelRevs = revs;
        wheelTime = time;
        AppConfig c = Aplicacion.instance.config;
        if (values[3] >= 0) publish(DataRegistry.DataKeys.ANTVELO, c.nestedStyle.convert(values[3]), "%,.1f", " " + c.uri);
        publish(DataRegistry.DataKeys.ANTDIST, distance * c.stepScale, "%,.2f", " " + c.contentDescription);
    }

    /** Cadence (rpm) from the crank revolutions and event time (1/1024 s). */
    private void crank(int revs, int time, long now) {
        if (crankRevs >= 0) {
            int dr = (revs - (int) crankRevs) & 0xFFFF;
            int dt = (time - crankTime) & 0xFFFF;
            if (dt > 0) set(1, 60f * 1024f * dr / dt, now);
            else if (now - times[1] >= 8000) set(1, 0, now);
        }
        crankRevs = revs;
        crankTime = time;
        if (values[1] >= 0) publish(DataRegistry.DataKeys.ANT_BIKE_CADENCE, values[1], "%,.0f",
                " " + Aplicacion.instance.getString(R.string.units_revolutionspm));
    }

    private void set(int index, float value, long now) {
        values[index] = value;
        times[index] = now;
    }

    private static void publish(DataRegistry.DataKeys key, double value, String format, String unit) {
        DataRegistry.DataField f = new DataRegistry.DataField(key);
        DisplayValues.format(f, value, format);
        f.unit = unit;
        Aplicacion.instance.broadcaster.publish(f);
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int i) {
        return u16(b, i) | ((long) u16(b, i + 2) << 16);
    }

    /** The readings of the last 8 s go into the recorded point. */
    @Override
    public void onResult(ElevationProfile profile, SensorTrackPoint p) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= 0 && now - times[i] < 8000) {
                p.setValue(i, values[i]);
                profile.series(i).add(values[i]);
            }
        }
    }
}
