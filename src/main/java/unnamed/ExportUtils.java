/*
 * Writes export files for tracks and waypoints, usually after a format or options dialog whose
 * choice is handed to a task on Aplicacion.instance.mainExecutor. Waypoint exports wrap the chosen
 * markers in a temporary Track and pass it to writeTrackFile, which picks the output folder and
 * the writer for the chosen index. Track exports go through exportTrackFile or exportTracksTask,
 * which dispatch to the GPX, KML/KMZ, TCX, CSV and GeoJSON exporters using a different index
 * order. Results reach the user as toasts, as a share through TrackShareUtils, or as a
 * ListCallback posted to the UI thread while the activity is still alive. saveTrackAndNotify and
 * autoExportTrack run after a track is stored, exporting it in the configured auto-export formats
 * and sharing it to the configured targets.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityRouteCreation;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static export and share helpers. Format indices: writeTrackFile follows exportFormats;
 * exportTracksTask and exportTrackFile follow ExportDialogs.FORMATS.
 */
public abstract class ExportUtils {
    /**
     * The position picked in a dialog built from this array becomes formatSelected, so reordering
     * it changes which writer runs; for example, picking "CSV" gives 3, which writeTrackFile sends
     * to CsvReader.writeCsv.
     */
    public static String[] exportFormats = {"GPX", "KML", "KMZ", "CSV", "GeoJson"};
    /**
     * Offered by showTrackFormatDialog, whose position goes to TrackShareUtils.processTracksAsync;
     * its order differs from exportFormats, so "CSV" is 5 here but 3 there.
     */
    public static String[] fullExportFormats = {"GPX", "KML", "KMZ", "TCX", "FIT", "CSV", "GeoJson"};

    // Saves the track without its markers, then links the markers to the new track id
    public static boolean saveTrackToDb(Track t) {
        // The markers are detached before insertion, so insertTrack stores the track alone; they
        // are linked to the new id afterwards, and t is left holding the empty list on return.
        List<MapOverlayItem> markers = t.getMarkers();
        t.setMarkers(new ArrayList<>(0));
        t.trackId = TrackDbHelper.insertTrack(t);
        // insertTrack reports failure with an id below zero; in that case the markers are not
        // linked and false is returned.
        boolean ok = t.trackId > -1L;

        if (ok) {
            // Save track binding
            List<Long> lid = new ArrayList<>(1);
            lid.add(t.trackId);
            TrackRepository.updateTrackLinks(markers, lid);
        }
        return ok;
    }

    /**
     * Puts every waypoint in lmoi into one file by wrapping them in a Track that has markers only.
     * The base name is the title of the single waypoint when there is exactly one with a non-empty
     * title, otherwise "Waypoints", followed by a "__yyyyMMdd_HHmm" stamp unless omitDateStamp is
     * set, so one waypoint "Camp" yields "Camp__<date>_<time>".
     */
    public static void exportWaypointsAsFile(final MiSherlockFragmentActivity act, final ArrayList<MapOverlayItem> lmoi, final int formatSelected,
                                             final boolean isShared, final ListCallback callback) {
        // build the file name
        Track trackContainer = new Track();
        trackContainer.setMarkers(lmoi);
        String time = DateFormat.format("__yyyyMMdd'_'HHmm", new Date()).toString();
        String name = !Aplicacion.instance.config.omitDateStamp ? time : "";
        // lmoi.get(0) is evaluated only when the size is 1, so an empty list falls back to
        // "Waypoints" without an index error.
        String title = lmoi.size() == 1 && !lmoi.get(0).getTitle().isEmpty() ? lmoi.get(0).getTitle() : "Waypoints";
        trackContainer.setBaseName(title + name);
        boolean result = writeTrackFile(act, trackContainer, formatSelected, isShared);
        if (result) {
            // When sharing, the file is handed to TrackShareUtils and the callback is not invoked.
            if (isShared) {
                TrackShareUtils.shareTracks(ListUtil.singletonList(trackContainer), false);
            } else {
                Aplicacion.instance.showMessage(R.string.file_create, Toast.LENGTH_SHORT, 1);
                // The activity is checked before posting and again inside the runnable, because it
                // can be destroyed or finishing between the post and the moment the runnable runs
                // on the UI thread.
                if (!act.destroyed && !act.isFinishing()) {
                    act.runOnUiThread(() -> {
                        if (!act.destroyed && !act.isFinishing()) {
                            callback.onListReady(ListUtil.singletonList(trackContainer));
                        }
                    });
                }
            }
        } else
            Aplicacion.instance.showToastMessage(act.getString(R.string.error_file_create4, act.getString(R.string.track), act.getString(R.string.tracks)), Toast.LENGTH_LONG, 3);
    }

    /**
     * Asks for the file format, then loads the waypoints with these ids and writes them, all in
     * one file or, with separately, each in its own track file; shared when share is set.
     */
    public static void exportWaypoints(final MiSherlockFragmentActivity act, final List ids, final boolean separately,
                                       final boolean share, final ListCallback callback) {
        // `which` is the picked position in exportFormats; loading the waypoints and writing the
        // files happen on mainExecutor rather than on the UI thread.
        new ChoiceDialog2().show(act, (dialog, which) -> Aplicacion.instance.mainExecutor.execute(() -> {
            ArrayList<MapOverlayItem> lmoi = TrackRepository.findTracks(ids, false);
            if (separately) exportWaypointsAsTracks(act, lmoi, which, share, callback);
            else exportWaypointsAsFile(act, lmoi, which, share, callback);
        }), exportFormats, act.getString(R.string.format));
    }

    /**
     * Writes one file per waypoint, each in its own marker-only Track, and collects the Tracks
     * whose write succeeded for sharing or for the callback.
     */
    public static void exportWaypointsAsTracks(final MiSherlockFragmentActivity act, final ArrayList<MapOverlayItem> lmoi, final int formatSelected,
                                               final boolean isShared, final ListCallback callback) {
        // build the file name
        ArrayList<Track> result_ = new ArrayList<>();
        for (MapOverlayItem moi : lmoi) {
            Track trackContainer = new Track();
            trackContainer.setMarkers(ListUtil.singletonList(moi));
            // The stamp is computed again for each waypoint, so a long loop can cross a minute
            // boundary and give waypoints different stamps.
            String time = DateFormat.format("__yyyyMMdd'_'HHmm", new Date()).toString();
            String name = !Aplicacion.instance.config.omitDateStamp ? time : "";
            String title = moi.getTitle().isEmpty() ? "Waypoints" : moi.getTitle();
            trackContainer.setBaseName(title + name);
            // A name already used by an earlier written container gets "_" plus the current
            // millisecond time appended; for example, two waypoints titled "Camp" in the same
            // minute give "Camp__<stamp>" and "Camp__<stamp>_<millis>". Only successful writes are
            // in result_, and each new name is compared in a single pass.
            for (Track track : result_)
                if (track.getBaseName().equals(trackContainer.getBaseName()))
                    trackContainer.setBaseName(trackContainer.getBaseName() + "_" + System.currentTimeMillis());

            boolean result = writeTrackFile(act, trackContainer, formatSelected, isShared);
            // Failed writes are left out of result_, so the callback and the share receive only
            // the files that were written.
            if (result)
                result_.add(trackContainer);
        }
        // The error toast appears only when no waypoint could be written; partial failures produce
        // no message.
        if (!result_.isEmpty()) {
            if (isShared) {
                TrackShareUtils.shareTracks(result_, false);
            } else {
                Aplicacion.instance.showMessage(R.string.file_create, Toast.LENGTH_SHORT, 1);
                if (!act.destroyed && !act.isFinishing()) {
                    act.runOnUiThread(() -> {
                        if (!act.destroyed && !act.isFinishing()) {
                            callback.onListReady(result_);
                        }
                    });
                }
            }
        } else {
            Aplicacion.instance.showToastMessage(act.getString(R.string.error_file_create4, act.getString(R.string.track), act.getString(R.string.tracks)), Toast.LENGTH_LONG, 3);
        }
    }

    public static void autoExportTrack(Track track) {
        // Automatic export runs on the executor, and only when autoExportFormats is non-null and
        // non-empty; sharing below runs on the calling thread and needs shareTargets to be
        // non-empty.
        if (Aplicacion.instance.config.autoExportFormats != null && !Aplicacion.instance.config.autoExportFormats.isEmpty())
            Aplicacion.instance.mainExecutor.submit(() -> {
                // Works from the stored id, so the track must already be saved; exportTrackById
                // reloads it and returns quietly if it is not found.
                exportTrackById(track.trackId);
            });
        if (Aplicacion.instance.config.shareTargets != null && !Aplicacion.instance.config.shareTargets.isEmpty()) {
            ShareHelper shareHelper = new ShareHelper();
            // Share targets are read from one configuration string split on " , ".
            shareHelper.shareTrack(track, Aplicacion.instance.config.shareTargets.split(" , "));
        }
    }

    public static void saveTrackAsyncNotify(Handler mHandler, Track t, boolean exportNow, boolean shareNow) {
        // The task holds only a weak reference, so queued work does not keep the handler
        // reachable; saveTrackAndNotify checks for a cleared reference before sending.
        WeakReference<Handler> wh = new WeakReference<Handler>(mHandler);
        Aplicacion.instance.mainExecutor.submit(() -> {
            saveTrackAndNotify(t, wh, exportNow, shareNow);
        });
    }

    public static void loadAndExportAsync(final MiSherlockFragmentActivity act, final List<Long> trackIdList,
                                          final int formatSelected, final boolean isForceMerge, final boolean isShared, final boolean isWpt, final ListCallback callback) {
        // The long-process message is shown on the calling thread before the lookup and the export
        // start on the executor.
        Aplicacion.instance.showMessage(R.string.proceso_largo, Toast.LENGTH_SHORT, 4);
        Aplicacion.instance.mainExecutor.submit(() -> {
            loadAndExportTracks(trackIdList, isForceMerge, act, formatSelected, isShared, callback);
        });

    }

    public static void showExportTracksDialog(MiSherlockFragmentActivity act, List<Long> trackIdList) {
        // The picker returns an index in ExportDialogs.FORMATS order and a merge flag, which are
        // passed on to exportTracksTask.
        ExportDialogs.showFormatPicker(act, (fmt, merge) -> {
            exportTracksAsync(trackIdList, merge, fmt);
        });
    }

    public static void createTrackFromWaypoints(final MiSherlockFragmentActivity act, final List<Long> trackIdList) {
        Aplicacion.instance.showMessage(R.string.proceso_largo, Toast.LENGTH_SHORT, 4);
        Aplicacion.instance.mainExecutor.submit(() -> {
            createTrackFromWaypointsTask(trackIdList, act);
        });
    }

    /**
     * Turns the selected waypoints into one track whose points follow the order returned by
     * findTracks, then stores it with saveTrackToDb.
     */
    public static void createTrackFromWaypointsTask(List<Long> trackIdList, MiSherlockFragmentActivity act) {
        ArrayList<MapOverlayItem> moids = TrackRepository.findTracks(trackIdList, false);
        // With no waypoints found, an error is shown and no track is created.
        if (moids.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
            return;
        }
        Track track = new Track();
        ArrayList<TrackPoint> points = new ArrayList<>();
        for (MapOverlayItem moi : moids) {
            // TrackPoint takes longitude before latitude here, and each point gets a time of 0L
            // because waypoints carry no recording time.
            points.add(new TrackPoint(moi.longitude, moi.latitude, moi.altitude, 0L));
        }
        track.getCurrentSegment().setPointsWithLength(points);
        if (saveTrackToDb(track)) {
            Aplicacion.instance.showMessage(R.string.created_tk_wpt, Toast.LENGTH_SHORT, 1);
        } else {
            Aplicacion.instance.showToastMessage(act.getString(R.string.error_file_create4, act.getString(R.string.track), act.getString(R.string.tracks)), Toast.LENGTH_LONG, 3);
        }
    }

    public static void showWaypointFormatDialog(MiSherlockFragmentActivity act, MapOverlayItem item) {
        // f indexes exportFormats; the waypoint is written to the share cache folder on the
        // executor, and the share intent is started on the main thread only after the write
        // succeeds.
        new ChoiceDialog2().show(act, (d, f) -> {
            Aplicacion.instance.mainExecutor.submit(() -> {
                MapOverlayItem mapOverlayItem = item;
                Track trackContainer = new Track();
                trackContainer.addMarker(mapOverlayItem, true, false);
                trackContainer.setBaseName(mapOverlayItem.getTitle());
                // A failed write returns without any message to the user.
                if (!writeTrackFile(act, trackContainer, f, true)) return;
                Aplicacion.instance.runOnMainThread(() -> {
                    TrackShareUtils.shareTracks(ListUtil.singletonList(trackContainer), false);
                });
            });
        }, exportFormats, act.getString(R.string.format));
    }

    public static void showWaypointExportFormats(MiSherlockFragmentActivity act, MapOverlayItem item) {
        // The chosen index goes to exportWaypointAsync, which writes into the configured export
        // folder rather than the share cache.
        new ChoiceDialog2().show(act, (d, f) -> {
            exportWaypointAsync(act, item, f);
        }, exportFormats, act.getString(R.string.export_wpts));
    }

    public static void showTrackFormatDialog(MiSherlockFragmentActivity act, Track track) {
        // f indexes fullExportFormats and is handed on unchanged to
        // TrackShareUtils.processTracksAsync.
        new ChoiceDialog2().show(act, (d, f) -> {
            TrackShareUtils.processTracksAsync(ListUtil.singletonList(track), f, false, false);
        }, fullExportFormats, act.getString(R.string.format));
    }

    /**
     * Builds a dialog with a format spinner and a checkbox; the spinner lists exportFormats and,
     * when allowDb is set, one extra "to database" entry appended last.
     */
    public static void showExportWaypointsDialog(final MiSherlockFragmentActivity act, final List<Long> trackIdList, final boolean isShared,
                                                 final boolean allowDb, final ListCallback callback) {
        View view = View.inflate(act, R.layout.sel_exp_wpt, null);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
        // The checkbox only means something when several waypoints are chosen, so it is hidden for
        // a single id.
        checkBox.setVisibility(trackIdList.size() > 1 ? View.VISIBLE : View.GONE);
        List<String> options = new ArrayList<>(CollectionUtils.toList(exportFormats));
        // Appending after the export formats keeps spinner indices 0 to 4 equal to exportFormats
        // indices; the database entry takes index 5 (items.length - 1).
        if (allowDb) {
            options.add(act.getString(R.string.exp_to_db));
        }
        String[] items = options.toArray(new String[0]);
        FormatSpinnerAdapter spinner = new FormatSpinnerAdapter((AmazingSpinner) view.findViewById(R.id.sp), items, 0);
        spinner.setOnItemSelectedListener(position -> {
            // the database option exports no separate files
            if (allowDb && position == items.length - 1) {
                checkBox.setChecked(false);
            }
        });
        new CustomDialog.Builder(act)
                .setTitle(isShared ? R.string.share_sel_wpts : R.string.export_wpts)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    // With allowDb and index 5 out of 6 items, the waypoints become a stored
                    // track; any other index is passed on as a format index together with the
                    // checkbox state.
                    if (allowDb && spinner.getSelectedIndex() == items.length - 1) {
                        createTrackFromWaypoints(act, trackIdList);
                    } else {
                        loadAndExportAsync(act, trackIdList, spinner.getSelectedIndex(), checkBox.isChecked(), isShared, allowDb, callback);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * A trackId above -1 marks a stored track, which goes straight to the format picker; an
     * unsaved track first gets a choice between writing a file and saving to the database.
     */
    public static void exportTrackFile(final MiSherlockFragmentActivity act, final Track track) {
        if (track.trackId > -1L) {
            askExportOptionsThenExport(act, track, Aplicacion.instance.config.exportFolder, false, true, false, true);
        } else {
            new CustomDialog.Builder(act)
                    .setTitle(R.string.options)
                    .setMessage(R.string.msg_exp)
                    .setPositiveButton(R.string.to_file, (dialogInterface, i) -> {
                        askExportOptionsThenExport(act, track, Aplicacion.instance.config.exportFolder, false, true, false, true);
                    })
                    .setNegativeButton(R.string.to_db, (dialogInterface, i) -> {
                        // The done toast is shown as soon as this call returns.
                        TrackDbHelper.saveTrackInBackground(track);
                        act.safeToast(R.string.done, 4);
                    })
                    .create().show();
        }
    }

    public static void askExportOptionsThenExport(MiSherlockFragmentActivity act, Track track, String exportDirectory, boolean decimate,
                                                  boolean detect, boolean enrich, boolean removeMarkers) {
        // exportTrackAsync forwards decimate and detect into the reproject and compact parameters
        // of exportTrackFile.
        ExportDialogs.showFormatPicker(act, (fmt, merge) -> {
            exportTrackAsync(track, merge, fmt, exportDirectory, decimate, detect, enrich, removeMarkers);
        });
    }

    public static void exportTrackAsync(Track track, boolean isMerge, int selectedFormat,
                                        String exportDirectory, boolean decimate, boolean detect, boolean enrich, boolean removeMarkers) {
        // The message appears at once on the calling thread, and the export itself runs on
        // mainExecutor.
        Aplicacion.instance.showMessage(R.string.proceso_largo, Toast.LENGTH_SHORT, 4);
        Aplicacion.instance.mainExecutor.submit(() -> {
            Track t = track;
            // With merge, the Track returned by copy(false) gets the segments from
            // getMergedSegments(true), is sorted and saved, and that object is exported in place
            // of track.
            if (isMerge) {
                t = track.copy(false);
                t.setSegments(track.getMergedSegments(true));
                t.sortSegments();
                t.save();
            }
            Track t2 = exportTrackFile(t, selectedFormat, exportDirectory, decimate, detect, enrich, removeMarkers);
            // exportTrackFile returns null when reloading or writing failed; on success the
            // written file path is shown in the toast.
            if (t2 != null) {
                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.file_create) + ":\n" + t2.getFilePath(), Toast.LENGTH_LONG, 1);
            } else {
                Aplicacion.instance.showMessage(R.string.error_file_create, Toast.LENGTH_LONG, 3);
            }
        });
    }


    /**
     * Reloads a stored track and writes it once for each format name found in autoExportFormats,
     * into the configured export folder.
     */
    public static void exportTrackById(long trackID) {
        if (Aplicacion.instance.config.autoExportFormats.isEmpty())
            return;
        Track t = TrackDbHelper.loadTrack(trackID, true, true, false);
        // An id that no longer loads ends the export without any message.
        if (t == null)
            return;
        if (Aplicacion.instance.config.autoExportFormats.contains("FIT")) {
            File dir = new File(Aplicacion.instance.config.exportFolder);
            boolean ok;
            // When exportFolder is not directly writable, the file is written under the app
            // directory's export subfolder and then moved into exportFolder with SafFileUtils.
            boolean writable = FileUtils.isWritablePath(dir);
            ok = CsvExporter.exportCsvOptions(writable ? Aplicacion.instance.config.exportFolder : Aplicacion.instance.getAppDirectory() + AppConstants.exportSubdir, t, null);
            if (!writable && ok) {
                File in = new File(t.getFilePath());
                File out = new File(Aplicacion.instance.config.exportFolder, in.getName());
                SafFileUtils.moveFile(Aplicacion.instance, in, out, null);
            }
        }

        if (Aplicacion.instance.config.autoExportFormats.contains("CSV")) {
            File dir = new File(Aplicacion.instance.config.exportFolder);
            boolean ok;
            boolean writable = FileUtils.isWritablePath(dir);
            ok = CsvExporter.exportCsvOptions(writable ? Aplicacion.instance.config.exportFolder : Aplicacion.instance.getAppDirectory() + AppConstants.exportSubdir, t, null);
            if (ok) {
                String oldPath = t.getFilePath();
                // Replaces the last three characters of the written path, so "name.xyz" becomes
                // "name.csv"; this relies on a three-character extension.
                String path = oldPath.substring(0, oldPath.length() - 3) + "csv";
                String[] strings = new String[3];
                strings[0] = "-b";
                strings[1] = oldPath;
                strings[2] = path;
                GpsBabelConverter gpsBabelConverter = new GpsBabelConverter();
                // The written file is converted to the csv path, and the intermediate file is
                // deleted afterwards so only the csv remains.
                gpsBabelConverter.convert(strings);
                SafFileUtils.deleteFile(Aplicacion.instance, new File(oldPath));
                // The moved file is the converted csv, not the intermediate one.
                if (!writable) {
                    File in = new File(path);
                    File out = new File(Aplicacion.instance.config.exportFolder, in.getName());
                    SafFileUtils.moveFile(Aplicacion.instance, in, out, null);
                }
            }
        }

        // The remaining formats are written straight to exportFolder, without the writable check
        // and the move used above.
        if (Aplicacion.instance.config.autoExportFormats.contains("GeoJson"))
            GeoJsonExporter.exportGeoJson(Aplicacion.instance.config.exportFolder, t);

        if (Aplicacion.instance.config.autoExportFormats.contains("TCX"))
            TcxExporter.exportTcx(Aplicacion.instance.config.exportFolder, t);

        if (Aplicacion.instance.config.autoExportFormats.contains("GPX"))
            GpxExporter.exportGpx(Aplicacion.instance.config.exportFolder, t, true, true);

        // KMZ and KML use the same arguments as cases 2 and 1 of exportTrackFile with compact set
        // for KMZ.
        if (Aplicacion.instance.config.autoExportFormats.contains("KMZ"))
            new KmlExporter().exportDocumentSimple(Aplicacion.instance.config.exportFolder, t, true, null, true, false, true);

        if (Aplicacion.instance.config.autoExportFormats.contains("KML"))
            new KmlExporter().exportDocumentSimple(Aplicacion.instance.config.exportFolder, t, false, null, false, false, false);

    }

    public static void showTrackOrWaypointOptions(final MiSherlockFragmentActivity act, final MapOverlayItem mapOverlayItem) {
        // Use the Builder class for convenient dialog construction
        CustomDialog.Builder builder = new CustomDialog.Builder(act);
        // The track choice works on the waypoint's group Track; the waypoint choice exports only
        // this one item.
        builder
                .setTitle(R.string.options)
                .setMessage(R.string.wpt_or_track)
                .setPositiveButton(R.string.track, (d, f) -> {
                    exportTrackFile(act, mapOverlayItem.group);

                }).setNegativeButton(R.string.waypoint, (d, f) -> {
            showWaypointExportOptions(act, mapOverlayItem);
        }).create().show();

    }

    public static void showShareTrackOrWaypointOptions(final MiSherlockFragmentActivity act, final MapOverlayItem mapOverlayItem) {
        // Use the Builder class for convenient dialog construction
        CustomDialog.Builder builder = new CustomDialog.Builder(act);
        // The same choice as showTrackOrWaypointOptions, but both branches lead to sharing instead
        // of writing into the export folder.
        builder
                .setTitle(R.string.options)
                .setMessage(R.string.wpt_or_track)
                .setPositiveButton(R.string.track, (d, f) -> {
                    showTrackFormatDialog(act, mapOverlayItem.group);

                }).setNegativeButton(R.string.waypoint, (d, f) -> {
            showWaypointFormatDialog(act, mapOverlayItem);
        }).create().show();

    }

    public static void showShareWaypointsDialog(final Activity act, final Track t) {
        // Use the Builder class for convenient dialog construction
        CustomDialog.Builder builder = new CustomDialog.Builder(act);
        // t is expected to be the container whose file was just written, so sharing reuses that
        // file.
        builder.setTitle(R.string.options).setMessage(R.string.share_wpts)
                .setPositiveButton(R.string.yes, (d, f) -> {
                    TrackShareUtils.shareTracks(ListUtil.singletonList(t), false);
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    public static void showWaypointExportOptions(MiSherlockFragmentActivity act, MapOverlayItem item) {
        // A trackId below zero marks a waypoint that is not stored yet, so the user may store it
        // instead of writing a file; stored waypoints go straight to the format list.
        if (item.trackId < 0L) {
            CustomDialog.Builder builder = new CustomDialog.Builder(act);
            builder.setTitle(R.string.options).setMessage(R.string.msg_exp_wpt)
                    .setPositiveButton(R.string.to_file, (d, f) -> {
                        showWaypointExportFormats(act, item);
                    })
                    .setNegativeButton(R.string.to_db, (d, f) -> {
                        Track t = item.group;
                        // The second argument is the marker count of the waypoint's group, or 0
                        // when it has no group.
                        TrackRepository.setTrackStatusInBackground(item, t != null ? t.getMarkers().size() : 0);
                        act.safeToast(R.string.done, 4);
                    })
                    .create().show();
        } else
            showWaypointExportFormats(act, item);
    }

    public static void exportWaypointAsync(final MiSherlockFragmentActivity act, final MapOverlayItem item, final int formatSelected) {
        // The progress dialog is shown on the caller's thread before the write starts on the
        // executor.
        act.displayProgressDialog(act.getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.mainExecutor.execute(() -> {
            Track track = new Track();
            track.setBaseName(item.getTitle());
            track.addMarker(item, true, false);
            // write file
            boolean result = writeTrackFile(act, track, formatSelected, false);
            // The result is handled on the main thread; the dialog is dismissed only while the
            // activity is alive, but the error toast is shown in either case.
            Aplicacion.instance.runOnMainThread(() -> {
                if (result) {
                    Aplicacion.instance.showMessage(R.string.file_create, Toast.LENGTH_SHORT, 1);
                    if (!act.destroyed && !act.isFinishing()) {
                        act.dismissProgressDialog();
                        showShareWaypointsDialog(act, track);
                    }
                } else {
                    if (!act.destroyed && !act.isFinishing()) {
                        act.dismissProgressDialog();
                    }
                    Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.error_file_create4, Aplicacion.instance.getString(R.string.track), Aplicacion.instance.getString(R.string.tracks)), Toast.LENGTH_LONG, 3);
                }
            });
        });

    }

    public static void openRouteCreationOrShare(Activity act, Track track, int REQUEST_SHARE_ROUTE) {
        // With openRouteCreation set, the route editor opens with the track id and an export_end
        // flag, and its result comes back under REQUEST_SHARE_ROUTE; otherwise the track is
        // auto-exported and shared at once.
        if (Aplicacion.instance.config.openRouteCreation) {
            Intent i = new Intent(act, ActivityRouteCreation.class);
            i.putExtra("track_id", track.trackId);
            i.putExtra("export_end", true);
            act.startActivityForResult(i, REQUEST_SHARE_ROUTE);
        } else {
            autoExportTrack(track);
        }
    }

    public static void checkTooShortTrack(Activity act, final Track track, final Runnable operation, int REQUEST_SHARE_ROUTE) {
        Aplicacion.instance.showMessage(R.string.error_log_create, Toast.LENGTH_SHORT, 1);
        // The dialog is skipped when the setting is off, or when both length exceeds 500
        // and duration exceeds 60000.
        if (!Aplicacion.instance.config.askShortTrack || (track.length > 500 && track.duration > 60000)) {
            ExportUtils.openRouteCreationOrShare(act, track, REQUEST_SHARE_ROUTE);
            return;
        }
        // si es menor
        new CustomDialog.Builder(act)
                .setTitle(R.string.too_short)
                .setMessage(R.string.too_short_msg)
                .setStyle(3)
                .setPositiveButton(R.string.keep, (d, f) -> {
                    // guardar
                    ExportUtils.openRouteCreationOrShare(act, track, REQUEST_SHARE_ROUTE);
                })
                .setNegativeButton(R.string.delete, (d, f) -> {
                    //borrar
                    TrackDbHelper.updateTrackAsyncNotify(track, null, true);
                    // iniciar nuevo track
                    TrackLogger.getInstance().createNewTrack();
                    // operation runs only on the delete path, after the track is updated and a new
                    // track is started; the keep path does not run it.
                    operation.run();
                }).create().show();
    }

    public static void saveTrackAndNotify(Track t, WeakReference<Handler> wh, boolean exportNow, boolean shareNow) {
        // The handler is read only after the save, so a handler cleared in the meantime gets no
        // message.
        boolean result = TrackDbHelper.saveTrackWithPreview(t, true, true);
        Handler mHandler = wh.get();
        // Export and share run only after a successful save, on this same thread; on failure only
        // the failure message is sent.
        if (result) {
            // notifica recarga
            if (mHandler != null)
                mHandler.sendEmptyMessage(268431361);
            // export
            if (exportNow)
                ExportUtils.exportTrackById(t.trackId);
            if (shareNow) {
                ShareHelper shareHelper = new ShareHelper();
                // Share targets are split on "," here.
                shareHelper.shareTrack(t, Aplicacion.instance.config.shareTargets.split(","));
            }
        } else if (mHandler != null)
            mHandler.sendEmptyMessage(268431362);
    }

    /**
     * With no matching waypoints, an error is shown and nothing is written; otherwise isWpt
     * chooses one file per waypoint over a single file.
     */
    public static void loadAndExportTracks(List<Long> trackIdList, boolean isWpt, MiSherlockFragmentActivity act, int formatSelected, boolean isForceMerge, ListCallback callback) {
        ArrayList<MapOverlayItem> moids = TrackRepository.findTracks(trackIdList, false);
        if (moids.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_SHORT, 3);
            return;
        }
        if (isWpt)
            ExportUtils.exportWaypointsAsTracks(act, moids, formatSelected, isForceMerge, callback);
        else
            ExportUtils.exportWaypointsAsFile(act, moids, formatSelected, isForceMerge, callback);
    }

    public static void exportTracksAsync(final List<Long> trackIdList, boolean isForceMerge, final int formatSelected) {
        Aplicacion.instance.showMessage(R.string.proceso_largo, Toast.LENGTH_SHORT, 4);
        Aplicacion.instance.mainExecutor.submit(() -> {
            exportTracksTask(trackIdList, isForceMerge, formatSelected);
        });
    }

    /**
     * Loads each id in turn, skipping ids that no longer load, and writes each track in the format
     * at this ExportDialogs.FORMATS index.
     */
    private static void exportTracksTask(List<Long> trackIdList, boolean isForceMerge, int formatSelected) {
        boolean res = false;
        for (long id : trackIdList) {
            Track track = TrackDbHelper.loadTrack(id, true, true, false);
            if (track == null) continue;
            // Merging replaces the segments with getMergedSegments(false), sorts them, clears the
            // simplified points and saves the track before writing.
            if (isForceMerge) {
                track.setSegments(track.getMergedSegments(false));
                track.sortSegments();
                track.setSimplifiedPoints(null);
                track.save();
            }
            switch (formatSelected) {
                case 0: { //gpx
                    res = GpxExporter.exportGpx(Aplicacion.instance.config.exportFolder, track, true, true);
                    break;
                }
                case 1: { //kml
                    res = new KmlExporter().exportDocumentSimple(Aplicacion.instance.config.exportFolder, track, false, null, false, false, false);
                    break;
                }
                case 2: { //kmz
                    res = new KmlExporter().exportDocumentSimple(Aplicacion.instance.config.exportFolder, track, true, null,true, false, true);
                    break;
                }
                case 3: { //TCX
                    res = TcxExporter.exportTcx(Aplicacion.instance.config.exportFolder, track);
                    break;
                }
                case 4: {
                    res = CsvExporter.exportCsvPoints(Aplicacion.instance.config.exportFolder, track);
                    break;
                }
                case 5: {
                    res = CsvExporter.exportCsvFile(Aplicacion.instance.config.exportFolder, track);
                    break;
                }
                case 6: { // geoJson
                    res = GeoJsonExporter.exportGeoJson(Aplicacion.instance.config.exportFolder, track);
                    break;
                }
            }
        }
        // res is overwritten for each loaded track, so the message follows the result of the last
        // one written; an empty list or no loadable track leaves it false and shows the error.
        if (res)
            Aplicacion.instance.showMessage(R.string.file_create, Toast.LENGTH_LONG, 1);
        else
            Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.error_file_create4, Aplicacion.instance.getString(R.string.track), Aplicacion.instance.getString(R.string.tracks)), Toast.LENGTH_LONG, 3);


    }

    /**
     * Returns the Track that was written, or null when reloading or writing fails; an index
     * outside 0 to 6 writes nothing and returns null.
     */
    public static Track exportTrackFile(Track track, int formatSelected, String directory, boolean reproject, boolean compact, boolean enrich, boolean removeMarkers) {
        boolean res = false;
        Track exported;
        // With reproject, the track is reloaded from the database by trackId and the fresh copy is
        // written instead of the object passed in.
        if (reproject)
            exported = TrackDbHelper.loadTrack(track.trackId, true, true, false);
        else
            exported = track;

        if (exported == null) return null;
        // The source file path is stored as the comment of the exported track before it is
        // written.
        exported.setComment(track.getFilePath());
        switch (formatSelected) {
            case 0: { //gpx
                res = GpxExporter.exportGpx(directory, exported, true, true);
                break;
            }
            case 1: { //kml
                res = new KmlExporter().exportDocumentSimple(directory, exported, false, null, false, enrich, removeMarkers);
                break;
            }
            case 2: { //kmz
                // compact only affects the KMZ case; enrich and removeMarkers only reach the KML
                // and KMZ writers.
                res = new KmlExporter().exportDocumentSimple(directory, exported, true, null, compact, enrich, removeMarkers);
                break;
            }
            case 3: { //TCX
                res = TcxExporter.exportTcx(directory, exported);
                break;
            }
            case 4: {
                res = CsvExporter.exportCsvPoints(directory, exported);
                break;
            }
            case 5: {
                res = CsvExporter.exportCsvFile(directory, exported);
                break;
            }
            case 6: { //json
                res = GeoJsonExporter.exportGeoJson(directory, exported);
                break;
            }
        }
        if (res) {
            return exported;
        } else
            return null;
    }

    /**
     * Writes track into the export folder, or into a "shared" folder under the app cache when
     * isShared, using the exportFormats index order; an index outside 0 to 4 writes nothing and
     * returns false.
     */
    public static boolean writeTrackFile(final MiSherlockFragmentActivity act, final Track track, final int formatSelected, final boolean isShared) {
        String dir = "";
        boolean res = false;
        // shared files go to the cache folder
        if (isShared) {
            // The trailing separator is added because the writers receive the folder path as a
            // string prefix.
            File file = new File(act.getCacheDir(), "shared/");
            dir = file.getAbsolutePath() + File.separator;
        } else
            dir = Aplicacion.instance.config.exportFolder;

        if (formatSelected == 0) { //gpx
            res = GpxExporter.exportGpx(dir, track, true, false);
        } else if (formatSelected == 1) { //kml
            res = new KmlExporter().exportDocumentSimple(dir, track, false, null, false, false, false);
        } else if (formatSelected == 2) { //kmz
            res = new KmlExporter().exportDocumentSimple(dir, track, true, null, true, false, true);
        } else if (formatSelected == 3) { //CSV
            res = CsvReader.writeCsv(track, dir);
        } else if (formatSelected == 4) {
            res = GeoJsonExporter.exportGeoJson(dir, track);
        }

        return res;
    }

    /**
     * Receives the written container Tracks on the UI thread, and only while the activity is
     * alive.
     */
    public interface ListCallback {
        void onListReady(List<?> list);
    }

}
