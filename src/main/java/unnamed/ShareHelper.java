package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.ActivityMapMyTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityOsm2;
import com.obdera.oruxmaps.actividades.integracion.ActivitySicami;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.obdera.oruxmaps.actividades.integracion.ActivityTrainingstagebuch;
import com.obdera.oruxmapsbeta.R;

import java.io.File;

/**
 * Uploads a finished track, written as GPX, to the services chosen in the settings
 * (auto_integration: their names, as prefs_auto_integration_values), one after the other, off the
 * main thread, through the uploads of the track screen's upload screens with the sign-ins and
 * logins they keep. A refused upload says why.
 */
public class ShareHelper {

    public ShareHelper() {
    }

    public void shareTrack(Track track, String[] targets) {
        if (track == null || targets == null || targets.length == 0) return;
        Aplicacion app = Aplicacion.instance;
        app.mainExecutor.submit(() -> {
            File gpx = new File(app.getCacheDir(), "auto_upload.gpx");
            if (!GpxExporter.write(gpx.getAbsolutePath(), track, true, false)) return;
            SharedPreferences prefs = PreferenceStore.getPreferences(app.config.placeholder);
            String title = track.getBaseName(), descr = track.getDescription() != null ? track.getDescription() : "";
            for (String target : targets) {
                String service = target.trim();
                try {
                    switch (service) {
                        case "OruxMaps/SICAMI":
                            ActivitySicami.send(app, gpx, title, descr, track.typeId);
                            break;
                        case "Strava":
                            ActivityStrava.send(app, gpx, title, descr);
                            break;
                        case "Trainingstagebuch":
                            ActivityTrainingstagebuch.send(false, gpx, prefs.getString("trainingstagebuch_user", ""), prefs.getString("trainingstagebuch_pass", ""));
                            break;
                        case "MapMyTracks":
                            ActivityMapMyTracks.send(gpx, prefs.getString("mapmytracks_user", ""), prefs.getString("mapmytracks_pass", ""), track.color, descr);
                            break;
                        case "OSM":
                            ActivityOsm2.send(app, gpx, title, descr);
                            break;
                        case "GoogleFit":
                            // its upload screen is a stand-in too: it only says so
                            app.showMessage(R.string.upload_unavailable, 1, 3);
                            break;
                    }
                } catch (Exception e) {
                    app.showToastMessage(app.getString(R.string.up_failed, service + ": " + e.getMessage()), 1, 3);
                }
            }
        });
    }
}
