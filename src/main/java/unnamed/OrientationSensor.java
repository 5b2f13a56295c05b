/*
 * Turns rotation-vector sensor events into azimuth, pitch and roll in degrees for a set of
 * listeners. The shared instance from getInstance registers with the sensor manager when the first
 * listener is added and unregisters when the last is removed, both under the object's lock. Each
 * event builds a rotation matrix, remaps its axes for surfaceRotation, converts it to angles and
 * passes them to a snapshot of the listeners. The matrix and angle arrays are reused across
 * events.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashSet;

/**
 * The device's orientation from the rotation-vector sensor, in degrees (azimuth 0..360 from
 * north, pitch, roll), corrected for the screen rotation. The sensor is listened to while at least
 * one listener is added.
 */
public class OrientationSensor implements SensorEventListener {
    public static OrientationSensor instance;

    public interface OrientationListener {
        void onOrientationChanged(float azimuth, float pitch, float roll);
    }

    public final HashSet<OrientationListener> listeners = new HashSet<>();
    public final float[] rotation = new float[9];
    public final float[] remapped = new float[9];
    public final float[] angles = new float[3];
    /**
     * Only ROTATION_90, ROTATION_180 and ROTATION_270 change the axes; any other value leaves them
     * as they are.
     */
    public int surfaceRotation = Surface.ROTATION_0;

    public static synchronized OrientationSensor getInstance() {
        if (instance == null) {
            instance = new OrientationSensor();
        }
        return instance;
    }

    public SensorManager sensorManager() {
        return (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void addListener(OrientationListener listener) {
        if (listener == null) return;
        // Registration happens only on the step from empty to one, so adding the same listener
        // again never registers twice. Without a rotation-vector sensor the listener is still kept
        // but never called.
        if (listeners.isEmpty()) {
            SensorManager sm = sensorManager();
            Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor != null) {
                sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(OrientationListener listener) {
        // Unregisters only when a listener really was removed and none remain.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            SensorManager sm = sensorManager();
            if (sm != null) {
                sm.unregisterListener(this);
            }
        }
    }

    /** The screen rotation (Surface.ROTATION_*) the readings are corrected for. */
    public void setSurfaceRotation(int rotation) {
        this.surfaceRotation = rotation;
    }

    public void setDisplayRotation(int rotation) {
        setSurfaceRotation(rotation);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        int x = SensorManager.AXIS_X;
        int y = SensorManager.AXIS_Y;
        // For a screen turned 90°, the device's Y axis serves as the new X and minus X as the new
        // Y, so the angles follow the screen rather than the device.
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
                break;
            default:
                break;
        }
        SensorManager.remapCoordinateSystem(rotation, x, y, remapped);
        SensorManager.getOrientation(remapped, angles);
        // getOrientation gives -π..π; adding 360 before the modulo maps -90° to 270°, while 30°
        // stays 30°.
        float azimuth = (float) ((Math.toDegrees(angles[0]) + 360.0) % 360.0);
        float pitch = (float) Math.toDegrees(angles[1]);
        float roll = (float) Math.toDegrees(angles[2]);
        OrientationListener[] copy;
        // The copy is taken under the lock and the listeners are called outside it, so a callback
        // may add or remove listeners without a ConcurrentModificationException.
        synchronized (this) {
            copy = listeners.toArray(new OrientationListener[0]);
        }
        for (OrientationListener l : copy) {
            l.onOrientationChanged(azimuth, pitch, roll);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
