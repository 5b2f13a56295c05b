/*
 * Runs one shared controller for a Bluetooth barometer, thermometer and hygrometer. A main-thread
 * Handler receives messages from a BluetoothConnection and routes them to parseData, the
 * connection notices or the battery update. parseData decodes the payload by message type, sends
 * pressure to SosAlarm and stores temperature and humidity, which updateValues pushes to the
 * DataRegistry at most once a second. start, stop, pause and resume move serviceState between
 * CREATED, PAUSED and STARTED and open or close the connection, while publishState saves whether
 * the sensor is active so restoreState can restart it. onResult also writes recent temperatures
 * into track points and the elevation profile.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.DataRegistry.DataField;
import unnamed.DataRegistry.DataKeys;
import unnamed.ServiceState.LoggerType;
import unnamed.ServiceState.ServiceStateValue;

/**
 * Manages a Bluetooth barometer, thermometer and hygrometer sensor
 */
public class BaroTempeSensor  extends AbstractTrackController implements ResultCallback2 {

    /**
     * Registry that receives the formatted values; each DataField is filled and pushed only while
     * its key is registered there.
     */
    public final DataRegistry dataManager;
    public final DataField temperatureValue;
    public final DataField humidityValue;
    public final DataField batteryValue;

    /**
     * The value -273.16 marks that no reading exists: onResult ignores values not above it, and
     * stop restores it.
     */
    public float temperature;
    public float humidity;
    public Handler handler;
    /**
     * Time in ms of the last registry push; it limits updateValues to one push per second and lets
     * onResult drop readings older than 40 s.
     */
    public long lastUpdate;
    public Reader2 connection;
    // Singleton pattern
    public static abstract class Holder{
        /**
         * Built when Holder is first initialized, that is on the first getInstance call, not when
         * BaroTempeSensor itself loads.
         */
        public static final BaroTempeSensor INSTANCE=new BaroTempeSensor();

        public static BaroTempeSensor getInstance(){
            return INSTANCE;
        }
    }

    /**
     * Returns the unique BaroTempeSensor instance
     *
     * @return Unique instance
     */
    public static BaroTempeSensor getInstance(){
        return Holder.getInstance();
    }

    /**
     * Constructor
     */
    public BaroTempeSensor() {
        // Read from the application instance, so Aplicacion.instance must exist before the first
        // getInstance call.
        this.dataManager = Aplicacion.instance.broadcaster;
        this.temperatureValue = new DataField(DataKeys.TEMPERATURA_BT);
        this.humidityValue= new DataField(DataKeys.HUMEDAD_RELATIVA_BT);
        this.batteryValue= new DataField(DataKeys.BATERIA_BT);
        this.temperature=-273.16f;
        applySettings();
    }

    /**
     * Restarts the sensor from its saved state
     */
    private void startSensor() {
        // Handler for the Bluetooth sensor data
        if (this.handler == null) {
            this.createHandler();
        }

        // Registers this controller
        this.controllerRegistry.register(this);
        this.context.config.btSensorEnabled = true;

        // Connects with the Bluetooth device
        if (this.connection == null) {
            // The connection is built with the Handler created above and posts its messages to it,
            // so the Handler step must come first.
            this.connection = new BluetoothConnection(this.context, this.handler, new SensorProtocol.Listener());
        }
        // Connects right away only in background mode
        if (this.context.config.backgroundMode) {
            this.connection.setSource(this.context.config.unitLabel);
        }
        // Registers for events from TrackLogger
        TrackLogger.getInstance().addStatsListener(this);
        // A restored sensor starts out PAUSED rather than STARTED; resume moves it to STARTED when
        // not in background mode.
        this.serviceState = ServiceStateValue.PAUSED;
        this.publishStateAsync();
        this.context.progressNotifier.dispatch(new StateEvent(this));
    }

    /**
     * Reconnects to the device while the sensor is enabled
     */
    private void reconnect() {
        // btSensorEnabled is tested first: stop clears it together with connection, so a retry
        // posted before stop ends here without touching the null connection. The call is also
        // skipped when the connection already reports 9993, the value the handler treats as
        // connected.
        if (this.context.config.btSensorEnabled && this.connection.getState() != 9993) {
            this.connection.setSource(this.context.config.unitLabel);
        }
    }

    /**
     * Notify if the Bluetooth service is lost
     */
    private void notifyConnectionLost() {
        AlertUtils.playAlarm(this.context.config.notes);
        String text = this.context.getString(R.string.bt_con_lost_device, new Object[]{this.context.getString(R.string.pref_bar_tem_hyg)});
        this.context.showToastMessage(text, 1, 2);
        if (this.handler != null) {
            // Posts a single reconnect attempt on the main thread 20000 ms later.
            this.handler.postDelayed(() -> BaroTempeSensor.this.reconnect(), 20000L);
        }
    }

    /**
     * This handler runs on MainThread and receives the messages from the Bluetooth connection
     */
    private void createHandler() {
        this.handler = new Handler(this.context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // arg1 carries the connection state, and only 9993 leads to the connected
                    // notice.
                    case 8881:
                        if (msg.arg1 == 9993) {
                            BaroTempeSensor.this.notifyConnected();
                        }
                        break;

                    case 8882:
                        // arg2 selects the payload decoding in parseData, and obj holds the
                        // received bytes.
                        BaroTempeSensor.this.parseData(msg.arg2, (byte[]) msg.obj);
                        break;

                    case 8885:
                    case 8886:
                        BaroTempeSensor.this.notifyLostDevice();
                        break;

                    case 8887:
                        BaroTempeSensor.this.updateBattery(msg.arg1);
                        break;

                    default:
                }
            }
        };
    }


    @Override
    public void start(Object... args) {
        super.start(args);
        // create the handler if it is need it
        if (this.handler == null) {
            this.createHandler();
        }
        this.context.config.btSensorEnabled=true;
        // Connects with the Bluetooth device
        if (this.connection == null) {
            this.connection = new BluetoothConnection(this.context, this.handler, new SensorProtocol.Listener());
        }
        // Unlike startSensor, start connects whenever the connection is not already in state 9993,
        // whatever the background mode.
        if (this.connection.getState() != 9993) {
            this.connection.setSource(this.context.config.unitLabel);
        }

        // Registers for events from TrackLogger
        TrackLogger.getInstance().addStatsListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        // Stops the Bluetooth connection
        if (this.connection != null) {
            this.connection.stop();
        }
        // With the connection dropped, the next start or startSensor builds a new one.
        this.connection = null;
        this.context.config.btSensorEnabled = false;

        // Stops listening to TrackLogger
        TrackLogger.getInstance().removeStatsListener(this);
        // Restoring the no-reading value stops onResult from writing temperatures into track
        // points.
        this.temperature = -273.16f;
        this.humidity = 0f;
        SosAlarm.getInstance().update(0.0, true, false);
        this.clearValues();
    }

    /**
     * Updates the battery value
     *
     * @param value Values in percentage
     */
    public final void updateBattery(int value) {
        // Does not displays if the battery value does not available
        if (value > -1) {
            // Values below 0 mean no battery level is available; otherwise the level is pushed
            // only while the battery key is registered.
            if (this.dataManager.isRegistered(this.batteryValue.key)) {
                this.batteryValue.value = String.valueOf(value);
                this.dataManager.update(this.batteryValue);
            }
        }
    }

    /**
     * Notifies the connection to the device
     */
    public final void notifyConnected() {
        if (this.context.config.btSensorEnabled) {
            String text = this.context.getString(R.string.connected_to_device, this.context.getString(R.string.pref_bar_tem_hyg));
            this.context.showToastMessage(text, 1, 4);
        }
    }

    /**
     * Notifies that the device is disconnected
     */
    public final void notifyLostDevice() {
        // Notifies the connection lost
        if (this.context.config.btSensorEnabled) {
            // While enabled, a loss in background mode or outside PAUSED starts the alarm and
            // delayed retry; otherwise, including the disconnect made by pause, only a short
            // message is shown.
            if (this.context.config.backgroundMode || this.serviceState != ServiceStateValue.PAUSED) {
                this.notifyConnectionLost();
                return;
            }
        }
        this.context.showMessage(R.string.bt_closed, 1, 4);
    }

    /**
     * Processes the data from the sensor
     *
     * @param dataType Indicates the error code and data type
     * @param data     Array with the received bytes from sensor
     */
    public final void parseData(int dataType, byte[] data) {
        // Types 1 and 2 need at least 4 bytes holding an unsigned big-endian 32-bit pressure in
        // hundredths. For example, the bytes 00 01 86 A0 give 100000, so 1000.0 goes to SosAlarm.
        if ((dataType == 1 || dataType == 2) && data.length > 3) {
            int pres = ((data[0] & 255) << 24) + ((data[1] & 255) << 16) + ((data[2] & 255) << 8) + (data[3] & 255);
            float fPress = pres / 100F;
            SosAlarm.getInstance().update(fPress, true, true);
            // Type 1 carries pressure only. Type 2 adds a temperature in bytes 4 to 7, taken
            // without scaling, so a payload under 8 bytes ends here.
            if (dataType != 2 || data.length <= 7) {
                return;
            }
            int raw = ((data[4] & 255) << 24) + ((data[5] & 255) << 16) + ((data[6] & 255) << 8) + (data[7] & 255);
            this.temperature = raw;
            // Each decoded temperature has config.scrollOffset added before it is published.
            this.temperature += this.context.config.scrollOffset;
            this.updateValues();
        } else if (dataType == 3) {
            // Type 3 holds two big-endian bytes in tenths; for example, 00 FA is 250, which gives
            // 25.0.
            int raw = ((data[0] & 255) << 8) + (data[1] & 255);
            this.temperature = raw / 10.0F;
            this.temperature += this.context.config.scrollOffset;
            this.updateValues();
        } else if (dataType == 4) {
            // Type 4: ByteUtils reads a temperature in hundredths from offset 0 and the humidity
            // from offset 2.
            int raw = ByteUtils.readInt(data, 0);
            this.temperature = (float) (raw / 100d);
            this.temperature += this.context.config.scrollOffset;
            this.humidity = ByteUtils.readShort(data, 2);
            this.updateValues();
        }
    }

    /**
     * Clears the temperature value
     */
    public final void clearValues() {
        this.temperatureValue.reset();
    }

    @Override
    public void pause() {
        // Only a STARTED sensor outside background mode is paused and disconnected; in background
        // mode the connection stays open.
        if (this.serviceState == ServiceStateValue.STARTED) {
            if (!this.context.config.backgroundMode) {
                this.serviceState = ServiceStateValue.PAUSED;
                if (this.connection != null) {
                    this.connection.stop();
                }
            }
        }
        this.publishStateAsync();
    }

    @Override
    public void resume() {
        // Resuming reconnects when the sensor is enabled. Otherwise the state falls back to
        // CREATED, so publishState removes the saved state.
        if (this.serviceState == ServiceStateValue.PAUSED) {
            if (!this.context.config.backgroundMode) {
                if (this.context.config.btSensorEnabled) {
                    this.serviceState = ServiceStateValue.STARTED;
                    if (this.connection != null) {
                        this.connection.setSource(this.context.config.unitLabel);
                    }
                } else {
                    this.serviceState = ServiceStateValue.CREATED;
                }
            }
        }
        this.publishStateAsync();
    }

    /**
     * Updates the value for the registry
     */
    public final void updateValues() {
        long now=System.currentTimeMillis();
        // Readings within 1000 ms of the last push are dropped. lastUpdate moves on only when a
        // key is registered, so a sensor whose values are not shown is checked again on every
        // reading.
        if(now-lastUpdate<1000)return;
        if (this.dataManager.isRegistered(this.temperatureValue.key) || this.dataManager.isRegistered(this.humidityValue.key)) {
            lastUpdate=now;
            // A fontSizeScale above 1 rescales the value as t*scale+32; for example, 20 with 1.8
            // gives 68.0. The result is written back into temperature, which onResult records.
            if(this.context.config.fontSizeScale>1){
                this.temperature=this.temperature*this.context.config.fontSizeScale+32;
            }

            DisplayValues.formatInto(this.temperatureValue, this.temperature, "%,.1f");
            this.temperatureValue.unit = this.context.config.hint;
            // Humidity stays 0 until a type 4 payload sets it, and until then only the temperature
            // is pushed.
            if(this.humidity>0) {
                DisplayValues.formatInto(this.humidityValue, this.humidity, "%,.1f");
                this.dataManager.updatePair(this.temperatureValue, this.humidityValue);
            }else{
                this.dataManager.update(this.temperatureValue);
            }

        }
    }

    @Override
    public void applySettings() {
        this.temperatureValue.unit = this.context.config.hint;
        this.humidityValue.unit = "%";
        this.batteryValue.unit = "%";
    }

    @Override
    public void onResult(ElevationProfile elevationProfile, SensorTrackPoint trackPoint) {
        long now=System.currentTimeMillis();
        // The temperature goes into slot 2 of the track point and series 2 of the profile only
        // when a reading exists and the last push is under 40000 ms old.
        if(temperature>-273.16f && now-lastUpdate<40000){
            trackPoint.setValue(2,temperature);
            elevationProfile.getSeries(2).add(temperature);
        }
    }

    @Override
    public void publishStateAsync() {
        // Saving runs on the worker executor, off the calling thread.
        this.context.getWorkerExecutor().submit(() -> {
            this.publishState();
        });
    }

    @Override
    public void restoreState(boolean append) {
        // When appending to a track, any saved state is discarded. Otherwise a saved active flag
        // reapplies the units and restarts the sensor on the main thread.
        if (append) {
            this.stateStore.remove("ESTADO_BaroTempe");
        } else {
            BaseBundle lastStats = this.stateStore.load("ESTADO_BaroTempe", null);
            if (lastStats != null && lastStats.getBoolean("activo", false)) {
                applySettings();
                this.context.runOnMainThread(() -> {
                    BaroTempeSensor.this.startSensor();
                });

            }
        }
    }

    private void publishState() {
        synchronized (this) {
            // Any state other than CREATED is saved as active, and the flag is always true in this
            // branch. CREATED deletes the entry, so restoreState will not restart the sensor.
            if (this.serviceState != ServiceStateValue.CREATED) {
                Bundle b = new Bundle();
                b.putBoolean("activo", this.serviceState != ServiceStateValue.CREATED);
                this.stateStore.save(b, "ESTADO_BaroTempe");
            } else {
                this.stateStore.remove("ESTADO_BaroTempe");
            }
        }
    }

    @Override
    public LoggerType getType() {
        return LoggerType.BARO_TEMP;
    }
}
