/*
 * Takes a one-off snapshot of the battery at construction; a new instance is needed to see later
 * changes.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Battery level (percent) and charging state read once, when created, from the sticky battery
 * broadcast.
 */
public class BatteryStatus {
    private final double level;
    private final boolean charging;

    public BatteryStatus() {
        // Registering a null receiver only returns the last sticky battery intent and leaves no
        // receiver registered.
        Intent i = Aplicacion.instance.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i != null) {
            int l = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int s = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scaled to percent, e.g. 45 of scale 50 gives 90.0; a missing level or scale gives 0.
            level = l >= 0 && s > 0 ? l * 100.0 / s : 0.0;
            int st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery also counts as charging.
            charging = st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL;
        } else {
            level = 0.0;
            charging = false;
        }
    }

    public double getLevel() {
        return level;
    }

    public boolean isCharging() {
        return charging;
    }
}
