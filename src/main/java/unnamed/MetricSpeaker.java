package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Speaks the messages chosen in ActivityTTSSorted while a track records and voice messages are on
 * (enable_tts, config.transparent): the texts of the DashboardMetric entries switched on and
 * available, in slot order, each time the track's distance passes another tts_dist (config.delayMs,
 * metres) and each time the altitude has moved tts_alt1 (config.maxValue, metres) from the last
 * message. AppPreferencesLoader.loadSpeechPreferences registers it on the track logger.
 */
public class MetricSpeaker implements TrackLogger.TrackListener {

    public static final MetricSpeaker instance = new MetricSpeaker();

    /** Whole tts_dist steps of the track's distance at the last point (-1: none yet). */
    public long distanceSteps = -1;
    /** The altitude of the last message. */
    public double lastAltitude = Double.NaN;

    @Override
    public void onPointAdded(TrackPoint point, boolean recorded) {
        AppConfig c = Aplicacion.instance.config;
        if (!c.transparent) return;
        long steps = (long) (TrackLogger.getInstance().getCurrentTrack().length / c.delayMs);
        // a new track starts counting again
        boolean due = distanceSteps >= 0 && steps > distanceSteps;
        distanceSteps = steps;
        if (Double.isNaN(lastAltitude)) lastAltitude = point.altitude;
        if (Math.abs(point.altitude - lastAltitude) >= c.maxValue) due = true;
        if (!due) return;
        lastAltitude = point.altitude;
        speak();
    }

    @Override
    public void onWaypointAdded(MapOverlayItem item) {
    }

    /** Speaks the chosen messages now. */
    public static void speak() {
        DashboardMetric[] metrics = DashboardMetric.allMetrics();
        Arrays.sort(metrics, Comparator.comparingInt(m -> m.slot));
        for (DashboardMetric m : metrics) {
            if (m.enabled && m.availability.isAvailable()) TtsSpeaker.getInstance().speak(m.textBuilder.build().toString(), 1);
        }
    }
}
