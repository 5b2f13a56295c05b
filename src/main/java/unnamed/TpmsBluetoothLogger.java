/*
 * Reads tire pressure and temperature from up to four Bluetooth LE sensors and publishes them as
 * display series in the shared data registry. refreshSensors loads labels, units and the four
 * configured sensor addresses. startScan then filters the scan by those addresses and schedules an
 * hourly restart on a main-thread handler. Each scan result goes to parseManufacturerData, which
 * decodes the payload, raises a throttled low-pressure alert and calls updateSensorReading to pick
 * the slot, color low pressure and update the registry. Whether logging is active is saved under
 * PREF_KEY for restoreState.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TpmsBluetoothLogger extends LoggerServiceBase {

    /**
     * Serves both as the key for persisted state and as the handler token that marks the hourly
     * restart callbacks.
     */
    private static final String PREF_KEY = "ESTADO_TPMSLogger";
    public final DataRegistry dataStore;

    public final DataRegistry.DataField temperatureSeries1;
    public final DataRegistry.DataField pressureSeries1;

    public final DataRegistry.DataField temperatureSeries2;
    public final DataRegistry.DataField pressureSeries2;

    public final DataRegistry.DataField temperatureSeries3;
    public final DataRegistry.DataField pressureSeries3;

    public final DataRegistry.DataField temperatureSeries4;
    public final DataRegistry.DataField pressureSeries4;

    /**
     * Copy of all eight series, pressures first, so stop can reset them together.
     */
    public final List allSeries;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner scanner;

    /**
     * Starts at 0, so the first low reading alerts at once.
     */
    public long lastAlertTime;

    /**
     * Raw last reading per slot, kept before scaling and unit conversion. A pressure of 0 means
     * there is nothing to replay.
     */
    public double lastPressure1;
    public double lastTemperature1;
    /**
     * Decides both which scan filters are built and which slots refreshSensors replays.
     */
    public boolean hasSensor1;

    public double lastPressure2;
    public double lastTemperature2;
    public boolean hasSensor2;

    public double lastPressure3;
    public double lastTemperature3;
    public boolean hasSensor3;

    public double lastPressure4;
    public double lastTemperature4;
    public boolean hasSensor4;

    public boolean fahrenheit;

    public Handler handler;
    /**
     * restartScan starts scanning again only while this is true.
     */
    public boolean active;

    /**
     * Restart path used by restoreState. Unlike start, it scans only when config.enlarged is set,
     * leaves the state PAUSED and publishes a StateEvent.
     */
    private void startLogging() {
        if (handler == null) {
            createHandler();
        }

        active = true;
        app.config.kerned = true;
        ControllerRegistry.register(this);

        if (app.config.enlarged) {
            startScan();
        }

        state = LoggerService.ServiceStateValue.PAUSED;
        saveStateAsync();
        Aplicacion.instance.progressNotifier.publish(new StateEvent(this));
    }

    /**
     * Stops the scan, then starting again reposts the next restart. Scanning is therefore renewed
     * every hour until setScanEnabled(false) removes the callbacks by token.
     */
    private void restartScan() {
        updateScan(false);
        if (active) {
            startScan();
        }
    }

    private void setScanEnabled(boolean enabled) {
        if (enabled) {
            // Scanning is restarted after one hour
            handler.postAtTime(this::restartScan, PREF_KEY, SystemClock.uptimeMillis() + 3600000L);
            updateScan(true);
            return;
        }

        // Drops every pending restart carrying the PREF_KEY token before stopping the scan.
        handler.removeCallbacksAndMessages(PREF_KEY);
        updateScan(false);
    }

    private void createHandler() {
        // Uses the main looper, so the hourly restart runs on the main thread.
        Looper mainLooper = Aplicacion.instance.getMainLooper();
        handler = new Handler(mainLooper);
    }

    private void updateScan(boolean enabled) {
        // The adapter and scanner are resolved lazily and kept. With no adapter, no scanner or
        // Bluetooth switched off, the call does nothing, including a stop request.
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService("bluetooth");
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        if (bluetoothAdapter == null) {
            return;
        }

        if (scanner == null) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (scanner == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (!enabled) {
            scanner.stopScan(scanCallback);
            return;
        }

        // One address filter per configured slot. With no slot configured the list is empty.
        List<ScanFilter> filters = new ArrayList<>();
        if (hasSensor1) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(app.config.localeTag).build());
        }
        if (hasSensor2) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(app.config.mimeType).build());
        }
        if (hasSensor3) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(app.config.nameSuffix).build());
        }
        if (hasSensor4) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(app.config.outlineText).build());
        }

        scanner.startScan(filters, scanSettings, scanCallback);
    }

    @Override
    public void start(Object... args) {
        super.start(args);
        // the sensor addresses (hasSensorN) as set now
        refreshSensors();

        if (handler == null) {
            createHandler();
        }

        active = true;
        app.config.kerned = true;
        // Scans only when at least one sensor address is configured.
        if (hasSensor1 || hasSensor2 || hasSensor3 || hasSensor4) {
            startScan();
        }

        saveStateAsync();
    }

    @Override
    public void stop() {
        // Readings are cleared first so a later refreshSensors has nothing to replay.
        lastPressure1 = 0;
        lastTemperature1 = 0;
        lastPressure2 = 0;
        lastTemperature2 = 0;
        lastPressure3 = 0;
        lastTemperature3 = 0;
        lastPressure4 = 0;
        lastTemperature4 = 0;

        super.stop();

        // Cancels the hourly restart and stops scanning.
        setScanEnabled(false);
        app.config.kerned = false;
        active = false;
        saveStateAsync();

        // Each series is reset, and pushed to the registry only when the registry already holds
        // its key.
        Iterator iterator = allSeries.iterator();
        while (iterator.hasNext()) {
            DataRegistry.DataField series = (DataRegistry.DataField) iterator.next();
            series.reset();
            if (dataStore.contains(series.key)) {
                dataStore.update(series);
            }
        }
    }

    public final void updateSensorReading(String deviceTag, double pressure, double temperature) {
        // Displayed pressure is the raw value times config.topScale. Displayed temperature is
        // converted when fahrenheit is set, e.g. 25 gives 25 × 1.8 + 32 = 77.
        double pressureValue = app.config.topScale * pressure;
        double temperatureValue = temperature;
        DataRegistry.DataField temperatureSeries;
        DataRegistry.DataField pressureSeries;

        if (fahrenheit) {
            temperatureValue = temperature * 1.8 + 32;
        }

        // Slots are matched in order by exact string equality with the configured addresses. A tag
        // matching none returns before anything is shown.
        if (deviceTag.equals(app.config.localeTag)) {
            temperatureSeries = temperatureSeries1;
            pressureSeries = pressureSeries1;
            // The raw reading is stored, so a replay through refreshSensors applies scaling and
            // conversion once.
            lastPressure1 = pressure;
            lastTemperature1 = temperature;
        } else if (deviceTag.equals(app.config.mimeType)) {
            temperatureSeries = temperatureSeries2;
            pressureSeries = pressureSeries2;
            lastPressure2 = pressure;
            lastTemperature2 = temperature;
        } else if (deviceTag.equals(app.config.nameSuffix)) {
            temperatureSeries = temperatureSeries3;
            pressureSeries = pressureSeries3;
            lastPressure3 = pressure;
            lastTemperature3 = temperature;
        } else {
            if (!deviceTag.equals(app.config.outlineText)) {
                return;
            }

            temperatureSeries = temperatureSeries4;
            pressureSeries = pressureSeries4;
            lastPressure4 = pressure;
            lastTemperature4 = temperature;
        }

        // The alarm compares the raw pressure. The color and changed flag are touched only when
        // the reading crosses the threshold, not on every reading.
        if (pressure < app.config.tirePressureAlarm) {
            if (pressureSeries.color == 0) {
                pressureSeries.color = -65536;
                pressureSeries.changed = true;
            }
        } else if (pressureSeries.color != 0) {
            pressureSeries.color = 0;
            pressureSeries.changed = true;
        }

        // Both values are formatted with grouping and two decimals before the registry is updated.
        DisplayValues.show(temperatureSeries, temperatureValue, "%,.2f");
        DisplayValues.show(pressureSeries, pressureValue, "%,.2f");

        if (dataStore.contains(temperatureSeries.key)) {
            dataStore.update(temperatureSeries);
        }
        if (dataStore.contains(pressureSeries.key)) {
            dataStore.update(pressureSeries);
        }
    }

    public final void parseManufacturerData(String deviceTag, byte[] data) {
        double pressure;
        double temperature;

        // Long layout: pressure is a 24-bit little-endian value in bytes 6 to 8, and temperature
        // one in bytes 10 to 12 in hundredths. Example: temperature bytes C4 09 00 give 0x09C4 =
        // 2500, so 25.0.
        if (data.length >= 16) {
            pressure = ((data[8] & 0xFF) << 16) + ((data[7] & 0xFF) << 8) + (data[6] & 0xFF);
            temperature = (((data[12] & 0xFF) << 16) + ((data[11] & 0xFF) << 8) + (data[10] & 0xFF)) / 100.0;
        } else {
            // Short layout: bytes 1 and 2 form a big-endian value, reduced by 147, scaled by
            // 689.476 and clamped at 0. Byte 0 is the unsigned temperature. Example: 01 00 gives
            // (256 − 147) × 689.476 = 75152.884.
            pressure = Math.max(0.0, (((data[1] & 0xFF) << 8) + (data[2] & 0xFF) - 147) * 689.476);
            temperature = 1.0 * (data[0] & 0xFF);
        }

        if (pressure < app.config.tirePressureAlarm) {
            long now = System.currentTimeMillis();
            // Alerts at most once per 8000 ms, however many low readings arrive.
            if (now - lastAlertTime > 8000) {
                lastAlertTime = now;
                AlertUtils.trigger(null);
            }
        }

        updateSensorReading(deviceTag, pressure, temperature);
    }

    public final void startScan() {
        setScanEnabled(true);
    }

    @Override
    public void pause() {
        // Scanning stops only when pausing from STARTED with config.enlarged off; in every other
        // case only the state changes.
        if (state == LoggerService.ServiceStateValue.STARTED && !app.config.enlarged) {
            state = LoggerService.ServiceStateValue.PAUSED;
            setScanEnabled(false);
        } else {
            state = LoggerService.ServiceStateValue.PAUSED;
        }

        saveStateAsync();
    }

    @Override
    public void resume() {
        // Mirrors pause: scanning restarts only when resuming from PAUSED with config.enlarged
        // off.
        if (state == LoggerService.ServiceStateValue.PAUSED && !app.config.enlarged) {
            state = LoggerService.ServiceStateValue.STARTED;
            startScan();
        } else {
            state = LoggerService.ServiceStateValue.STARTED;
        }
    }

    @Override
    public void refreshSensors() {
        // All four temperature series share one label, and all four pressure series share another.
        temperatureSeries1.label = temperatureSeries2.label = temperatureSeries3.label = temperatureSeries4.label = app.config.hint;
        pressureSeries1.label = pressureSeries2.label = pressureSeries3.label = pressureSeries4.label = app.config.imageUri;

        // Fahrenheit conversion applies only when the temperature label is exactly "°F".
        fahrenheit = app.config.hint.equals("°F");

        // Sensor addresses are only used when they have the length of a MAC address
        hasSensor1 = app.config.localeTag != null && app.config.localeTag.length() == 17;
        hasSensor2 = app.config.mimeType != null && app.config.mimeType.length() == 17;
        hasSensor3 = app.config.nameSuffix != null && app.config.nameSuffix.length() == 17;
        hasSensor4 = app.config.outlineText != null && app.config.outlineText.length() == 17;

        // Replays stored readings so new labels and units show without waiting for a new scan
        // result.
        if (hasSensor1 && lastPressure1 != 0.0) {
            updateSensorReading(app.config.localeTag, lastPressure1, lastTemperature1);
        }
        if (hasSensor2 && lastPressure2 != 0.0) {
            updateSensorReading(app.config.mimeType, lastPressure2, lastTemperature2);
        }
        if (hasSensor3 && lastPressure3 != 0.0) {
            updateSensorReading(app.config.nameSuffix, lastPressure3, lastTemperature3);
        }
        if (hasSensor4 && lastPressure4 != 0.0) {
            updateSensorReading(app.config.outlineText, lastPressure4, lastTemperature4);
        }
    }

    @Override
    public void saveStateAsync() {
        // Runs on the worker executor, synchronized on this logger so saves do not interleave.
        // State is read when the task runs, not when it is submitted.
        app.getWorkerExecutor().submit(() -> {
            synchronized (this) {
                if (state == LoggerService.ServiceStateValue.CREATED) {
                    StateStore.clear(PREF_KEY);
                } else {
                    // In this branch state is never CREATED, so "activo" is stored as true.
                    Bundle data = new Bundle();
                    data.putBoolean("activo", state != LoggerService.ServiceStateValue.CREATED);
                    StateStore.save(data, PREF_KEY);
                }
            }
        });
    }

    @Override
    public void restoreState(boolean doRestore) {
        // true discards saved state. false reloads it and, when it marks logging active, refreshes
        // sensors and starts logging on the main thread.
        if (doRestore) {
            StateStore.clear(PREF_KEY);
        } else {
            BaseBundle data = StateStore.load(PREF_KEY, null);
            if (data != null && data.getBoolean("activo", false)) {
                refreshSensors();
                app.runOnMainThread(this::startLogging);
            }
        }
    }

    @Override
    public LoggerService.LoggerType getType() {
        return LoggerService.LoggerType.TPMS;
    }

    public TpmsBluetoothLogger() {

        // Series are published to the application's broadcaster registry.
        dataStore = Aplicacion.instance.broadcaster;

        pressureSeries1 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_P1);
        pressureSeries2 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_P2);
        pressureSeries3 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_P3);
        pressureSeries4 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_P4);
        temperatureSeries1 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_T1);
        temperatureSeries2 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_T2);
        temperatureSeries3 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_T3);
        temperatureSeries4 = new DataRegistry.DataField(DataRegistry.DataKeys.TPMS_T4);

        List builder = SeriesUtils.combine(pressureSeries1, pressureSeries2, pressureSeries3, pressureSeries4, temperatureSeries1, temperatureSeries2, temperatureSeries3, temperatureSeries4);
        allSeries = new ArrayList(builder);
    }

    public static LoggerServiceBase getInstanceLogger() {
        // Holder creates the single instance the first time it is accessed.
        return Holder.getInstance();
    }

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();

            if (record == null) {
                return;
            }

            // Only the first manufacturer-data entry is read. Names starting "TPMS" need at least
            // 16 bytes for the long layout and names starting "BR" at least 5 for the short one;
            // anything else is ignored. The device address becomes the slot tag.
            String sensorName = record.getDeviceName();
            SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] payload = manufacturerData.valueAt(0);

                if (payload.length >= 16 && sensorName != null && sensorName.startsWith("TPMS")) {
                    TpmsBluetoothLogger.this.parseManufacturerData(device.getAddress(), manufacturerData.valueAt(0));
                } else if (payload.length >= 5 && sensorName != null && sensorName.startsWith("BR")) {
                    TpmsBluetoothLogger.this.parseManufacturerData(device.getAddress(), manufacturerData.valueAt(0));
                }
            }
        }

        @Override
        public void onBatchScanResults(List results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };
    /**
     * Mode 0 is ScanSettings.SCAN_MODE_LOW_POWER.
     */
    public final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(0).build();

    public abstract static class Holder {
        public static final TpmsBluetoothLogger INSTANCE = new TpmsBluetoothLogger();

        public static TpmsBluetoothLogger getInstance() {
            return INSTANCE;
        }
    }
}
