package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Hardware the device offers to the app.
 */
public final class DeviceFeatures {

    private DeviceFeatures() {
    }

    /** True when the device has a barometer (pressure sensor), so barometric altitude can be used. */
    public static boolean isSupported() {
        SensorManager sm = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }
}
