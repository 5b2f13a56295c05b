package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

/**
 * Text summaries of a track's statistics, for the descriptions of its start and end markers and
 * of exported files: distance, duration, moving average speed, climb and descent.
 */
public abstract class TrackNamer {

    public static String buildDescription(Track track, boolean html) {
        String br = html ? "<br/>" : "\n";
        long seconds = track.duration / 1000L;
        StringBuilder sb = new StringBuilder();
        sb.append(Aplicacion.instance.getString(R.string.distance)).append(": ")
                .append(String.format(Locale.US, "%.2f km", track.length / 1000.0)).append(br);
        if (seconds > 0) {
            sb.append(String.format(Locale.US, "Time: %d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)).append(br);
            sb.append(String.format(Locale.US, "Moving speed: %.1f km/h", track.totalTime * 3.6)).append(br);
        }
        sb.append(String.format(Locale.US, "Ascent: %.0f m", track.ascent)).append(br);
        sb.append(String.format(Locale.US, "Descent: %.0f m", track.descent));
        return sb.toString();
    }

    /**
     * The summary on new lines, to append to an existing description.
     */
    public static String suffixFor(Track track, boolean html) {
        return (html ? "<br/>" : "\n") + buildDescription(track, html);
    }
}
