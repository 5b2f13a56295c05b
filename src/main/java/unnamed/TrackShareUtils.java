package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports tracks to files in the export folder and hands them to other apps. Formats are the
 * indices of ExportUtils.fullExportFormats.
 */
public abstract class TrackShareUtils {

    public static final String AUTHORITY = "com.obdera.oruxmapsbeta.provider";
    /** The ExportUtils.exportTrackFile format of each fullExportFormats entry; FIT has no writer (-1). */
    static final int[] WRITERS = {0, 1, 2, 3, -1, 4, 6};

    /**
     * Writes each track in the given format, off the main thread; then shares the files, or tells
     * where they were written. merge first joins each track's segments.
     */
    public static void processTracksAsync(List tracks, int format, boolean share, boolean merge) {
        final List<Track> list = new ArrayList<>();
        for (Object o : tracks) list.add((Track) o);
        Aplicacion.instance.mainExecutor.submit(() -> {
            List<Track> done = new ArrayList<>();
            for (Track t : list) {
                Track source = t;
                if (merge) {
                    source = TrackMerger.merge(ListUtil.singletonList(t), false, t.getBaseName());
                    source.setMarkers(new ArrayList<>(t.getMarkers()));
                }
                Track exported = ExportUtils.exportTrackFile(source, WRITERS[format], Aplicacion.instance.config.exportFolder, false, true, false, false);
                if (exported != null) done.add(exported);
            }
            Aplicacion.instance.runOnMainThread(() -> {
                if (done.isEmpty()) {
                    Aplicacion.instance.showMessage(R.string.error_file_create, Toast.LENGTH_LONG, 3);
                } else if (share) {
                    shareTracks(done, false);
                } else {
                    StringBuilder sb = new StringBuilder(Aplicacion.instance.getString(R.string.file_create));
                    for (Track t : done) sb.append('\n').append(t.getFilePath());
                    Aplicacion.instance.showToastMessage(sb.toString(), Toast.LENGTH_LONG, 1);
                }
            });
        });
    }

    /** Loads a stored track and processes it as processTracksAsync. */
    public static void runTrackByIdAsync(long trackId, int format, boolean share) {
        Aplicacion.instance.mainExecutor.submit(() -> {
            Track t = TrackDbHelper.loadTrack(trackId, true, true, false);
            if (t != null) processTracksAsync(ListUtil.singletonList(t), format, share, false);
        });
    }

    /**
     * Offers the files of the given tracks (or files, or paths) to other apps; withSummary adds
     * the tracks' summaries as text.
     */
    public static void shareTracks(List items, boolean withSummary) {
        ArrayList<Uri> uris = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (Object o : items) {
            String path = null;
            if (o instanceof Track) {
                path = ((Track) o).getFilePath();
                if (withSummary) text.append(TrackNamer.buildDescription((Track) o, false)).append('\n');
            } else if (o instanceof File) {
                path = ((File) o).getAbsolutePath();
            } else if (o instanceof String) {
                path = (String) o;
            }
            if (path == null) continue;
            File f = new File(path);
            if (f.exists()) uris.add(FileProvider.getUriForFile(Aplicacion.instance, AUTHORITY, f));
        }
        if (uris.isEmpty() && text.length() == 0) return;
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(uris.isEmpty() ? "text/plain" : "*/*");
        if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        else if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        if (text.length() > 0) intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Aplicacion.instance.startActivity(chooser);
    }

    /** Shares the statistics summary of a stored track as text. */
    public static void shareTrackSummary(Context context, long trackId) {
        Track t = TrackDbHelper.loadTrack(trackId, true, false, false);
        if (t == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, t.getBaseName());
        intent.putExtra(Intent.EXTRA_TEXT, t.getBaseName() + "\n" + TrackNamer.buildDescription(t, false));
        context.startActivity(Intent.createChooser(intent, null));
    }
}
