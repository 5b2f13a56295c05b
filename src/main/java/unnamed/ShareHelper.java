package unnamed;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * Sends a track, written as GPX to the export folder, to the apps chosen in the settings (their
 * package names), one share each, off the main thread.
 */
public class ShareHelper {

    public ShareHelper() {
    }

    public void shareTrack(Track track, String[] targets) {
        if (track == null || targets == null || targets.length == 0) return;
        Aplicacion.instance.getMainExecutor().submit(() -> {
            Track exported = ExportUtils.exportTrackFile(track, 0, Aplicacion.instance.config.exportFolder, false, true, false, false);
            if (exported == null || exported.getFilePath() == null) return;
            Uri uri = FileProvider.getUriForFile(Aplicacion.instance, TrackShareUtils.AUTHORITY, new File(exported.getFilePath()));
            for (String target : targets) {
                String pkg = target.trim();
                if (pkg.isEmpty()) continue;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/gpx+xml");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setPackage(pkg);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    Aplicacion.instance.startActivity(intent);
                } catch (RuntimeException ignored) {
                    // The app named in the settings is not installed.
                }
            }
        });
    }
}
