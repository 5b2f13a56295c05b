/*
 * Tracks live heart-rate samples, keeps running minimum, maximum and average, announces heart-rate
 * zone changes by speech and raises alerts when the rate leaves a configured range. Each addSample
 * call updates the running state and then writes formatted values into the shared DataRegistry,
 * but only for keys the registry reports as dirty. Limits and the history type come from
 * loadPreferences, reset clears the statistics between sessions, and a single instance is reached
 * through getInstance.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

/**
 * @noinspection ALL
 */
public class HeartRateMonitor {

    /**
     * Registry taken from the application's broadcaster; every DataField below is filled and
     * published into it by addSample.
     */
    public final DataRegistry heartStats;
    public final DataRegistry.DataField pulseStat;
    public final DataRegistry.DataField pulseKarStat;
    public final DataRegistry.DataField pulseMinStat;
    public final DataRegistry.DataField pulseMaxStat;
    public final DataRegistry.DataField pulseMedStat;
    public final DataRegistry.DataField pulseMedKarStat;
    public final DataRegistry.DataField caloriesStat;
    /**
     * minValue starts at 1000 and maxValue at 0, so the first sample replaces both; reset restores
     * the same sentinels.
     */
    public float minValue;
    public float maxValue;
    /**
     * The running sum and count give the average as sumValues / sampleCount; sampleCount is
     * incremented before that division, so it is at least 1 when used.
     */
    public double sumValues;
    public int sampleCount;
    /**
     * History type handed to the zone model for trend, lower-bound and upper-bound lookups;
     * loadPreferences defaults it to 2.
     */
    public int historyType;
    /**
     * Direction of the last announced zone change; together with lastZone it decides whether a new
     * zone is spoken or ignored as a bounce.
     */
    public ZoneTrend.TrendDirection zoneTrend;
    public int lastZone;
    public int lastHeartRate;
    /**
     * Wall-clock time of the latest sample, used by getRecentHeartRate to tell whether
     * lastHeartRate is still current.
     */
    public long lastSampleTime;

    // --- Alerta HR ---
    public final int[] alertLimits = {0, 0, 250}; // [minMax, min, max]
    /**
     * Time of the last alert; checkAlert waits more than 12 seconds before it fires again.
     */
    public long lastAlertTime;

    /** Battery of the heart-rate strap in %, as the strap last reported it (0: not reported). */
    public int batteryLevel;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Returns the last rate only if it arrived within 5000 ms, otherwise 0; for example a sample 6
     * s old reads as 0.
     */
    public int getRecentHeartRate() {
        return (System.currentTimeMillis() - lastSampleTime) < 5000 ? lastHeartRate : 0;
    }

    /**
     * Index 0 becomes 1 only when the min/max alert is switched on; the limits default to 80 and
     * 160, replacing the initial 0 and 250.
     */
    public void loadPreferences(SharedPreferences prefs) {
        alertLimits[0] = prefs.getBoolean("heartMonitor_minmax", false) ? 1 : 0;
        alertLimits[1] = PrefsHelper.getInt(prefs, "heartMonitor_min", 80);
        alertLimits[2] = PrefsHelper.getInt(prefs, "heartMonitor_max", 160);
        this.historyType = PrefsHelper.getInt(prefs, "hm__his", 2);
    }

    /**
     * Fires only when alerts are enabled and the rate is strictly above the maximum or strictly
     * below the minimum; a rate equal to a limit does not alert.
     */
    public final void checkAlert(float hr) {
        if (alertLimits[0] != 1) return;
        long now = System.currentTimeMillis();
        // With the 12 000 ms throttle, a rate that stays out of range at one sample per second
        // alerts at most about once every 12 seconds.
        if ((now - lastAlertTime) <= 12_000) return;
        if (hr > alertLimits[2] || hr < alertLimits[1]) {
            lastAlertTime = now;
            Aplicacion app = Aplicacion.instance;
            // Depending on this config flag the alert is either spoken, with the rate truncated to
            // an int in the high or low message, or shown through AlertUtils.
            if (app.config.transparent) {
                String msg = hr > alertLimits[2]
                        ? String.format(app.getString(R.string.tts_hrm_max),
                        String.valueOf((int) hr))
                        : String.format(app.getString(R.string.tts_hrm_min),
                        String.valueOf((int) hr));
                TtsSpeaker.getInstance().speak(msg, 1);
            } else {
                AlertUtils.show(app.config.optionTitle);
            }
        }
    }

    public static HeartRateMonitor getInstance() {
        // The holder's static field is created when the holder class is first loaded, so the
        // instance is built on the first getInstance call.
        return InstanceHolder.get();
    }

    public static abstract class InstanceHolder {
        public static final HeartRateMonitor INSTANCE = new HeartRateMonitor();

        public static HeartRateMonitor get() {
            return INSTANCE;
        }
    }

    public HeartRateMonitor() {
        zoneTrend = ZoneTrend.TrendDirection.NONE;
        this.minValue = 1000;
        this.maxValue = 0;

        // Reads Aplicacion.instance, so the application object must already exist when the
        // instance is first created.
        this.heartStats = Aplicacion.instance.broadcaster;
        this.pulseStat = new DataRegistry.DataField(DataRegistry.DataKeys.PULSO);
        this.pulseKarStat = new DataRegistry.DataField(DataRegistry.DataKeys.PULSO_KAR);
        this.pulseMinStat = new DataRegistry.DataField(DataRegistry.DataKeys.PULSO_MIN);
        this.pulseMaxStat = new DataRegistry.DataField(DataRegistry.DataKeys.PULSO_MAX);
        this.pulseMedStat = new DataRegistry.DataField(DataRegistry.DataKeys.PULSO_MED);
        this.pulseMedKarStat = new DataRegistry.DataField(DataRegistry.DataKeys.PULSO_MED_KAR);
        this.caloriesStat = new DataRegistry.DataField(DataRegistry.DataKeys.CALORIAS);
        // Units go only to calories, current, max, min and average pulse; the two zone-percent
        // fields keep no unit because their value already ends in "%".
        String unitKcal = " " + Aplicacion.instance.getString(R.string.units_kcal);
        String unitBpm = " " + Aplicacion.instance.getString(R.string.units_beatspm);
        caloriesStat.unit = unitKcal;
        pulseStat.unit = unitBpm;
        pulseMaxStat.unit = unitBpm;
        pulseMinStat.unit = unitBpm;
        pulseMedStat.unit = unitBpm;
    }

    /**
     * Clears statistics and published fields but keeps lastZone, lastHeartRate, the alert limits
     * and the alert timer.
     */
    public void reset() {
        this.minValue = 1000;
        this.maxValue = 0;
        sumValues = 0D;
        sampleCount = 0;
        this.pulseStat.reset();
        this.caloriesStat.reset();
        this.pulseKarStat.reset();
        this.pulseMaxStat.reset();
        this.pulseMedStat.reset();
        this.pulseMedKarStat.reset();
        this.pulseMinStat.reset();

        zoneTrend = ZoneTrend.TrendDirection.NONE;
    }


    /**
     * Stores the sample, handles zone speech, updates running stats, publishes dirty fields and
     * finally checks the alert range.
     */
    public void addSample(float hr) {
        int iHr = (int) hr;
        lastHeartRate = iHr;
        lastSampleTime = System.currentTimeMillis();
        int zone = Aplicacion.instance.config.zoneModel.getZone(hr);
        int percent = Aplicacion.instance.config.zoneModel.getZonePercent(hr);

        ZoneTrend.TrendDirection newZoneTrend = Aplicacion.instance.config.zoneModel.getTrend(zoneTrend, hr, historyType);
        // Speech needs this config flag and a zone different from the last announced one;
        // otherwise the trend simply follows the zone model.
        if (Aplicacion.instance.config.unread && zone != lastZone) {
            // Hysteresis: after moving up into zone 3, a drop back to zone 2 is announced only if
            // the rate falls below zone 3's lower bound for this history type; further rises are
            // always announced, and with no trend any change is.
            if (zoneTrend == ZoneTrend.TrendDirection.NONE || (zoneTrend == ZoneTrend.TrendDirection.UP && (zone > lastZone || hr < Aplicacion.instance.config.zoneModel.getLowerBound(lastZone, historyType))) || (zoneTrend == ZoneTrend.TrendDirection.DOWN && (zone < lastZone || hr > Aplicacion.instance.config.zoneModel.getUpperBound(lastZone, historyType)))) {
                zoneTrend = zone > lastZone ? ZoneTrend.TrendDirection.UP : ZoneTrend.TrendDirection.DOWN;
                lastZone = zone;
                String sample = String.format(Locale.US, "%d%%", percent) + String.format(Locale.US, " Z%d", zone);
                TtsSpeaker.getInstance().speak(sample, 1);
            }
        } else {
            // The model's trend is stored only here; when a zone change is spoken the trend is set
            // from the zone comparison instead, and when a change is ignored nothing is updated.
            zoneTrend = newZoneTrend;
        }

        int min = 0;
        int max = 0;
        float avg = 0.0F;


        // Each field is formatted and published only when the registry marks its key dirty, which
        // skips formatting work for unused fields.
        if (heartStats.isDirty(pulseStat.key)) {
            pulseStat.value = String.valueOf(iHr);
            heartStats.publish(pulseStat);
        }

        if (heartStats.isDirty(pulseKarStat.key)) {
            // Zone fields carry the zone as a separate label such as " Z3" next to a value such as
            // "75%", formatted with the system locale, while the spoken text uses Locale.US.
            pulseKarStat.zoneLabel = String.format(Aplicacion.systemLocale, " Z%d", zone);
            pulseKarStat.value = String.format(Aplicacion.systemLocale, "%d%%", percent);
            heartStats.publish(pulseKarStat);
        }

        if (hr > maxValue) maxValue = hr;
        if (hr < minValue) minValue = hr;

        sumValues += hr;
        sampleCount++;

        double calories = 0.0F;
        // With this flag set, max, min and average come from the first elevation point of the
        // current track's style instead of the local running values; if that point is missing or
        // invalid they stay 0.
        if (Aplicacion.instance.config.enlarged) {
            ElevationProfile eleV = TrackLogger.getInstance().getCurrentTrack().getStyle();
            ElevationProfile.ElevationPoint segment = eleV == null ? null : eleV.getPoint(0);
            if (segment != null && segment.isValid()) {
                max = (int) segment.maxValue;
                min = (int) segment.minValue;
                avg = segment.speed;
                if (heartStats.isDirty(caloriesStat.key)) {
                    TrackLogger trackLogger = TrackLogger.getInstance();
                    long timestamp = 0;
                    if (trackLogger.getCurrentTrack().hasLocation()) {
                        // Duration is used only when the current track has a location; otherwise
                        // calories are computed from a timestamp of 0.
                        timestamp = trackLogger.getCurrentTrack().duration;
                    }
                    calories = Aplicacion.instance.config.zoneModel.getCalories(timestamp, segment.speed, trackLogger.getCurrentTrack().scale);
                    caloriesStat.value = String.valueOf((int) calories);
                    heartStats.publish(caloriesStat);
                }
            }
        } else {
            max = (int) this.maxValue;
            min = (int) this.minValue;
            // Example: samples 120, 130 and 140 give sum 390 and count 3, so avg 130, max 140 and
            // min 120.
            avg = (float) (sumValues / sampleCount);
        }

        // Max and min are published together whenever either key is dirty.
        if (heartStats.isDirty(pulseMaxStat.key) || heartStats.isDirty(pulseMinStat.key)) {
            pulseMaxStat.value = String.valueOf(max);
            pulseMinStat.value = String.valueOf(min);
            heartStats.publishAll(pulseMaxStat, pulseMinStat);
        }

        if (heartStats.isDirty(pulseMedStat.key)) {
            pulseMedStat.value = String.valueOf((int) avg);
            heartStats.publish(pulseMedStat);
        }

        if (heartStats.isDirty(pulseMedKarStat.key)) {
            // The average is mapped through the same zone model as live samples, giving its own
            // zone label and percentage.
            int zoneAvg = Aplicacion.instance.config.zoneModel.getZone(avg);
            int percentAvg = Aplicacion.instance.config.zoneModel.getZonePercent(avg);
            pulseMedKarStat.zoneLabel = String.format(Aplicacion.systemLocale, " Z%d", zoneAvg);
            pulseMedKarStat.value = String.format(Aplicacion.systemLocale, "%d%%", percentAvg);
            heartStats.publish(pulseMedKarStat);
        }

        checkAlert(hr);
    }

}
