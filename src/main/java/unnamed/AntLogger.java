/*
 * Collects ANT+ sensor readings through AntManager, keeps the latest value of each with the time
 * it arrived, publishes formatted values to the DataRegistry, and adds recent values to track
 * points. configure or restoreState turns sensors on. reportActiveSensors then connects each
 * enabled kind and installs callback, which routes each kind of data to an update method that
 * stores the values and refreshes the matching fields. Lost connections are retried through a
 * delayed handler message and counted per sensor kind; a kind that keeps failing is disabled, and
 * when no kind is left, reset clears everything. Flags and accumulated totals are saved to
 * StateStore on a worker thread so that restoreState can reconnect later and carry on from the
 * saved totals.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/**
 * Singleton that feeds ANT+ readings into the data registry and track points. Seven flags in
 * context.config choose the sensors: dimmed for PULSOMETRO, editable for PODOMETRO, gone for
 * BIKE_CADENCIA, hidden for BIKE_VELOCIDAD, italic for BIKE_CAD_VELO, focusable for TEMPERATURA
 * and justified for BIKE_POWER. checked is true while any of them is set.
 */
public class AntLogger extends AbstractTrackController implements ResultCallback2, TtsSpeaker.ChangeListener {
    /**
     * Created lazily by configure or startWithFlags; reset checks it for null because it can run
     * before either has.
     */
    AntManager manager;

    /**
     * A field is only formatted and published when the registry reports its key as active.
     */
    private final DataRegistry registry = Aplicacion.instance.broadcaster;
    /**
     * Set by loadPreferences when the temperature units string is exactly "°F";
     * refreshTemperatureField then converts before display.
     */
    private boolean fahrenheit;

    /**
     * speedField, distanceField and the two CSC cadence fields are written by both
     * refreshBikeFields and refreshPodometerFields, so whichever of them ran last decides what
     * they show.
     */
    private final DataRegistry.DataField speedField = new DataRegistry.DataField(DataRegistry.DataKeys.ANTVELO);
    private final DataRegistry.DataField distanceField = new DataRegistry.DataField(DataRegistry.DataKeys.ANTDIST);
    private final DataRegistry.DataField stridesField = new DataRegistry.DataField(DataRegistry.DataKeys.ANTSTRIDES);
    private final DataRegistry.DataField cadenceField = new DataRegistry.DataField(DataRegistry.DataKeys.ANTCADENCE);
    private final DataRegistry.DataField tempField = new DataRegistry.DataField(DataRegistry.DataKeys.TEMPERATURA_ANT);
    private final DataRegistry.DataField bikeCadenceField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_BIKE_CADENCE);
    private final DataRegistry.DataField bikeTicksField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_BIKE_TICKS);
    private final DataRegistry.DataField powerField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_POWER);
    private final DataRegistry.DataField torqueField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_TORQUE);
    private final DataRegistry.DataField powerTotField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_POWER_TOT);
    private final DataRegistry.DataField torqueTotField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_TORQUE_TOT);

    /**
     * Filled by onBatteryStatus; all four bike kinds share bikeBatteryField, and heart rate
     * batteries are not published.
     */
    private final DataRegistry.DataField sdmBatteryField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_SDM_BATERIA);
    private final DataRegistry.DataField bikeBatteryField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_BIKE_BATERIA);
    private final DataRegistry.DataField tempBatteryField = new DataRegistry.DataField(DataRegistry.DataKeys.ANT_TEMP_BATERIA);
    /**
     * The _T1 fields show the averages of cadenceWindow1 and powerWindow1, and the _T2 fields show
     * the averages of the second pair of windows.
     */
    private final DataRegistry.DataField cscCadenceField1 = new DataRegistry.DataField(DataRegistry.DataKeys.CSCCADENCE_T1);
    private final DataRegistry.DataField cscCadenceField2 = new DataRegistry.DataField(DataRegistry.DataKeys.CSCCADENCE_T2);
    private final DataRegistry.DataField cyclePowerField1 = new DataRegistry.DataField(DataRegistry.DataKeys.CYCLEPOWER_T1);
    private final DataRegistry.DataField cyclePowerField2 = new DataRegistry.DataField(DataRegistry.DataKeys.CYCLEPOWER_T2);

    /**
     * Receives each accepted heart rate sample from updateSpeed; clearAll feeds it a 0 and then
     * resets it.
     */
    private final HeartRateMonitor smoother;
    /**
     * Handler on the main looper; message 1 runs reportActiveSensors as a delayed reconnect.
     */
    private Handler handler;
    /**
     * Millisecond times of the last accepted sample per kind. onResult only uses a value whose
     * time is under 8000 ms old (10000 ms for temperature), and updateSpeed also uses speedTime to
     * accept at most one heart rate per second.
     */
    private long speedTime;
    private long cadenceTime;
    private long stepTime;
    private long powerTime;
    private long tempTime;

    /**
     * Durations come from loadPreferences in minutes times 60000, so the defaults of 0.5 and 1.0
     * give 30000 and 60000 ms.
     */
    private final SlidingWindow cadenceWindow1 = new SlidingWindow();
    private final SlidingWindow cadenceWindow2 = new SlidingWindow();
    private final SlidingWindow powerWindow1 = new SlidingWindow();
    private final SlidingWindow powerWindow2 = new SlidingWindow();

    /**
     * Holds the heart rate passed to onHeartRate, not a speed; it is written to series and value 0
     * of each track point.
     */
    private float speed;
    /**
     * rawStrides, bikeDistance and bikeStartTime come from stride data; distance, distPower,
     * strides and pedalCadence come from cadence or power data. bikeDistance and bikeStartTime are
     * also the totals handed back to the podometer and bike kinds on connect.
     */
    private float rawStrides;
    private float distance;
    private float pedalCadence;
    private float runCadence;
    private float bikeDistance;
    private float distPower;
    /**
     * Stored as received; it is only converted, with a factor of 1.8 and an offset of 32, when
     * fahrenheit is set.
     */
    private float temperature;
    /**
     * Defaults to 2 and is replaced by preference "ant_rueda"; passed to every bike kind on
     * connect.
     */
    private float wheelSize = 2f;
    /**
     * acuTorque, acuPower, distPower and strides are the power sensor totals that persistState
     * saves and that reportActiveSensors passes back to BIKE_POWER on connect.
     */
    private float acuTorque;
    private float power;
    private float torque;
    private long bikeStartTime;
    private long strides;
    private long acuPower;
    /**
     * Reconnect attempts per sensor kind, keyed by enum ordinal; cleared by configure and per kind
     * by onConnected.
     */
    private final SparseIntArray errorCounts = new SparseIntArray();
    private final long refreshInterval;

    @Override
    public ServiceState.LoggerType getSensorType() {
        return ServiceState.LoggerType.ANTLOGGER;
    }

    /**
     * Private so that the only instance is the one SingletonHolder builds.
     */
    private AntLogger() {
        refreshInterval = 1000;
        smoother = HeartRateMonitor.getInstance();
    }

    public static AntLogger obtain() {
        // The holder class is initialised on the first call, so the instance is built lazily, and
        // the JVM's class initialisation makes that happen once even across threads.
        return SingletonHolder.getInstance();
    }

    private static abstract class SingletonHolder {
        private static final AntLogger instance = new AntLogger();

        public static AntLogger getInstance() {
            return instance;
        }
    }

    @Override
    public void configure(Object... o) {
        // The parent configure runs first, before any flag is read below.
        super.configure(o);
        // The handler and manager are created once and reused on later configure calls.
        if (handler == null) createHandler();
        if (manager == null) manager = AntManager.getInstance(Aplicacion.instance);
        // A flag is set when o[i] is true and a flag already set stays set, so calling configure
        // again adds sensors and keeps those already on. o needs at least seven Boolean entries,
        // and a null entry throws on unboxing.
        context.config.dimmed = ((boolean) o[0]) || context.config.dimmed;
        context.config.editable = ((boolean) o[1]) || context.config.editable;
        context.config.gone = ((boolean) o[2]) || context.config.gone;
        context.config.hidden = ((boolean) o[3]) || context.config.hidden;
        context.config.italic = ((boolean) o[4]) || context.config.italic;
        context.config.focusable = ((boolean) o[5]) || context.config.focusable;
        context.config.justified = ((boolean) o[6]) || context.config.justified;
        // checked is recomputed from the seven flags so it is false when none of them is set.
        context.config.checked = context.config.editable || context.config.italic || context.config.justified ||
                context.config.dimmed || context.config.gone || context.config.hidden || context.config.focusable;
        // Clearing the counts gives every enabled sensor a fresh set of five reconnect attempts.
        errorCounts.clear();
        // Connects each kind whose flag is now set and that is not already connected.
        reportActiveSensors();
        // Registering as a stats listener is what routes track points to onResult.
        TrackLogger.getInstance().addStatsListener(this);
        scheduleSave();
        BusRegistrar.register(this);
    }

    @Override
    public void loadPreferences() {
        SharedPreferences pref = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
        wheelSize = PrefsHelper.getFloat(pref, "ant_rueda", 2f);
        smoother.loadPreferences(pref);
        // Preferences are stored in minutes: 0.5 times 60000 gives a 30000 ms window.
        long int1 = (long) (PrefsHelper.getDouble(pref, "cad_i1", .5) * 60000);
        long int2 = (long) (PrefsHelper.getDouble(pref, "cad_i2", 1.0) * 60000);
        cadenceWindow1.setDuration(int1);
        cadenceWindow2.setDuration(int2);
        int1 = (long) (PrefsHelper.getDouble(pref, "pow_i1", .5) * 60000);
        int2 = (long) (PrefsHelper.getDouble(pref, "pow_i2", 1.0) * 60000);
        powerWindow1.setDuration(int1);
        powerWindow2.setDuration(int2);

        String revolspm = context.getString(R.string.units_revolutionspm);
        String revolutions = context.getString(R.string.units_revolutions);
        String stepspm = context.getString(R.string.units_stepspm);
        String steps = context.getString(R.string.units_steps);

        // Speed and distance units come from the config's unit strings, so the field units follow
        // the user's unit settings.
        speedField.units = context.config.uri;
        distanceField.units = context.config.contentDescription;

        fahrenheit = context.config.hint.equals("°F");
        tempField.units = context.config.hint;

        powerTotField.units = " W";
        torqueTotField.units = " Nm";
        bikeCadenceField.units = revolspm;
        powerField.units = " W";
        bikeTicksField.units = revolutions;
        torqueField.units = " Nm";
        cadenceField.units = stepspm;
        stridesField.units = steps;
    }

    @Override
    public void restoreState(boolean clear) {
        if (clear) {
            // Clearing drops the saved bundle so the next restore starts nothing.
            StateStore.remove("ESTADO_AntLogger");
        } else {
            Bundle b = StateStore.get("ESTADO_AntLogger", null);
            // Only a bundle marked active is restored; an absent bundle or a false "activo" leaves
            // the logger stopped.
            if (b != null && b.getBoolean("activo", false)) {
                boolean hrm = b.getBoolean("hrm");
                boolean sdm = b.getBoolean("sdm");
                boolean bike = b.getBoolean("bik");
                boolean bike2 = b.getBoolean("bik2");
                boolean bike3 = b.getBoolean("bik3");
                boolean bike4 = b.getBoolean("bik4");
                boolean temp = b.getBoolean("temp");
                bikeStartTime = b.getLong("bik_st");
                bikeDistance = b.getFloat("bik_dist");
                strides = b.getLong("stridesPowerId");
                distPower = b.getFloat("distPowerId");
                acuTorque = b.getFloat("acuTorqueId");
                acuPower = b.getLong("acuPowerId");
                // Preferences are loaded before starting so window durations, wheel size and units
                // are set before any data arrives.
                if (hrm || sdm || temp || bike || bike2 || bike3 || bike4) {
                    loadPreferences();
                    // Runs on the main thread; arguments follow the parameter order of
                    // startWithFlags, where bike3 comes before temp and bike4 after it.
                    context.runOnMainThread(() -> startWithFlags(hrm, sdm, bike, bike2, bike3, temp, bike4));
                }
            }
        }
    }

    /**
     * Unlike configure, this sets each flag to exactly the saved value and sets checked to true
     * without testing the flags. It leaves the logger PAUSED, so unless enlarged is set no
     * connection is made here and resume does the connecting.
     */
    private void startWithFlags(boolean hrm, boolean sdm, boolean bike, boolean bike2, boolean bike3, boolean temp, boolean bike4) {
        ControllerRegistry.register(this);
        if (handler == null) createHandler();
        if (manager == null) manager = AntManager.getInstance(Aplicacion.instance);
        context.config.dimmed = hrm;
        context.config.editable = sdm;
        context.config.gone = bike;
        context.config.hidden = bike2;
        context.config.italic = bike3;
        context.config.focusable = temp;
        context.config.justified = bike4;
        context.config.checked = true;
        if (context.config.enlarged) reportActiveSensors();
        TrackLogger.getInstance().addStatsListener(this);
        state = ServiceState.ServiceStateValue.PAUSED;
        scheduleSave();
        Aplicacion.instance.progressNotifier.post(new StateEvent(this));
    }

    @Override
    public void scheduleSave() {
        // persistState runs later on a worker thread, so it saves the flags and totals as they are
        // when it runs, not when this was called.
        context.getWorkerExecutor().submit(this::persistState);
    }

    private void persistState() {
        // Locks on the logger so a save does not run alongside other code synchronized on the same
        // instance.
        synchronized (AntLogger.this) {
            // A logger still in CREATED has its bundle removed instead of saved, so restoreState
            // finds nothing to start.
            if (state != ServiceState.ServiceStateValue.CREATED) {
                Bundle b = new Bundle();
                b.putBoolean("activo", state != ServiceState.ServiceStateValue.CREATED);
                b.putBoolean("hrm", context.config.dimmed);
                b.putBoolean("sdm", context.config.editable);
                b.putBoolean("bik", context.config.gone);
                b.putBoolean("bik2", context.config.hidden);
                b.putBoolean("bik3", context.config.italic);
                b.putBoolean("temp", context.config.focusable);
                b.putBoolean("bik4", context.config.justified);
                b.putLong("bik_st", bikeStartTime);
                b.putFloat("bik_dist", bikeDistance);
                b.putLong("acuPowerId", acuPower);
                b.putFloat("distPowerId", distPower);
                b.putLong("stridesPowerId", strides);
                b.putFloat("acuTorqueId", acuTorque);
                StateStore.put(b, "ESTADO_AntLogger");
            } else {
                StateStore.remove("ESTADO_AntLogger");
            }
        }
    }

    @Override
    public void resume() {
        // Coming out of PAUSED without enlarged, the sensors were closed by pause, so they are
        // connected again here.
        if (state == ServiceState.ServiceStateValue.PAUSED && !context.config.enlarged) reportActiveSensors();
        state = ServiceState.ServiceStateValue.STARTED;
    }

    @Override
    public void pause() {
        final ServiceState.ServiceStateValue prev = state;
        state = ServiceState.ServiceStateValue.PAUSED;
        // Sensors are closed only when leaving STARTED and enlarged is off; with enlarged on they
        // stay open while paused.
        if (prev == ServiceState.ServiceStateValue.STARTED && !context.config.enlarged) manager.closeAll();
        scheduleSave();
    }

    /** Stopped (from the drawer or by another app): the sensors are closed and their flags cleared. */
    @Override
    public void stop() {
        // The parent stop runs first, then reset closes the sensors and clears all flags and
        // totals.
        super.stop();
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        // Unregistering from the bus and the stats listener stops onResult from receiving more
        // track points.
        BusRegistrar.unregister(this);
        TrackLogger.getInstance().removeStatsListener(this);
        // Flags are cleared before clearAll so that the refresh methods it calls take their else
        // branches and clear the fields instead of publishing them.
        context.config.checked = false;
        context.config.dimmed = false;
        context.config.editable = false;
        context.config.gone = false;
        context.config.hidden = false;
        context.config.italic = false;
        context.config.justified = false;
        context.config.focusable = false;
        if (manager != null) manager.closeAll();
        clearAll();
        // Zeroing the totals means the next connect hands each sensor zeros instead of the
        // previous session's values.
        strides = bikeStartTime = acuPower = 0;
        temperature = distance = pedalCadence = power = torque = rawStrides = bikeDistance = runCadence = distPower = acuTorque = speed = 0;
        cadenceWindow1.clear();
        cadenceWindow2.clear();
        powerWindow1.clear();
        powerWindow2.clear();
        // Saves the cleared flags and totals, or removes the bundle if the state is CREATED.
        scheduleSave();
    }

    private void clearAll() {
        // The zero sample is given before reset so the monitor sees a final reading of 0.
        smoother.addSample(0);
        smoother.reset();
        refreshBikeFields();
        refreshPodometerFields();
        refreshTemperatureField();
    }


    private void reportSensorLost(boolean mustNotify, AntManager.SensorKind kind) {
        // Try to reconnect for a few times then give up.

        if (handler == null) return;
        // A reconnect is already pending, so this loss is neither counted nor notified; one
        // pending message retries every enabled kind.
        if (handler.hasMessages(1)) return;
        int errs = errorCounts.get(kind.ordinal(), 0);
        // Counts 0 to 4 schedule a retry, so a kind gets five reconnects; on the sixth loss
        // without a successful connect in between (count 5) it is disabled. The toast shows the
        // attempt number, e.g. count 0 shows "(1)".
        if (errs < 5) {
            if (mustNotify) {
                AlertUtils.playAlert(context.config.notes);
                String msg = String.format(Aplicacion.systemLocale,"%s (%d): %s", kind, errs + 1, Aplicacion.instance.getString(R.string.bt_con_lost_antplus));
                Aplicacion.instance.showToastMessage(msg, Toast.LENGTH_LONG, 2);
            }
            // After 15 seconds the handler runs reportActiveSensors, which connects every enabled
            // kind that is not connected.
            handler.sendEmptyMessageDelayed(1, 15_000);
            errorCounts.put(kind.ordinal(), errorCounts.get(kind.ordinal(), 0) + 1);
        } else {
            Aplicacion.instance.showToastMessage(kind + ": " + Aplicacion.instance.getString(R.string.bt_stoped), Toast.LENGTH_LONG, 4);
            // disableSensor may call reset when this was the last enabled kind.
            disableSensor(kind);
            context.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.SERVICIO));
        }

    }

    private void disableSensor(AntManager.SensorKind kind) {
        // Clears only the flag of the given kind; the mapping is the same as in the class comment.
        switch (kind) {
            case PODOMETRO:
                context.config.editable = false;
                break;
            case PULSOMETRO:
                context.config.dimmed = false;
                break;
            case BIKE_VELOCIDAD:
                context.config.hidden = false;
                break;
            case BIKE_CAD_VELO:
                context.config.italic = false;
                break;
            case BIKE_CADENCIA:
                context.config.gone = false;
                break;
            case BIKE_POWER:
                context.config.justified = false;
                break;
            case TEMPERATURA:
                context.config.focusable = false;
                break;
        }
        // When no kind is left enabled the whole logger is reset, which also closes the manager
        // and clears all fields.
        if (!context.config.editable && !context.config.italic && !context.config.justified &&
                !context.config.dimmed && !context.config.gone && !context.config.hidden &&
                !context.config.focusable) reset();

    }

    private final AntManager.SensorCallback callback = new AntManager.SensorCallback() {
        // Errors per kind since that kind's last connection, separate from errorCounts; used only
        // to decide when a loss is worth notifying.
        private final SparseIntArray counts = new SparseIntArray();

        @Override
        public void onBatteryStatus(AntManager.SensorKind kind, SensorValue value) {
            // Heart rate battery status falls through with no case and is not published.
            switch (kind) {
                case PODOMETRO:
                    sdmBatteryField.value = value.toString();
                    if (registry.isActive(sdmBatteryField.key)) registry.publish(sdmBatteryField);
                    break;
                case BIKE_CADENCIA:
                case BIKE_VELOCIDAD:
                case BIKE_CAD_VELO:
                case BIKE_POWER:
                    bikeBatteryField.value = value.toString();
                    if (registry.isActive(bikeBatteryField.key)) registry.publish(bikeBatteryField);
                    break;
                case TEMPERATURA:
                    tempBatteryField.value = value.toString();
                    if (registry.isActive(tempBatteryField.key)) registry.publish(tempBatteryField);
                    break;
            }
        }

        @Override
        public void onConnected(AntManager.SensorKind kind) {
            // A successful connection clears both counts, so a later loss starts again from zero
            // attempts and silent notices.
            errorCounts.delete(kind.ordinal());
            counts.delete(kind.ordinal());
        }

        @Override
        public void onError(AntManager.ErrorKind error, AntManager.SensorKind kind) {
            // Errors are ignored when no sensor is enabled, or when paused without enlarged,
            // because pause closed the sensors itself.
            if (!context.config.checked || !context.config.enlarged && state == ServiceState.ServiceStateValue.PAUSED)
                return;
            counts.put(kind.ordinal(), counts.get(kind.ordinal(), 0) + 1);
            // The failed kind is closed so that the reconnect in reportActiveSensors sees it as
            // not connected and opens it again.
            manager.close(kind);
            // A missing adapter or dependency cannot be fixed by retrying, so the logger is reset
            // at once instead of scheduling reconnects.
            if (error == AntManager.ErrorKind.ADAPTER_NOT_DETECTED || error == AntManager.ErrorKind.DEPENDENCY_NOT_INSTALLED) {
                AntLogger.this.context.showMessage(R.string.cant_use_ant, Toast.LENGTH_LONG, 3);
                AlertUtils.playAlert(context.config.notes);
                reset();
                AntLogger.this.context.progressNotifier.post(new StateEvent(AntLogger.this));
                AntLogger.this.context.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.SERVICIO));
            } else {
                // Counts are raised before this check, so the first and second errors are silent
                // and the third onward notifies.
                reportSensorLost(counts.get(kind.ordinal()) > 2, kind);
            }
        }

        @Override
        public void onStrideData(float rootMicroRotations, float fRootMetrosRecorridos, long uTiempoBici, float cadpm) {
            // Stride data is used only while the podometer flag is set.
            if (context.config.editable) updateRunSample(rootMicroRotations, fRootMetrosRecorridos, uTiempoBici, cadpm);
        }

        @Override
        public void onCadenceData(float cadencia, float metros, float metrosPorRMinuto, long pasos) {
            // Cadence data is used while any of the three speed or cadence bike flags is set.
            if (context.config.gone || context.config.hidden || context.config.italic)
                updateCadence(metros, metrosPorRMinuto, pasos, cadencia);
        }

        @Override
        public void onHeartRate(int s) {
            // Readings outside 1 to 249 are dropped, so a 0 or 250 never reaches speed or the
            // smoother.
            if (context.config.dimmed && s > 0 && s < 250) updateSpeed(s);
        }

        @Override
        public void onTemperature(float temperatura) {
            if (context.config.focusable) updateTemperature(temperatura);
        }

        @Override
        public void onPowerData(float kcal, float kcalRPM, float cadencia, float velocidad, float metros, float metrosPorRMinuto, long pasos,
                      long acuPasos, int acuPedaleos, float torque, float torPedal, float wheel, float angleSlope) {
            // The power sensor's full sample is used only while its flag is set.
            if (context.config.justified)
                updateFullSample(kcal, kcalRPM, cadencia, velocidad, metros, metrosPorRMinuto, pasos, acuPasos, acuPedaleos, torque, torPedal, wheel, angleSlope);
        }
    };

    public boolean needsSensors(boolean dimmed, boolean editable, boolean gone, boolean hidden, boolean italic, boolean fok, boolean jok) {
        // True when any requested kind has no stored sensor id (id 0). Arguments map in order to
        // the HRM, SDM, bike, bike2, bike3, temperature and bike power ids, e.g. editable true
        // with antSdmId 0 returns true.
        return (context.config.antBikePowerId == 0 && jok) || (context.config.antTempId == 0 && fok) || (context.config.antBike3Id == 0 && italic) ||
                (context.config.antBike2Id == 0 && hidden) || (context.config.antBikeId == 0 && gone) ||
                (context.config.antSdmId == 0 && editable) || (context.config.antHrmId == 0 && dimmed);
    }

    @Override
    public void onResult(ElevationProfile profile, SensorTrackPoint p) {
        // Track point slots: 0 heart rate, 1 cadence, 2 temperature, 3 distance or strides, 4
        // power. A value last updated 9000 ms before this point is not written.
        long mtime = System.currentTimeMillis();
        if (speed > 0 && mtime - speedTime < 8000) {
            profile.series(0).add(speed);
            p.setValue(0, speed);
        }
        // Temperatures at or below -273.16 are skipped, and because tempTime only moves once per
        // second, the value written can be newer than its time.
        if (temperature > -273.16f && mtime - tempTime < 10000) {
            p.setValue(2, temperature);
            profile.series(2).add(temperature);
        }
        // Power of 0 is still written; only negative values are excluded.
        if (power > -1 && mtime - powerTime < 8000) {
            p.setValue(4, power);
            profile.series(4).add(power);
        }
        if (mtime - cadenceTime < 8000) {
            // When a bike kind and the podometer are both enabled, pedal cadence wins over run
            // cadence.
            if (context.config.gone || context.config.italic ||
                    context.config.justified) {
                p.setValue(1, pedalCadence);
                profile.series(1).add(pedalCadence);
            } else if (context.config.editable) {
                p.setValue(1, runCadence);
                profile.series(1).add(runCadence);
            }
        }
        if (mtime - stepTime < 8000) {
            // Likewise bike distance wins over podometer strides for slot 3 when both sources are
            // enabled.
            if (context.config.hidden || context.config.italic ||
                    context.config.justified) {
                p.setValue(3, distance);
                profile.series(3).add(distance);
            } else if (context.config.editable) {
                p.setValue(3, rawStrides);
                profile.series(3).add(rawStrides);
            }
        }
    }


    public void reportActiveSensors() {
        // Each enabled kind that is not connected is opened with its sensor id, and where needed
        // its saved totals and wheel size, all as strings. A failed connect counts as a lost
        // sensor and notifies at once.
        if (context.config.dimmed) {
            if (!manager.isConnected(AntManager.SensorKind.PULSOMETRO) &&
                    !manager.connect(AntManager.SensorKind.PULSOMETRO, new String[]{String.valueOf(context.config.antHrmId)})) {
                reportSensorLost(true, AntManager.SensorKind.PULSOMETRO);
            }
        }
        if (context.config.editable) {
            if (!manager.isConnected(AntManager.SensorKind.PODOMETRO) &&
                    !manager.connect(AntManager.SensorKind.PODOMETRO, new String[]{String.valueOf(context.config.antSdmId), String.valueOf(bikeDistance), String.valueOf(bikeStartTime)})) {
                reportSensorLost(true, AntManager.SensorKind.PODOMETRO);
            }
        }
        if (context.config.justified) {
            if (!manager.isConnected(AntManager.SensorKind.BIKE_POWER) &&
                    !manager.connect(AntManager.SensorKind.BIKE_POWER, new String[]{String.valueOf(context.config.antBikePowerId),
                            String.valueOf(strides), String.valueOf(distPower), String.valueOf(acuTorque), String.valueOf(acuPower), String.valueOf(wheelSize)})) {
                reportSensorLost(true, AntManager.SensorKind.BIKE_POWER);
            }
        }
        if (context.config.focusable) {
            if (!manager.isConnected(AntManager.SensorKind.TEMPERATURA) &&
                    !manager.connect(AntManager.SensorKind.TEMPERATURA, new String[]{String.valueOf(context.config.antTempId)})) {
                reportSensorLost(true, AntManager.SensorKind.TEMPERATURA);
            }
        }
        if (context.config.gone) {
            if (!manager.isConnected(AntManager.SensorKind.BIKE_CADENCIA) &&
                    !manager.connect(AntManager.SensorKind.BIKE_CADENCIA, new String[]{String.valueOf(context.config.antBikeId),
                            String.valueOf(bikeDistance), String.valueOf(bikeStartTime), String.valueOf(wheelSize)})) {
                reportSensorLost(true, AntManager.SensorKind.BIKE_CADENCIA);
            }
        }
        if (context.config.italic) {
            if (!manager.isConnected(AntManager.SensorKind.BIKE_CAD_VELO) &&
                    !manager.connect(AntManager.SensorKind.BIKE_CAD_VELO, new String[]{String.valueOf(context.config.antBike3Id),
                            String.valueOf(bikeDistance), String.valueOf(bikeStartTime), String.valueOf(wheelSize)})) {
                reportSensorLost(true, AntManager.SensorKind.BIKE_CAD_VELO);
            }
        }
        if (context.config.hidden) {
            if (!manager.isConnected(AntManager.SensorKind.BIKE_VELOCIDAD) &&
                    !manager.connect(AntManager.SensorKind.BIKE_VELOCIDAD, new String[]{String.valueOf(context.config.antBike2Id),
                            String.valueOf(bikeDistance), String.valueOf(bikeStartTime), String.valueOf(wheelSize)})) {
                reportSensorLost(true, AntManager.SensorKind.BIKE_VELOCIDAD);
            }
        }
        // The callback is installed at the end of every call, including the reconnects run by the
        // handler.
        manager.setCallback(callback);
    }

    private void updateSpeed(int s) {
        long mtime = System.currentTimeMillis();
        // A reading within 1000 ms of the last accepted one is dropped entirely, e.g. readings at
        // 0, 600 and 1100 ms keep 0 and 1100.
        if (mtime - speedTime < 1000) return; // limit to 1 hz
        if (s > 0) speed = (float) s;
        else speed = 0;
        speedTime = mtime;
        smoother.addSample(speed);
    }

    private void updateCadence(float metros, float metrosPorRMinuto, long pasos, float cadencia) {
        // update cadence, strides and steps
        final long mtime = System.currentTimeMillis();
        // Each value is taken only when non-negative, and the time stamps only move when their
        // value was taken.
        if (metros >= 0) {
            distance = metros;
            stepTime = mtime;
        }
        if (metrosPorRMinuto >= 0) distPower = metrosPorRMinuto;
        if (cadencia >= 0) {
            cadenceTime = mtime;
            pedalCadence = cadencia;
        }
        if (pasos >= 0) strides = pasos;
        // The windows receive the cadence even when it was not taken above.
        cadenceWindow1.add(mtime, cadencia);
        cadenceWindow2.add(mtime, cadencia);
        // Refreshing after every sample keeps the displayed fields in step with the stored values.
        refreshBikeFields();
    }

    private void refreshBikeFields() {
        // Speed and distance fields come from the speed-capable bike kinds: speed shows distance
        // converted by nestedStyle, and distance shows distPower times stepScale with two
        // decimals.
        if (context.config.hidden || context.config.italic || context.config.justified) {
            if (registry.isActive(speedField.key)) {
                double v = context.config.nestedStyle.convert(distance);
                context.config.nestedStyle.fill(speedField, v);
                registry.publish(speedField);
            }
            if (registry.isActive(distanceField.key)) {
                double v = distPower * context.config.stepScale;
                DisplayValues.setFormatted(distanceField, v, "%,.2f");
                registry.publish(distanceField);
            }
        } else {
            // Disabled groups are cleared but not published, so the registry keeps its last
            // published value until another publish.
            speedField.clear();
            distanceField.clear();
        }
        // Ticks, cadence and the averaged cadences belong to the cadence-capable bike kinds.
        if (context.config.gone || context.config.italic || context.config.justified) {
            if (registry.isActive(bikeTicksField.key)) {
                bikeTicksField.value = String.valueOf(strides);
                registry.publish(bikeTicksField);
            }

            if (registry.isActive(bikeCadenceField.key)) {
                bikeCadenceField.value = String.format(Aplicacion.systemLocale,"%,.0f", pedalCadence);
                registry.publish(bikeCadenceField);
            }

            if (registry.isActive(cscCadenceField1.key)) {
                cscCadenceField1.value = String.format(Aplicacion.systemLocale,"%,.0f", cadenceWindow1.average());
                registry.publish(cscCadenceField1);
            }
            if (registry.isActive(cscCadenceField2.key)) {
                cscCadenceField2.value = String.format(Aplicacion.systemLocale,"%,.0f", cadenceWindow2.average());
                registry.publish(cscCadenceField2);
            }
        } else {
            bikeCadenceField.clear();
            bikeTicksField.clear();
            cscCadenceField1.clear();
            cscCadenceField2.clear();
        }
        if (context.config.justified) {
            // All four power and torque fields are refreshed and published together when any one
            // of them is active.
            if (registry.isActive(powerField.key) || registry.isActive(powerTotField.key) || registry.isActive(torqueField.key) || registry.isActive(torqueTotField.key)) {
                powerField.value = String.valueOf((int) power);
                powerTotField.value = String.valueOf(acuPower);
                torqueField.value = String.valueOf((int) torque);
                torqueTotField.value = String.valueOf(acuTorque);
                registry.publishAll(powerField, powerTotField, torqueField, torqueTotField);
            }
            if (registry.isActive(cyclePowerField1.key)) {
                cyclePowerField1.value = String.format(Aplicacion.systemLocale,"%,.0f", powerWindow1.average());
                registry.publish(cyclePowerField1);
            }
            if (registry.isActive(cyclePowerField2.key)) {
                cyclePowerField2.value = String.format(Aplicacion.systemLocale,"%,.0f", powerWindow2.average());
                registry.publish(cyclePowerField2);
            }
        } else {
            powerField.clear();
            powerTotField.clear();
            torqueField.clear();
            torqueTotField.clear();
            cyclePowerField1.clear();
            cyclePowerField2.clear();
        }
    }

    /**
     * Mapping of arguments to state: kcal to power, kcalRPM to torque, velocidad to distance,
     * metros to distPower, metrosPorRMinuto to acuTorque, pasos to strides, acuPasos to acuPower;
     * negative values leave the stored value as it was.
     */
    private void updateFullSample(float kcal, float kcalRPM, float cadencia, float velocidad, float metros, float metrosPorRMinuto, long pasos, long acuPasos, int acuPedaleos, float torque, float torPedal, float wheel, float angleSlope) {
        final long mtime = System.currentTimeMillis();
        if (velocidad >= 0) {
            stepTime = mtime;
            distance = velocidad;
        }
        if (metros >= 0) distPower = metros;
        if (cadencia >= 0) {
            cadenceTime = mtime;
            pedalCadence = cadencia;
        }
        if (pasos >= 0) strides = pasos;
        if (acuPasos >= 0) acuPower = acuPasos;
        if (metrosPorRMinuto >= 0) acuTorque = metrosPorRMinuto;
        // Only accepted power values enter the power windows, so the averages skip negative
        // readings.
        if (kcal >= 0) {
            powerTime = mtime;
            power = kcal;
            powerWindow1.add(mtime, kcal);
            powerWindow2.add(mtime, kcal);
        }
        // The torque parameter shadows the field, so this. is needed to write the field.
        if (kcalRPM >= 0) this.torque = kcalRPM;
        cadenceWindow1.add(mtime, cadencia);
        cadenceWindow2.add(mtime, cadencia);
        refreshBikeFields();
    }

    /**
     * Mapping: rootMicroRotations to rawStrides, fRootMetrosRecorridos to bikeDistance,
     * uTiempoBici to bikeStartTime, cadpm to runCadence; each is taken only when non-negative.
     */
    private void updateRunSample(float rootMicroRotations, float fRootMetrosRecorridos, long uTiempoBici, float cadpm) {

        final long mtime = System.currentTimeMillis();
        if (rootMicroRotations >= 0) {
            stepTime = mtime;
            rawStrides = rootMicroRotations;
        }
        if (fRootMetrosRecorridos >= 0) {
            bikeDistance = fRootMetrosRecorridos;
        }
        if (cadpm >= 0) {
            cadenceTime = mtime;
            runCadence = cadpm;
        }
        if (uTiempoBici >= 0) {
            bikeStartTime = uTiempoBici;
        }
        cadenceWindow1.add(mtime, cadpm);
        cadenceWindow2.add(mtime, cadpm);
        refreshPodometerFields();
    }

    /**
     * Publishes the podometer values: rawStrides converted by nestedStyle as speed, bikeDistance
     * times stepScale as distance, bikeStartTime as the strides count, and run cadence with its
     * two window averages.
     */
    private void refreshPodometerFields() {
        if (context.config.editable) {
            if (registry.isActive(speedField.key)) {
                double v = context.config.nestedStyle.convert(rawStrides);
                context.config.nestedStyle.fill(speedField, v);
                registry.publish(speedField);
            }
            if (registry.isActive(distanceField.key)) {
                double v = bikeDistance * context.config.stepScale;
                DisplayValues.setFormatted(distanceField, v, "%,.2f");
                registry.publish(distanceField);
            }
            if (registry.isActive(stridesField.key)) {
                stridesField.value = String.valueOf(bikeStartTime);
                registry.publish(stridesField);
            }
            if (registry.isActive(cadenceField.key)) {
                cadenceField.value = String.format(Aplicacion.systemLocale,"%,.0f", runCadence);
                registry.publish(cadenceField);
            }
            if (registry.isActive(cscCadenceField1.key)) {
                cscCadenceField1.value = String.format(Aplicacion.systemLocale,"%,.0f", cadenceWindow1.average());
                registry.publish(cscCadenceField1);
            }
            if (registry.isActive(cscCadenceField2.key)) {
                cscCadenceField2.value = String.format(Aplicacion.systemLocale,"%,.0f", cadenceWindow2.average());
                registry.publish(cscCadenceField2);
            }
        } else {
            speedField.clear();
            distanceField.clear();
            cadenceField.clear();
            stridesField.clear();
            cscCadenceField1.clear();
            cscCadenceField2.clear();
        }
    }

    private void refreshTemperatureField() {
        if (context.config.focusable && registry.isActive(tempField.key)) {
            // Converts when fahrenheit is set, e.g. 20 becomes 20 × 1.8 + 32 = 68, shown as
            // "68.00" with two decimals.
            float y = fahrenheit ? 1f * temperature * 1.8f + 32f : temperature;
            DisplayValues.setFormatted(tempField, y, "%,.2f");
            registry.publish(tempField);
        } else tempField.clear();
    }

    private void updateTemperature(float temperature) {
        // The value is stored before the rate check, so onResult always sees the newest
        // temperature even when publishing is skipped.
        this.temperature = temperature;
        final long mtime = System.currentTimeMillis();
        // Publishing and tempTime updates happen at most once per 1000 ms.
        if (mtime - tempTime < 1000) return;
        tempTime = mtime;
        refreshTemperatureField();
    }

    public int getSpeedInt() {
        // Truncates the stored heart rate toward zero.
        return (int) speed;
    }

    private void createHandler() {
        // Bound to the main looper, so the reconnects it runs happen on the main thread whatever
        // thread posted the message.
        handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    AntLogger.this.reportActiveSensors();
                }
            }
        };
    }

    public boolean hasTemperatureSensor() {
        // These checks treat a kind as paired when its stored sensor id is positive; this one
        // reads the id used to connect TEMPERATURA.
        return context.config.antTempId > 0;
    }

    public boolean hasStepCount() {
        return context.config.antSdmId > 0;
    }

    public boolean hasBikeCadence() {
        return context.config.antBikeId > 0;
    }

    public boolean hasBikeVelocity() {
        // Reads antBike2Id, the id reportActiveSensors uses to connect BIKE_VELOCIDAD.
        return context.config.antBike2Id > 0;
    }

    public boolean hasBikePower() {
        return context.config.antBikePowerId > 0;
    }

    public boolean hasHeartRate() {
        return context.config.antHrmId > 0;
    }

    public boolean hasSpeedSensor() {
        // Reads antBike3Id, the id reportActiveSensors uses to connect BIKE_CAD_VELO.
        return context.config.antBike3Id > 0;
    }
}
