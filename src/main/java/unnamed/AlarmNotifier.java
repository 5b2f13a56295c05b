package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The alarm of a waypoint being approached: the waypoint alarm sound (app_ringtone_wpt), the
 * waypoint's name and distance spoken when voice messages are on, and shown as a toast.
 */
public class AlarmNotifier {

    public static void show(MapOverlayItem wp, double distance) {
        Aplicacion app = Aplicacion.instance;
        String name = wp.title != null ? wp.title : "";
        String text = name + ": " + DistanceFormatter.formatDistance(distance);
        AlertUtils.playAlarm(app.config.quote);
        if (app.config.transparent) TtsSpeaker.getInstance().speak(text, 1);
        app.showToastMessage(text, Toast.LENGTH_LONG, 4);
    }
}
