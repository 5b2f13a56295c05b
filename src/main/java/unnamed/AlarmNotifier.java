package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The alarm of a waypoint being approached: the waypoint alarm sound (app_ringtone_wpt), the
 * waypoint's name, distance and description spoken as the voice settings choose, and name and
 * distance shown as a toast.
 */
public class AlarmNotifier {

    public static void show(MapOverlayItem wp, double distance) {
        Aplicacion app = Aplicacion.instance;
        String name = wp.title != null ? wp.title : "";
        String text = name + ": " + DistanceFormatter.formatDistance(distance);
        // the voice settings: waypoint sound (app_sonido_wpt), waypoints announced (enable_tts_wpts)
        // with their name (enable_tts_wpts_name) and description (enable_tts_wpts_desc)
        if (app.config.zebra) AlertUtils.playAlarm(app.config.quote);
        if (app.config.transparent && app.config.writable) {
            String spoken = (app.config.xAnimated ? name + ": " : "") + DistanceFormatter.formatDistance(distance);
            if (app.config.yDirty && wp.description != null && !wp.description.isEmpty()) spoken += ". " + wp.description;
            TtsSpeaker.getInstance().speak(spoken, 1);
        }
        app.showToastMessage(text, Toast.LENGTH_LONG, 4);
    }
}
