/*
 * Defines the metrics a dashboard can show and speak. Each constant ties together a title string
 * resource, a summary string resource, a text-to-speech preference key, a default slot and a
 * default enabled flag. It also holds two no-argument static methods: one says whether the metric
 * applies right now, and one builds its text. The builders read live state at call time from the
 * shared config on Aplicacion.instance and from the TrackLogger, RouteTracker, HeartRateMonitor,
 * AntLogger and BatteryMonitor singletons. They fill a localized format string and wrap it in a
 * SpannableString. Only the average heart-rate builders and the slope builders guard against
 * missing data and fall back to an empty string. The other builders read the current track or
 * route directly.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.TtsSpan;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsbeta.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Enum constants are process-wide singletons, so the mutable slot and enabled fields below are
 * shared by every piece of code holding a constant. The default slots run 0 through 33 in
 * declaration order.
 */
public enum DashboardMetric {
    /**
     * Constructor arguments in order: title resource, summary resource, TTS key, default slot,
     * default enabled flag, availability check, text builder. Only a few constants start enabled:
     * distanciaRecorrida, velocidadMedia, ritmoMedio, distanciaObjetivo, eTE, pulso and
     * pulsoMedio.
     */
    hora(R.string.dc_time, R.string.pref_dash_clock_sum, "tts_hora",
        0, false, DashboardMetric::clockAvailable, DashboardMetric::clockText),
    altitud(R.string.pref_dash_alti, R.string.pref_dash_alti_sum, "tts_altitud",
        1, false, DashboardMetric::altitudeAvailable, DashboardMetric::altitudeText),
    distanciaRecorrida(R.string.dist, R.string.pref_dash_dist_sum2, "tts_distanciaRecorrida",
        2, true, DashboardMetric::distanceAvailable, DashboardMetric::distanceText),
    distanciaRecorridaTot(R.string.dc_distanciarecorrida_tot, R.string.pref_dash_distanciarecorrida_tot_sum,
        "tts_distanciaRecorridaTot", 3, false, DashboardMetric::totalDistanceAvailable, DashboardMetric::totalDistanceText),
    velocidadMedia(R.string.dc_velocidadmedia, R.string.pref_dash_avgspeed_sum2, "tts_velocidadMedia",
        4, true, DashboardMetric::avgSpeedAvailable, DashboardMetric::avgSpeedText),
    ritmoMedio(R.string.pace_t, R.string.pref_dash_avgpace_sum2, "tts_ritmoMedio",
        5, true, DashboardMetric::avgPaceAvailable, DashboardMetric::avgPaceText),
    velocidadMediaMov(R.string.dc_velocidadmedia_mov, R.string.pref_dash_avgspeed_mov_sum2,
        "tts_velocidadMediaMov", 6, false, DashboardMetric::movingAvgSpeedAvailable, DashboardMetric::movingAvgSpeedText),
    ritmoMedioMov(R.string.dc_ritmomedio_mov, R.string.pref_dash_avgpace_mov_sum2, "tts_ritmoMedioMov",
        7, false, DashboardMetric::movingAvgPaceAvailable, DashboardMetric::movingAvgPaceText),
    velocidadMediaMovTot(R.string.dc_velocidadmedia_tot_mov, R.string.pref_dash_avgspeed_tot_mov_sum,
        "tts_velocidadMediaMovTot", 8, false, DashboardMetric::totalMovingAvgSpeedAvailable,
        DashboardMetric::totalMovingAvgSpeedText),
    ritmoMedioMovTot(R.string.dc_ritmomedio_tot_mov, R.string.pref_dash_avgpace_tot_mov_sum,
        "tts_ritmoMedioMovTot", 9, false, DashboardMetric::totalMovingAvgPaceAvailable,
        DashboardMetric::totalMovingAvgPaceText),
    velocidadMediaTot(R.string.dc_velocidadmedia_tot, R.string.pref_dash_avgspeed_tot_sum,
        "tts_velocidadMediaTot", 10, false, DashboardMetric::totalAvgSpeedAvailable, DashboardMetric::totalAvgSpeedText),
    ritmoMedioTot(R.string.dc_ritmomedio_tot, R.string.pref_dash_avgpace_tot_sum,
        "tts_ritmoMedioTot", 11, false, DashboardMetric::totalAvgPaceAvailable, DashboardMetric::totalAvgPaceText),
    tiempoGrabando(R.string.om_duracion, R.string.pref_dash_tiem_sum2, "tts_tiempoGrabando",
        12, false, DashboardMetric::recordingTimeAvailable, DashboardMetric::recordingTimeText),
    tiempoGrabandoMov(R.string.dc_tiempograbando_mov, R.string.pref_dash_tiem_mov_sum2,
        "tts_tiempoGrabandoMov", 13, false, DashboardMetric::movingTimeAvailable, DashboardMetric::movingTimeText),
    tiempoGrabandoMovTot(R.string.dc_tiempograbando_tot_mov, R.string.pref_dash_tiempograbando_tot_mov_sum,
        "tts_tiempoGrabandoMovTot", 14, false, DashboardMetric::totalMovingTimeAvailable,
        DashboardMetric::totalMovingTimeText),
    tiempoGrabandoTot(R.string.dc_tiempograbando_tot, R.string.pref_dash_tiempograbando_tot_sum,
        "tts_tiempoGrabandoTot", 15, false, DashboardMetric::totalRecordingTimeAvailable,
        DashboardMetric::totalRecordingTimeText),
    distanciaObjetivo(R.string.pref_dash_distfin, R.string.pref_dash_distfin_sum,
        "tts_distanciaObjetivo", 16, true, DashboardMetric::targetDistanceAvailable, DashboardMetric::targetDistanceText),
    eTA(R.string.pref_dash_eta, R.string.pref_dash_eta_sum, "tts_eTA", 17,
        false, DashboardMetric::etaAvailable, DashboardMetric::etaText),
    eTE(R.string.pref_dash_ete, R.string.pref_dash_ete_sum, "tts_eTE", 18,
        true, DashboardMetric::eteAvailable, DashboardMetric::eteText),
    distanciaUltimoWpt(R.string.pref_dash_distwptend, R.string.pref_dash_distwptend_sum,
        "tts_distanciaUltimoWpt", 19, false, DashboardMetric::lastWaypointDistanceAvailable,
        DashboardMetric::lastWaypointDistanceText),
    /**
     * This and the next three heart-rate constants pass 0 as summaryRes. Android never assigns 0
     * as a resource ID, so resolving it directly as a string would fail.
     */
    pulso(R.string.dc_pulso, 0, "tts_pulso", 20,
        true, DashboardMetric::heartRateAvailable, DashboardMetric::heartRateText),
    pulsoMedio(R.string.pref_dash_bpmmed, 0, "tts_pulsoMedio", 21,
        true, DashboardMetric::avgHeartRateAvailable, DashboardMetric::avgHeartRateText),
    pulsok(R.string.dc_pulso_k, 0, "tts_pulsok", 22, false,
            DashboardMetric::heartRateZoneAvailable, DashboardMetric::heartRateZoneText),
    pulsoMediok(R.string.dc_pulsomed_k, 0, "tts_pulsoMediok", 23,
            false, DashboardMetric::avgHeartRateZoneAvailable, DashboardMetric::avgHeartRateZoneText),
    ascenso(R.string.dc_altitudsubida, R.string.pref_dash_upalt_sum2, "tts_altitud_up",
            24, false, DashboardMetric::ascentAvailable, DashboardMetric::ascentText),
    descenso(R.string.dc_altitudbajada, R.string.pref_dash_downalt_sum2, "tts_altitud_down",
            25, false, DashboardMetric::descentAvailable, DashboardMetric::descentText),
    bateria(R.string.dc_battery, R.string.pref_bat_sum, "tts_battery", 26,
            false, DashboardMetric::batteryAvailable, DashboardMetric::batteryText),
    pendiente_actual(R.string.dc_cur_sgm_slp, R.string.dc_cur_sgm_slp_sum, "tts_pen_act", 27,
            false, DashboardMetric::currentSlopeAvailable, DashboardMetric::currentSlopeText),
    distancia_pendiente(R.string.dc_rmg_sgm_slp, R.string.dc_rmg_sgm_slp_sum, "tts_dist_pen", 28,
            false, DashboardMetric::slopeDistanceAvailable, DashboardMetric::slopeDistanceText),
    incremento_alt_pendiente(R.string.dc_pen_alt_sgm_slp, R.string.dc_pen_alt_sgm_slp_sum, "tts_inc_alt_p",
            29, false, DashboardMetric::slopeAltitudeAvailable, DashboardMetric::slopeAltitudeText),
    ascenso_total(R.string.dc_altitudsubida_tot , R.string.pref_dash_upalt_tot_sum, "tts_altitudtot_up",
            30, false, DashboardMetric::totalAscentAvailable, DashboardMetric::totalAscentText),
    descenso_total(R.string.dc_altitudbajada_tot, R.string.pref_dash_downalt_tot_sum, "tts_altitudtot_down",
            31, false, DashboardMetric::totalDescentAvailable, DashboardMetric::totalDescentText),
    ascenso_pendiente(R.string.dc_altitudsubida_tot_fin, R.string.pref_dash_upalt_tot_fin_sum,
            "tts_altitudtot_up_end", 32, false, DashboardMetric::pendingAscentAvailable,
            DashboardMetric::pendingAscentText),
    /**
     * Shares pref_bat_sum with bateria. Its key is the only ttsKey here without the tts_ prefix.
     */
    bateria_pulsometro(R.string.dc_pulsobat, R.string.pref_bat_sum, "dashboard_bpmbat", 33,
            false, DashboardMetric::hrmBatteryAvailable, DashboardMetric::hrmBatteryText);

    /**
     * String resource ID shown as the metric's name.
     */
    public final int titleRes;
    public final int summaryRes;
    /**
     * Preference key for this metric's spoken announcement. Each constant has its own literal.
     */
    public final String ttsKey;
    /**
     * Functional interface implemented by the method reference passed in the constructor. It
     * answers whether the metric currently has meaningful data.
     */
    public final Availability availability;
    /**
     * Functional interface implemented by the paired static *Text method. It produces the display
     * or spoken text.
     */
    public final TextBuilder textBuilder;
    /**
     * Position of the metric, seeded from the constructor's defaultSlot. It is public and also
     * written through setSlot, so either path changes it for the whole process.
     */
    public int slot;
    /**
     * Whether the metric is switched on, seeded from defaultenabled and changeable at runtime like
     * slot.
     */
    public boolean enabled;

    /**
     * Only stores the arguments. The defaults land directly in the mutable slot and enabled
     * fields, so later changes overwrite them without a separate reset copy.
     */
    DashboardMetric(int titleRes, int summaryRes, String ttsKey, int defaultSlot, boolean defaultenabled,
                    Availability availability, TextBuilder textBuilder) {
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.slot = defaultSlot;
        this.enabled = defaultenabled;
        this.ttsKey = ttsKey;
        this.availability = availability;
        this.textBuilder = textBuilder;
    }

    /**
     * Builds the distance text from RouteTracker. The integer and two-digit fractional parts are
     * formatted separately, with the configured decimal separator placed between them.
     */
    public static SpannableString lastWaypointDistanceText() {
        Object[] decArgs = new Object[2];
        Object[] intArgs = new Object[1];
        RouteTracker router = RouteTracker.getInstance();
        // Adds the router's average speed and distance before scaling by config.stepScale. The
        // sum, not either value alone, is what gets spoken.
        double outerDist = (router.getAverageSpeed() + router.getDistance()) * Aplicacion.instance.config.stepScale;
        StringBuilder vocableBuilder = new StringBuilder();
        Locale locale = Locale.US;
        // The cast truncates toward zero. The fraction is also truncated, not rounded, to two
        // digits. For example, 12.75 gives intPart 12 and fraction 75, so the number reads 12,
        // separator, 75.
        int intPart = (int) outerDist;
        intArgs[0] = intPart;
        StringBuilder intBuilder = vocableBuilder.append(String.format(locale, "%d", intArgs));
        decArgs[0] = Aplicacion.instance.config.decimalSeparator;
        // %02d pads single digits. For example, 4.0625 gives (int)(0.0625 × 100) = 6, which prints
        // as "06", so the text is 4, separator, 06 rather than 4, separator, 6.
        decArgs[1] = (int) ((outerDist - intPart) * 100.0);
        Object[] vargs = {intBuilder.append(String.format(locale, "%c%02d", decArgs)).toString()};
        // config.dateFormat is appended after the filled format string, the same way the other
        // track and target distance texts end.
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_dist_lastWpt), vargs))
                .append(Aplicacion.instance.config.dateFormat).toString();
        return new SpannableString(vocable);
    }

    /**
     * True only while config.enlarged is set. Most track statistics below use this same flag.
     */
    public static boolean distanceAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * The heart-rate metrics are available when either config.showing or config.dimmed is set.
     * Their text builders pick the data source from showing alone.
     */
    public static boolean heartRateAvailable() {
        AppConfig config = Aplicacion.instance.config;
        return config.showing || config.dimmed;
    }

    /**
     * When config.showing is set, the value comes from HeartRateMonitor. Otherwise it comes from
     * AntLogger.getSpeedInt(). The integer is inserted as a string into tts_hrm.
     */
    public static SpannableString heartRateText() {
        int currentHrm = Aplicacion.instance.config.showing
                ? HeartRateMonitor.getInstance().getRecentHeartRate()
                : AntLogger.obtain().getSpeedInt();
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_hrm),
                String.valueOf(currentHrm)));
    }

    public static boolean avgHeartRateAvailable() {
        AppConfig config = Aplicacion.instance.config;
        return config.showing || config.dimmed;
    }

    /**
     * Reads series 0 of the current track's style. Its average is truncated to an int for
     * speaking.
     */
    public static SpannableString avgHeartRateText() {
        ElevationProfile style = TrackLogger.getInstance().getCurrentTrack().getStyle();
        // Returns an empty SpannableString when the track has no style or series 0 has no data.
        // Callers must handle the empty text.
        if (style != null && style.getSeries(0).hasData()) {
            return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_hrm_avg),
                    String.valueOf((int) style.getSeries(0).average)));
        }
        return new SpannableString("");
    }

    public static boolean heartRateZoneAvailable() {
        AppConfig config = Aplicacion.instance.config;
        return config.showing || config.dimmed;
    }

    /**
     * Uses the same source choice as heartRateText. The reading is then turned into a zone number
     * and a percentage by config.exitAnimation.
     */
    public static SpannableString heartRateZoneText() {
        int currentHrm = Aplicacion.instance.config.showing
                ? HeartRateMonitor.getInstance().getRecentHeartRate()
                : AntLogger.obtain().getSpeedInt();
        Object[] zoneArgs = new Object[1];
        Object[] percentArgs = new Object[1];
        float hrm = currentHrm;
        // The int reading is widened to float before zoneOf and percentOf are called. Both methods
        // receive the identical value.
        int zone = Aplicacion.instance.config.exitAnimation.zoneOf(hrm);
        int percent = Aplicacion.instance.config.exitAnimation.percentOf(hrm);
        StringBuilder zoneBuilder = new StringBuilder();
        Locale locale = Locale.US;
        percentArgs[0] = percent;
        // The %% escape prints a literal percent sign. For example, percent 85 and zone 4 produce
        // "85% Z4", which is then inserted into tts_hrmk.
        StringBuilder percentBuilder = zoneBuilder.append(String.format(locale, "%d%%", percentArgs));
        zoneArgs[0] = zone;
        Object[] vocableArgs = {percentBuilder.append(String.format(locale, " Z%d", zoneArgs)).toString()};
        String vocable = String.format(Aplicacion.instance.getString(R.string.tts_hrmk), vocableArgs);
        return new SpannableString(vocable);
    }

    public static boolean avgHeartRateZoneAvailable() {
        AppConfig config = Aplicacion.instance.config;
        return config.showing || config.dimmed;
    }

    /**
     * The average-based twin of heartRateZoneText. It takes the float average of series 0
     * directly, without truncating it first, so zone and percent can differ from those of the
     * truncated spoken average.
     */
    public static SpannableString avgHeartRateZoneText() {
        ElevationProfile style = TrackLogger.getInstance().getCurrentTrack().getStyle();
        // Same empty-text fallback as avgHeartRateText when there is no style or no data.
        if (style != null && style.getSeries(0).hasData()) {
            Object[] zoneArgs = new Object[1];
            Object[] percentArgs = new Object[1];
            float avg = style.getSeries(0).average;
            int zone = Aplicacion.instance.config.exitAnimation.zoneOf(avg);
            int percent = Aplicacion.instance.config.exitAnimation.percentOf(avg);
            StringBuilder zoneBuilder = new StringBuilder();
            Locale locale = Locale.US;
            percentArgs[0] = percent;
            StringBuilder percentBuilder = zoneBuilder.append(String.format(locale, "%d%%", percentArgs));
            zoneArgs[0] = zone;
            Object[] vocableArgs = {percentBuilder.append(String.format(locale, " Z%d", zoneArgs)).toString()};
            String vocable = String.format(Aplicacion.instance.getString(R.string.tts_hrm_avgk), vocableArgs);
            return new SpannableString(vocable);
        }
        return new SpannableString("");
    }

    public static boolean ascentAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Reads the current segment's ascent scaled by config.endScale and truncates it to an int. For
     * example, 123.9 is spoken as 123. config.accessibilityLabel is then appended.
     */
    public static SpannableString ascentText() {
        double outerDist = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment().ascent
                * Aplicacion.instance.config.endScale;
        Object[] vocableArgs = new Object[1];
        StringBuilder vocableBuilder = new StringBuilder();
        String format = Aplicacion.instance.getString(R.string.tts_altitudsubida);
        vocableArgs[0] = String.valueOf((int) outerDist);
        String vocable = vocableBuilder.append(String.format(format, vocableArgs))
                .append(Aplicacion.instance.config.accessibilityLabel).toString();
        return new SpannableString(vocable);
    }

    /**
     * Formats the current segment's length times stepScale with two decimals in
     * Aplicacion.currentLocale. For example, 5.678 becomes "5.68", or "5,68" in a comma locale.
     */
    public static SpannableString distanceText() {
        Object[] distArgs = new Object[1];
        double outerDist = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment().length
                * Aplicacion.instance.config.stepScale;
        // Unlike targetDistanceText, the separator here comes from the locale rather than from
        // config.decimalSeparator.
        Locale locale = Aplicacion.currentLocale;
        distArgs[0] = outerDist;
        Object[] vocableArgs = {String.format(locale, "%.2f", distArgs)};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_distancia), vocableArgs))
                .append(Aplicacion.instance.config.dateFormat).toString();
        return new SpannableString(vocable);
    }

    public static boolean descentAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Mirrors ascentText using the segment's descent. It has the same endScale scaling, truncation
     * and accessibilityLabel suffix.
     */
    public static SpannableString descentText() {
        double outerDist = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment().descent
                * Aplicacion.instance.config.endScale;
        Object[] vocableArgs = new Object[1];
        StringBuilder vocableBuilder = new StringBuilder();
        String format = Aplicacion.instance.getString(R.string.tts_altitudbajada);
        vocableArgs[0] = String.valueOf((int) outerDist);
        String vocable = vocableBuilder.append(String.format(format, vocableArgs))
                .append(Aplicacion.instance.config.accessibilityLabel).toString();
        return new SpannableString(vocable);
    }

    /**
     * Returns a fresh array on each call, so callers may sort or reorder it without affecting
     * other callers. It lists all 34 constants in declaration order, which is also ascending
     * default-slot order.
     */
    public static DashboardMetric[] allMetrics() {
        return new DashboardMetric[]{hora, altitud, distanciaRecorrida, distanciaRecorridaTot, velocidadMedia,
            ritmoMedio, velocidadMediaMov, ritmoMedioMov, velocidadMediaMovTot, ritmoMedioMovTot,
            velocidadMediaTot, ritmoMedioTot, tiempoGrabando, tiempoGrabandoMov, tiempoGrabandoMovTot,
            tiempoGrabandoTot, distanciaObjetivo, eTA, eTE, distanciaUltimoWpt, pulso, pulsoMedio, pulsok, pulsoMediok, ascenso,
                descenso, bateria, pendiente_actual, distancia_pendiente, incremento_alt_pendiente, ascenso_total, descenso_total,
                ascenso_pendiente, bateria_pulsometro};
    }

    /**
     * Always available. The builder reads BatteryMonitor directly.
     */
    public static boolean batteryAvailable() {
        return true;
    }

    /**
     * The level is truncated to an int. The percent sign is passed as a separate format argument,
     * so the bat_rem resource places it through a placeholder and does not need a literal percent.
     */
    public static SpannableString batteryText() {
        String bateria = Aplicacion.instance.getString(R.string.bat_rem,
                String.valueOf((int) BatteryMonitor.getLevel()), "%");
        return new SpannableString(bateria);
    }

    /**
     * All three slope metrics share this test. The builders still re-check the segment they fetch,
     * because they may fetch a different segment than this call saw.
     */
    public static boolean currentSlopeAvailable() {
        return RouteTracker.getInstance().isOnSlope();
    }

    public static boolean clockAvailable() {
        return true;
    }

    /**
     * Speaks the current slope segment's average slope. It yields an empty string when there is no
     * segment or the segment is flagged skip.
     */
    public static SpannableString currentSlopeText() {
        SlopeSegment segment = RouteTracker.getInstance().getCurrentSegment();
        String text;
        if (segment != null && !segment.skip) {
            Object[] vocableArgs = new Object[2];
            Object[] slopeArgs = new Object[1];
            // avgSlope is multiplied by 100 before conversion. For example, 0.075 becomes 7.5 and
            // is then converted for config.slopeUnit.
            double slope = Rounding.convert(1, Aplicacion.instance.config.slopeUnit, segment.avgSlope * 100.0);
            Context context = Aplicacion.instance;
            // Uses the device default locale, so the one-decimal value follows that locale's
            // separator. The unit label comes from config.
            Locale locale = Locale.getDefault();
            slopeArgs[0] = slope;
            vocableArgs[0] = String.format(locale, "%.1f", slopeArgs);
            vocableArgs[1] = Aplicacion.instance.config.slopeUnitLabel;
            text = context.getString(R.string.curr_slope_climber, vocableArgs);
        } else {
            text = "";
        }
        return new SpannableString(text);
    }

    /**
     * Speaks the current hour and minute as a zero-padded 24-hour value. For example, 9:05 becomes
     * "09:05". Locale.US keeps the digits ASCII.
     */
    public static SpannableString clockText() {
        Object[] objArr = new Object[1];
        Object[] objArr2 = new Object[2];
        Calendar calendar = Calendar.getInstance(Aplicacion.currentLocale);
        int hourOfDay = calendar.get(11);
        int minute = calendar.get(12);
        Locale locale = Locale.US;
        objArr2[0] = Integer.valueOf(hourOfDay);
        objArr2[1] = Integer.valueOf(minute);
        String timeString = String.format(locale, "%02d:%02d", objArr2);
        objArr[0] = timeString;
        String vocableText = String.format(Aplicacion.instance.getString(R.string.current_time), objArr);
        SpannableString ss = new SpannableString(vocableText);
        // The span starts at length minus the time string's length. This assumes the current_time
        // format ends with the time placeholder. If the resource puts text after it, the span
        // covers the wrong characters.
        int d = vocableText.length();
        // the trailing time is marked so speech reads it as a clock time
        ss.setSpan(new TtsSpan.TimeBuilder(hourOfDay, minute).build(), d - timeString.length(), d, 33);
        return ss;
    }

    public static boolean slopeDistanceAvailable() {
        return RouteTracker.getInstance().isOnSlope();
    }

    public static boolean avgPaceAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Unlike currentSlopeText, this reads the next segment from findNextSegment(). It speaks how
     * much distance remains to that segment's end.
     */
    public static SpannableString slopeDistanceText() {
        SlopeSegment segment = RouteTracker.getInstance().findNextSegment();
        String text;
        if (segment != null && !segment.skip) {
            Object[] vocableArgs = new Object[2];
            Object[] distArgs = new Object[1];
            // Remaining distance is the segment's start offset plus its length minus the route
            // distance done, clamped at zero. For example, 1200 + 800 − 1500 = 500. With 2100 done
            // the result would be −100, so it becomes 0.
            double remaining = Math.max(0.0, segment.dFromStartPoint + segment.distance
                    - RouteTracker.getInstance().routeDistanceDone);
            Context context = Aplicacion.instance;
            Locale locale = Locale.getDefault();
            // Scaled by stepScale and followed by config.distanceUnitLabel through the format
            // string. dateFormat is not appended here.
            distArgs[0] = remaining * Aplicacion.instance.config.stepScale;
            vocableArgs[0] = String.format(locale, "%.2f", distArgs);
            vocableArgs[1] = Aplicacion.instance.config.distanceUnitLabel;
            text = context.getString(R.string.pending_dist_climber, vocableArgs);
        } else {
            text = "";
        }
        return new SpannableString(text);
    }

    /**
     * Converts the segment's average speed with config.primaryStyle, and
     * DistanceFormatter.formatPace turns the result into pace text. The speed texts use outerStyle
     * instead.
     */
    public static SpannableString avgPaceText() {
        PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
        Object[] objArr = {DistanceFormatter.formatPace(Aplicacion.instance.config.primaryStyle.convert(segment.averageSpeed))};
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med), objArr));
    }

    public static boolean slopeAltitudeAvailable() {
        return RouteTracker.getInstance().isOnSlope();
    }

    public static boolean movingAvgSpeedAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Altitude still to climb to the next segment's end, computed as altEnd minus the current
     * route altitude. It is not clamped, so passing altEnd gives a negative value.
     */
    public static SpannableString slopeAltitudeText() {
        SlopeSegment segment = RouteTracker.getInstance().findNextSegment();
        String text;
        if (segment != null && !segment.skip) {
            Object[] vocableArgs = new Object[2];
            Object[] altArgs = new Object[1];
            double currentAlt = RouteTracker.getInstance().getAltitude();
            double pendingAlt = segment.altEnd - currentAlt;
            Context context = Aplicacion.instance;
            Locale locale = Locale.US;
            altArgs[0] = pendingAlt * Aplicacion.instance.config.endScale;
            // %.0f rounds rather than truncates. For example, altEnd 950 at altitude 912.4 gives
            // 37.6, which is spoken as "38" when endScale is 1.
            vocableArgs[0] = String.format(locale, "%.0f", altArgs);
            vocableArgs[1] = Aplicacion.instance.config.altitudeUnitLabel;
            text = context.getString(R.string.pending_alt_climber, vocableArgs);
        } else {
            text = "";
        }
        return new SpannableString(text);
    }

    /**
     * Converts the segment's average moving speed with outerStyle and prints two decimals in the
     * current locale. config.speedUnit is appended after the filled format.
     */
    public static SpannableString movingAvgSpeedText() {
        Object[] speedArgs = new Object[1];
        double speed = Aplicacion.instance.config.outerStyle.convert(
                TrackLogger.getInstance().getCurrentTrack().getCurrentSegment().averageMovingSpeed);
        Locale locale = Aplicacion.currentLocale;
        speedArgs[0] = speed;
        Object[] objArr = {String.format(locale, "%.2f", speedArgs)};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_velo_med_mov), objArr))
                .append(Aplicacion.instance.config.speedUnit).toString();
        return new SpannableString(vocable);
    }

    public static boolean totalDistanceAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    public static boolean movingAvgPaceAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    public static boolean totalAscentAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Pace counterpart of movingAvgSpeedText. It runs averageMovingSpeed through primaryStyle and
     * formatPace.
     */
    public static SpannableString movingAvgPaceText() {
        PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
        Object[] objArr = {DistanceFormatter.formatPace(Aplicacion.instance.config.primaryStyle.convert(segment.averageMovingSpeed))};
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med_mov), objArr));
    }

    /**
     * Whole-track ascent scaled by endScale, truncated, and suffixed with accessibilityLabel. This
     * is the same pattern as ascentText, applied to the track rather than the segment.
     */
    public static SpannableString totalAscentText() {
        double outerDist = TrackLogger.getInstance().getCurrentTrack().ascent * Aplicacion.instance.config.endScale;
        Object[] vocableArgs = new Object[1];
        StringBuilder vocableBuilder = new StringBuilder();
        String format = Aplicacion.instance.getString(R.string.tts_altitudsubidatot);
        vocableArgs[0] = String.valueOf((int) outerDist);
        String vocable = vocableBuilder.append(String.format(format, vocableArgs))
                .append(Aplicacion.instance.config.accessibilityLabel).toString();
        return new SpannableString(vocable);
    }

    public static boolean totalMovingAvgSpeedAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    public static boolean totalDescentAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * The value passed through outerStyle.convert here is the track's totalTime field. It is
     * formatted with two decimals and followed by speedUnit.
     */
    public static SpannableString totalMovingAvgSpeedText() {
        Object[] speedArgs = new Object[1];
        double speed = Aplicacion.instance.config.outerStyle.convert(TrackLogger.getInstance().getCurrentTrack().totalTime);
        Locale locale = Aplicacion.currentLocale;
        speedArgs[0] = speed;
        Object[] objArr = {String.format(locale, "%.2f", speedArgs)};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_velo_med_mov_tot), objArr))
                .append(Aplicacion.instance.config.speedUnit).toString();
        return new SpannableString(vocable);
    }

    /**
     * Whole-track descent with the same scaling, truncation and suffix as totalAscentText.
     */
    public static SpannableString totalDescentText() {
        double outerDist = TrackLogger.getInstance().getCurrentTrack().descent * Aplicacion.instance.config.endScale;
        Object[] vocableArgs = new Object[1];
        StringBuilder vocableBuilder = new StringBuilder();
        String format = Aplicacion.instance.getString(R.string.tts_altitudbajadatot);
        vocableArgs[0] = String.valueOf((int) outerDist);
        String vocable = vocableBuilder.append(String.format(format, vocableArgs))
                .append(Aplicacion.instance.config.accessibilityLabel).toString();
        return new SpannableString(vocable);
    }

    public static boolean totalMovingAvgPaceAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Depends only on config.trackingActive. Target distance, ETA and ETE also accept waypoint or
     * geocache navigation.
     */
    public static boolean pendingAscentAvailable() {
        return Aplicacion.instance.config.trackingActive;
    }

    /**
     * Like totalMovingAvgSpeedText, this feeds track.totalTime through the conversion. Here it
     * uses primaryStyle and formatPace instead of a fixed decimal format.
     */
    public static SpannableString totalMovingAvgPaceText() {
        Track track = TrackLogger.getInstance().getCurrentTrack();
        Object[] objArr = {DistanceFormatter.formatPace(Aplicacion.instance.config.primaryStyle.convert(track.totalTime))};
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med_mov_tot), objArr));
    }

    /**
     * Pending ascent from RouteTracker, scaled by endScale and truncated to an int. For example,
     * 245.7 is spoken as 245, followed by accessibilityLabel.
     */
    public static SpannableString pendingAscentText() {
        double outerDist = RouteTracker.getInstance().getPendingAscent() * Aplicacion.instance.config.endScale;
        Object[] vocableArgs = new Object[1];
        StringBuilder vocableBuilder = new StringBuilder();
        String format = Aplicacion.instance.getString(R.string.tts_altitudsubidatotfin);
        vocableArgs[0] = String.valueOf((int) outerDist);
        String vocable = vocableBuilder.append(String.format(format, vocableArgs))
                .append(Aplicacion.instance.config.accessibilityLabel).toString();
        return new SpannableString(vocable);
    }

    /**
     * Tied to config.showing, the same flag that selects HeartRateMonitor as the heart-rate
     * source.
     */
    public static boolean hrmBatteryAvailable() {
        return Aplicacion.instance.config.showing;
    }

    /**
     * The only check that uses config.floating.
     */
    public static boolean altitudeAvailable() {
        return Aplicacion.instance.config.floating;
    }

    public static SpannableString hrmBatteryText() {
        int bat = HeartRateMonitor.getInstance().getBatteryLevel();
        // The dc_pulsobat resource is passed to String.format with no arguments. It is then
        // followed by a space, the level and a percent sign. For example, a level of 80 gives the
        // label, then " 80%".
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.dc_pulsobat)) + " " + bat + "%");
    }

    public static boolean totalAvgSpeedAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Whole-track length times stepScale, printed with two decimals in the current locale, with
     * dateFormat appended. This is the track-wide version of distanceText.
     */
    public static SpannableString totalDistanceText() {
        Object[] distArgs = new Object[1];
        double outerDist = TrackLogger.getInstance().getCurrentTrack().length * Aplicacion.instance.config.stepScale;
        Locale locale = Aplicacion.currentLocale;
        distArgs[0] = outerDist;
        Object[] vocableArgs = {String.format(locale, "%.2f", distArgs)};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_distancia_tot), vocableArgs))
                .append(Aplicacion.instance.config.dateFormat).toString();
        return new SpannableString(vocable);
    }

    /**
     * The track's overall average speed through outerStyle, printed with two decimals in the
     * current locale and followed by speedUnit.
     */
    public static SpannableString totalAvgSpeedText() {
        Object[] speedArgs = new Object[1];
        double speed = Aplicacion.instance.config.outerStyle.convert(TrackLogger.getInstance().getCurrentTrack().averageSpeed);
        Locale locale = Aplicacion.currentLocale;
        speedArgs[0] = speed;
        Object[] objArr = {String.format(locale, "%.2f", speedArgs)};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_velo_med_tot), objArr))
                .append(Aplicacion.instance.config.speedUnit).toString();
        return new SpannableString(vocable);
    }

    public static boolean avgSpeedAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    public static boolean totalAvgPaceAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Segment-level average speed. It uses the same conversion, format and unit suffix as
     * totalAvgSpeedText.
     */
    public static SpannableString avgSpeedText() {
        Object[] speedArgs = new Object[1];
        double speed = Aplicacion.instance.config.outerStyle.convert(
                TrackLogger.getInstance().getCurrentTrack().getCurrentSegment().averageSpeed);
        Locale locale = Aplicacion.currentLocale;
        speedArgs[0] = speed;
        Object[] objArr = {String.format(locale, "%.2f", speedArgs)};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_velo_med), objArr))
                .append(Aplicacion.instance.config.speedUnit).toString();
        return new SpannableString(vocable);
    }

    /**
     * Track-wide average speed through primaryStyle and formatPace, spoken with tts_ritmo_med_tot.
     */
    public static SpannableString totalAvgPaceText() {
        Track track = TrackLogger.getInstance().getCurrentTrack();
        Object[] objArr = {DistanceFormatter.formatPace(Aplicacion.instance.config.primaryStyle.convert(track.averageSpeed))};
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med_tot), objArr));
    }

    public static boolean recordingTimeAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * The segment's maxTime is passed straight to formatDuration, without clamping.
     */
    public static SpannableString recordingTimeText() {
        PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
        Object[] objArr = {DistanceFormatter.formatDuration(segment.maxTime)};
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo), objArr));
    }

    public static boolean movingTimeAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    public static SpannableString movingTimeText() {
        PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
        // Moving time is maxTime minus elapsed. It is clamped to zero so that a larger elapsed
        // value never produces a negative duration. For example, 60000 − 75000 gives 0.
        long movingMillis = segment.maxTime - segment.elapsed;
        long clamped = movingMillis < 0L ? 0L : movingMillis;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo_mov),
                DistanceFormatter.formatDuration(clamped)));
    }

    public static boolean totalMovingTimeAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Track-wide moving time is duration minus stoppedTime, with the same clamp at zero as
     * movingTimeText.
     */
    public static SpannableString totalMovingTimeText() {
        Track track = TrackLogger.getInstance().getCurrentTrack();
        long movingMillis = track.duration - track.stoppedTime;
        long clamped = movingMillis < 0L ? 0L : movingMillis;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo_mov_tot),
                DistanceFormatter.formatDuration(clamped)));
    }

    /**
     * Altitude comes from TrackLogger rather than the route. It is scaled by endScale, truncated
     * to an int, and followed by accessibilityLabel.
     */
    public static SpannableString altitudeText() {
        Object[] vocableArgs = {String.valueOf((int) (TrackLogger.getInstance().getAltitude()
                * Aplicacion.instance.config.endScale))};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_altitud), vocableArgs))
                .append(Aplicacion.instance.config.accessibilityLabel).toString();
        return new SpannableString(vocable);
    }

    public static boolean totalRecordingTimeAvailable() {
        return Aplicacion.instance.config.enlarged;
    }

    /**
     * Formats the whole track's duration directly, with no clamping.
     */
    public static SpannableString totalRecordingTimeText() {
        Object[] objArr = {DistanceFormatter.formatDuration(TrackLogger.getInstance().getCurrentTrack().duration)};
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo_tot), objArr));
    }

    /**
     * True when any of route tracking, waypoint navigation or geocaching is active. ETA and ETE
     * share this same test.
     */
    public static boolean targetDistanceAvailable() {
        AppConfig config = Aplicacion.instance.config;
        return config.trackingActive || config.wptNavActive || config.geocachingActive;
    }

    /**
     * Uses the same split formatting as lastWaypointDistanceText, but on
     * RouteTracker.getDistance() alone. Truncation applies again: 12.75 reads as 12, separator,
     * 75.
     */
    public static SpannableString targetDistanceText() {
        Object[] decArgs = new Object[2];
        Object[] intArgs = new Object[1];
        double outerDist = RouteTracker.getInstance().getDistance() * Aplicacion.instance.config.stepScale;
        StringBuilder vocableBuilder = new StringBuilder();
        Locale locale = Locale.US;
        int intPart = (int) outerDist;
        intArgs[0] = intPart;
        StringBuilder intBuilder = vocableBuilder.append(String.format(locale, "%d", intArgs));
        decArgs[0] = Aplicacion.instance.config.decimalSeparator;
        // The fraction is truncated to two digits and padded by %02d, so a fraction of 0.0625
        // appears as 06.
        decArgs[1] = (int) ((outerDist - intPart) * 100.0);
        Object[] vargs = {intBuilder.append(String.format(locale, "%c%02d", decArgs)).toString()};
        String vocable = new StringBuilder()
                .append(String.format(Aplicacion.instance.getString(R.string.tts_dist_target), vargs))
                .append(Aplicacion.instance.config.dateFormat).toString();
        return new SpannableString(vocable);
    }

    public static boolean etaAvailable() {
        AppConfig config = Aplicacion.instance.config;
        return config.trackingActive || config.wptNavActive || config.geocachingActive;
    }

    /**
     * Arrival clock time is now plus the route's remaining time. It is formatted as HH:mm and
     * marked with a TtsSpan so speech reads it as a time.
     */
    public static SpannableString etaText() {
        Object[] objArr = new Object[1];
        Object[] timeArgs = new Object[2];
        Calendar vocableTime = Calendar.getInstance(Aplicacion.currentLocale);
        // getElapsedTime() is multiplied by 1000 before being added to the millisecond clock, so
        // it is treated as seconds. For example, 90 adds 90000 ms.
        vocableTime.setTimeInMillis(System.currentTimeMillis() + RouteTracker.getInstance().getElapsedTime() * 1000L);
        Locale locale = Locale.US;
        timeArgs[0] = vocableTime.get(11);
        timeArgs[1] = vocableTime.get(12);
        String timeString = String.format(locale, "%02d:%02d", timeArgs);
        objArr[0] = timeString;
        String vocableText = String.format(Aplicacion.instance.getString(R.string.tts_ete), objArr);
        SpannableString ss = new SpannableString(vocableText);
        // The span rebuilds hour and minute from the same calendar fields that filled the string.
        // As in clockText, it assumes the time placeholder ends the format.
        ss.setSpan(new TtsSpan.TimeBuilder(vocableTime.get(11), vocableTime.get(12)).build(),
                vocableText.length() - timeString.length(), vocableText.length(), 33);
        return ss;
    }

    public static boolean eteAvailable() {
        AppConfig config = Aplicacion.instance.config;
        return config.trackingActive || config.wptNavActive || config.geocachingActive;
    }

    /**
     * Formats the same remaining time that etaText adds to the clock, shown as a duration instead
     * of a time of day.
     */
    public static SpannableString eteText() {
        Object[] objArr = {DistanceFormatter.formatDuration(RouteTracker.getInstance().getElapsedTime() * 1000L)};
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_eta), objArr));
    }

    /**
     * Only waypoint navigation enables the last-waypoint distance. It does not accept route
     * tracking or geocaching.
     */
    public static boolean lastWaypointDistanceAvailable() {
        return Aplicacion.instance.config.wptNavActive;
    }

    /**
     * slot is also public, so reading it through this getter is equivalent to reading the field
     * directly.
     */
    public int getSlot() {
        return this.slot;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * This setter only assigns. Nothing here stops two constants from sharing a slot.
     */
    public void setSlot(int s) { this.slot = s;}

    public void setEnabled(boolean e) { this.enabled = e;}
}
