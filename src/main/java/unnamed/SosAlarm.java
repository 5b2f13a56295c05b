package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The barometric pressure (hPa) of an external sensor, and whether the device has a pressure
 * sensor of its own.
 */
public class SosAlarm {
    public static SosAlarm instance;

    public double pressure;
    public boolean external;
    public boolean available;

    public static synchronized SosAlarm getInstance() {
        if (instance == null) {
            instance = new SosAlarm();
        }
        return instance;
    }

    /** Whether the device has a pressure sensor. */
    public static boolean check() {
        SensorManager sm = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    /** A reading from an external sensor; available false when the sensor stops. */
    public synchronized void update(double pressure, boolean external, boolean available) {
        this.pressure = pressure;
        this.external = external;
        this.available = available;
        // the external sensor's reading is shown in the user's unit ("barometer_units")
        if (external && available) {
            DataRegistry.DataField field = new DataRegistry.DataField(DataRegistry.DataKeys.BAROMETRO_BT);
            DisplayValues.format(field, pressure * Aplicacion.instance.config.pressureFactor, "%,.1f");
            field.unit = " " + Aplicacion.instance.config.pressureUnit;
            Aplicacion.instance.broadcaster.publish(field);
        }
    }
}
