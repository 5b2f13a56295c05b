/*
 * Shares one registration of the device step-counter sensor among any number of StepListener
 * objects through a singleton. The first listener added registers the sensor, or shows a short
 * message when the device has none. Removing the last listener unregisters it. Each sensor event
 * turns the sensor's running total into the steps since the previous event. A fresh baseline is
 * taken after each new registration, so the first event after it reports zero.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.HashSet;

public class StepCounterTracker implements SensorEventListener {

    public static final SensorManager sensorManager =
            (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);

    /**
     * INSTANCE is built by class initialization the first time Holder is used, which happens on
     * the first getInstance call.
     */
    public abstract static class Holder {
        public static final StepCounterTracker INSTANCE = new StepCounterTracker();
        public static StepCounterTracker getInstance() {
            return INSTANCE;
        }
    }

    public static StepCounterTracker getInstance() {
        return Holder.getInstance();
    }

    public final HashSet listeners = new HashSet<StepListener>();

    public int previousCount;
    /**
     * Set again on each first registration, so the next event resets previousCount instead of
     * subtracting a total left over from an earlier session.
     */
    public boolean baselineNeeded = true;

    public interface StepListener {
        void onStep(int n);
    }

    public void addListener(StepListener listener){
        if (listeners.isEmpty()){
            baselineNeeded = true;
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            else Aplicacion.instance.showMessage(R.string.no_stps, Toast.LENGTH_SHORT, 3);
        }
        listeners.add(listener);
    }

    public void removeListener(StepListener listener){
        if (listeners.isEmpty()) return;
        listeners.remove(listener);
        if (listeners.isEmpty())
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception ignored){}
    }

    @Override
    public void onSensorChanged(SensorEvent event){
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // the sensor reports a running total; listeners get the steps since the previous event
            int currentCount = (int) event.values[0];
            // Example: a first event of 1200 sets the baseline and reports 0, and a following
            // event of 1207 reports 7.
            if (baselineNeeded){
                previousCount = currentCount;
                baselineNeeded = false;
            }
            int n = currentCount - previousCount;
            previousCount = currentCount;
            for (Object listener : listeners)
                ((StepListener) listener).onStep(n);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
