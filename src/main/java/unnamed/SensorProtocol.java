package unnamed;

import android.os.Handler;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * What the Bluetooth LE environment sensors (barometer, thermometer, hygrometer) send and how it
 * reaches BaroTempeSensor: message 8882 with arg2 the packet type and obj the packet, message 8887
 * with arg1 the battery level. Packet types: 1 pressure (4 bytes, big-endian, hundredths of hPa),
 * 3 temperature (2 bytes, big-endian, tenths of °C), 4 temperature (signed 16-bit little-endian,
 * hundredths of °C) followed by the relative humidity (16-bit little-endian, %).
 */
public class SensorProtocol {

    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    /** Environmental Sensing: pressure (uint32, 0.1 Pa), temperature (sint16, 0.01 °C), humidity (uint16, 0.01 %). */
    public static final UUID PRESSURE = UUID.fromString("00002a6d" + BASE);
    public static final UUID TEMPERATURE = UUID.fromString("00002a6e" + BASE);
    public static final UUID HUMIDITY = UUID.fromString("00002a6f" + BASE);
    /** Battery level (uint8, %). */
    public static final UUID BATTERY = UUID.fromString("00002a19" + BASE);
    /** Thermo-hygrometers of the LYWSD03 kind: sint16 0.01 °C, uint8 %, uint16 mV. */
    public static final UUID TEMP_HUMIDITY = UUID.fromString("ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6");
    /** The descriptor that switches notifications on. */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902" + BASE);

    /** Turns characteristic values into messages for the sensor's handler. */
    public static class Listener {
        private int lastTemperature = Integer.MIN_VALUE;

        public Listener() {
        }

        /** The characteristics whose notifications are wanted. */
        public List<UUID> characteristics() {
            return Arrays.asList(PRESSURE, TEMPERATURE, HUMIDITY, TEMP_HUMIDITY, BATTERY);
        }

        /** Sends the message for a value to the handler; false when the value isn't understood. */
        public boolean onValue(UUID characteristic, byte[] v, Handler handler) {
            if (v == null || handler == null) return false;
            if (PRESSURE.equals(characteristic) && v.length >= 4) {
                long decipascal = (v[0] & 0xFFL) | ((v[1] & 0xFFL) << 8) | ((v[2] & 0xFFL) << 16) | ((v[3] & 0xFFL) << 24);
                int pa = (int) (decipascal / 10);
                byte[] p = {(byte) (pa >> 24), (byte) (pa >> 16), (byte) (pa >> 8), (byte) pa};
                handler.obtainMessage(8882, p.length, 1, p).sendToTarget();
                return true;
            }
            if (TEMPERATURE.equals(characteristic) && v.length >= 2) {
                lastTemperature = ByteUtils.readInt(v, 0);
                send4(handler, lastTemperature, 0);
                return true;
            }
            if (HUMIDITY.equals(characteristic) && v.length >= 2) {
                if (lastTemperature == Integer.MIN_VALUE) return false;
                int hum = (ByteUtils.readShort(v, 0) & 0xFFFF) / 100;
                send4(handler, lastTemperature, hum);
                return true;
            }
            if (TEMP_HUMIDITY.equals(characteristic) && v.length >= 3) {
                lastTemperature = ByteUtils.readInt(v, 0);
                send4(handler, lastTemperature, v[2] & 0xFF);
                return true;
            }
            if (BATTERY.equals(characteristic) && v.length >= 1) {
                handler.obtainMessage(8887, v[0] & 0xFF, 0).sendToTarget();
                return true;
            }
            return false;
        }

        private static void send4(Handler handler, int hundredths, int humidity) {
            byte[] p = {(byte) hundredths, (byte) (hundredths >> 8), (byte) humidity, (byte) (humidity >> 8)};
            handler.obtainMessage(8882, p.length, 4, p).sendToTarget();
        }
    }
}
