/*
 * Screen for creating, viewing or editing one team session of a search: which team it uses, the
 * zone it limits the team to, and an imported path track. The session comes from the view model
 * when it survived a configuration change, otherwise from the repository or a new object built
 * from the launching intent, and `bindSession` fills the views from it. Team and zone are chosen
 * in other screens whose results arrive in `onActivityResult` and mark the view model modified.
 * Accepting saves on a background executor and returns the session as the result, and all Rx
 * subscriptions are collected in one bag that is disposed in `onDestroy`.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseViewModel;
import unnamed.Credentials;
import unnamed.CustomDialog;
import unnamed.DiskCache;
import unnamed.DrawableUtils;
import unnamed.Disposable;
import unnamed.DisposableBag;
import unnamed.LongKey;
import unnamed.FileUtils;
import unnamed.ImageTransform;
import unnamed.KmlExporter;
import unnamed.MainScheduler;
import unnamed.QrCode;
import unnamed.SarWebApi;
import unnamed.SearchRepository;
import unnamed.ThreadSchedulers;
import unnamed.Track;
import unnamed.TrackImageRenderer;
import unnamed.TrackImporter;
import unnamed.TrackPoint;

/**
 * Holds its editing state in `SessionViewModel` so a rotation keeps the session and the read-only
 * flag without reloading.
 */
public class ActivitySarTeamSessionProperties extends MiSherlockFragmentActivity {

    /**
     * Every Rx subscription started here is added to this bag, so `onDestroy` can stop pending
     * loads before they touch destroyed views.
     */
    public final DisposableBag disposables = new DisposableBag();
    /**
     * Fetched in `onCreate` before any other method runs; most methods dereference it and its
     * session without a null check.
     */
    public SessionViewModel viewModel;

    public EditText nameEdit;
    public EditText descriptionEdit;
    public ImageButton mapButton;

    /**
     * Fills one included list row, either the team row or the zone row, in the same layout for
     * both. The checkbox is always hidden, and the edit icon is hidden in read-only mode. A null
     * item leaves name, description and image as the layout defines them.
     */
    public final void fillItemView(View view, SarItem sarItem) {
        CheckBox cb = view.findViewById(R.id.cb);
        cb.setVisibility(View.GONE);
        ImageView iv2 = view.findViewById(R.id.iv_type2);
        if (SessionViewModel.isReadOnly(viewModel)) {
            iv2.setVisibility(View.GONE);
        } else {
            iv2.setImageResource(R.drawable.botones_edit);
        }
        if (sarItem != null) {
            ((TextView) view.findViewById(R.id.tv_name)).setText(sarItem.getName());
            ((TextView) view.findViewById(R.id.tv_desc)).setText(sarItem.getDescription());
            TextView tv0 = view.findViewById(R.id.tv_creada);
            AppCompatImageView im0 = view.findViewById(R.id.im_mapa);
            if (sarItem instanceof SarTeam) {
                tv0.setText(sarItem.getId());
                SarTeam sarTeam = (SarTeam) sarItem;
                if (sarTeam.getAvatar() != null) {
                    // Thumbnail edge is 100 density-independent pixels, e.g. density 2.0 gives 200
                    // px and 1.5 gives 150 px.
                    int px = (int) (100 * Aplicacion.instance.config.density);
                    // The avatar file's modification time is the cache signature, so replacing the
                    // file on disk gives a new key and a fresh image, while the disk cache is
                    // skipped entirely.
                    com.bumptech.glide.Glide
                            .with(this)
                            .load(sarTeam.getAvatar())
                            .signature(new LongKey(new File(sarTeam.getAvatar()).lastModified()))
                            .diskCacheStrategy(DiskCache.NONE)
                            .apply(new ImageTransform().override(px, px))
                            .placeholder(R.drawable.placeholder)
                            .into(im0);
                }
            } else if (sarItem instanceof SarZone) {
                SarZone sarZone = (SarZone) sarItem;
                // A track id of -1 or less means the zone has no track, so the placeholder-free
                // layout image is kept.
                if (sarZone.getTrackId() > -1) {
                    // Only the id is set on this Track; Glide receives it as the load model and
                    // renders the zone image from it.
                    Track track = new Track();
                    track.trackId = sarZone.getTrackId();
                    int px = (int) (100 * Aplicacion.instance.config.density);
                    com.bumptech.glide.Glide.with(this).load(track)
                            .diskCacheStrategy(DiskCache.NONE)
                            .apply(new ImageTransform().override(px, px))
                            .placeholder(R.drawable.placeholder)
                            .into(im0);
                }
            }
        }
    }

    @MainThread
    public final void bindSession(SarTeamSession session) {
        // Stored in the view model first, because the rest of this method and every other handler
        // read the session back through `getSession`.
        SessionViewModel.setSession(viewModel, session);
        nameEdit = findViewById(R.id.et_name);
        nameEdit.setText(session.getName());
        descriptionEdit = findViewById(R.id.et_descr);
        descriptionEdit.setText(session.getDescription());
        mapButton = findViewById(R.id.ib_mapa0);
        // The map button stays disabled until a team exists, because the path file name and the
        // server update both need the team id.
        mapButton.setEnabled(session.getTeam() != null);
        TextView tvTeam = findViewById(R.id.tv_team);
        tvTeam.setText(getString(R.string.team_path_text, (viewModel.readOnly ? getString(R.string.team_path_text2) : "")));

        if (SessionViewModel.getSession(viewModel).getTeam() != null) {
            // The file name is the team id followed directly by the session id with no separator,
            // the same name `applyImportedTrack` writes, so a previously imported path is shown
            // again when the screen opens.
            File kmzTrack = new File(Aplicacion.instance.config.rootDirectory + ".searches/" + SessionViewModel.getSession(viewModel).getTeam().getId() + SessionViewModel.getSession(viewModel).idSession + ".kmz");
            if (kmzTrack.exists()) {
                // Read from disk on a background thread, drawn on the main thread; a read error is
                // dropped and the preview simply stays empty.
                Disposable kmzDisp = (SearchRepository.getKmzDisposable(kmzTrack)
                        .subscribeOn(ThreadSchedulers.background())
                        .observeOn(MainScheduler.mainThread())
                        .subscribe(this::showTrackImage, ActivitySarTeamSessionProperties::ignoreKmzError));
                disposables.add(kmzDisp);
            }
        }
        View incTeam = findViewById(R.id.inc_team);
        // Click listeners are attached only when editable, so in read-only mode the rows are
        // inert.
        if (!viewModel.readOnly) {
            incTeam.setOnClickListener(this::onTeamClick);
        }
        View incZone = findViewById(R.id.inc_zone);
        if (!viewModel.readOnly) {
            incZone.setOnClickListener(this::onZoneClick);
        }
        fillItemView(incTeam, SessionViewModel.getSession(viewModel).getTeam());
        fillItemView(incZone, SessionViewModel.getSession(viewModel).getSessionTeamLimits());

        // Read-only mode also locks the text fields and hides the list buttons, leaving nothing
        // that can change the session.
        if (viewModel.readOnly) {
            descriptionEdit.setEnabled(false);
            nameEdit.setEnabled(false);
            findViewById(R.id.bt_list_teams).setVisibility(View.GONE);
            findViewById(R.id.bt_list_zones).setVisibility(View.GONE);
        }

    }

    @MainThread
    public final void loadSession(String idSession) {
        // The progress dialog is non-cancelable and is closed by both `onSessionLoaded` and
        // `onSessionLoadError`.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Disposable sessionDisp = (SearchRepository
                .getSearchTeamSessionDisposable(idSession, false)
                .subscribeOn(ThreadSchedulers.background())
                .observeOn(MainScheduler.mainThread())
                .subscribe(this::onSessionLoaded, this::onSessionLoadError));
        disposables.add(sessionDisp);
    }

    /**
     * Tapping the team row opens the team editor for the current team, or for a new one if none is
     * set.
     */
    public final void onTeamClick(View view) {
        onClickEditTeam(null);
    }

    public final void onZoneClick(View view) {
        onClickEditZone(null);
    }

    /**
     * Renders the given track into a bitmap off the main thread and shows it in the map image;
     * errors and completion are received and ignored.
     */
    @MainThread
    public final void loadTrackPreview(Track track) {
        Disposable teamDisp = TrackImageRenderer.getInstance()
                .renderTrack(track, true, false, false)
                .observeOn(MainScheduler.mainThread())
                .subscribeOn(ThreadSchedulers.background())
                .subscribe(
                        o -> setMapImage(o),
                        ActivitySarTeamSessionProperties::ignoreTrackError,
                        ActivitySarTeamSessionProperties::ignoreTrackComplete
                );
        disposables.add(teamDisp);
    }

    @MainThread
    public final void setMapImage(Bitmap bm) {
        // The result can arrive after the activity has begun closing, so the image is only set
        // while it is still alive.
        if (!destroyed && !isFinishing()) {
            ((ImageView) findViewById(R.id.im_mapa0)).setImageBitmap(bm);
        }
    }

    public static void ignoreTrackError(Throwable t) {
    }

    public static void ignoreTrackComplete() {
    }

    public static void ignoreKmzError(Throwable t) {
    }

    /**
     * Survives configuration changes through `ViewModelProvider`. `modified` records only team and
     * zone changes; name and description edits are detected separately by comparing text in
     * `exit`.
     */
    public static class SessionViewModel extends BaseViewModel {
        public SarTeamSession session;
        public boolean readOnly;
        public boolean modified;

        public static void setSession(SessionViewModel viewModel, SarTeamSession session) {
            viewModel.session = session;
        }

        public static void setReadOnly(SessionViewModel viewModel, boolean readOnly) {
            viewModel.readOnly = readOnly;
        }

        public static void setModified(SessionViewModel viewModel, boolean modified) {
            viewModel.modified = modified;
        }

        public static SarTeamSession getSession(SessionViewModel viewModel) {
            return viewModel.session;
        }

        public static boolean isReadOnly(SessionViewModel viewModel) {
            return viewModel.readOnly;
        }

        public static boolean isModified(SessionViewModel viewModel) {
            return viewModel.modified;
        }
    }

    /**
     * Shows the track read from the session's KMZ file in the map image at the same 100 dp size
     * used for list rows.
     */
    public final void showTrackImage(Track track) {
        int px = (int) (100 * Aplicacion.instance.config.density);
        com.bumptech.glide.Glide.with(this).load(track)
                .diskCacheStrategy(DiskCache.NONE)
                .apply(new ImageTransform().override(px, px))
                .placeholder(R.drawable.placeholder)
                .into((ImageView) findViewById(R.id.im_mapa0));
    }

    @MainThread
    public final void onSessionLoaded(SarTeamSession session) {
        // Binding happens only after a successful load; on failure the screen keeps its empty
        // layout and shows an error toast instead.
        dismissProgressDialog();
        bindSession(session);
    }

    @MainThread
    public final void onSessionLoadError(Throwable throwable) {
        dismissProgressDialog();
        safeToast(R.string.error, 3);
    }

    /**
     * Puts the session in the result under the key "uuid" and closes the screen; runs on the UI
     * thread after the save has finished.
     */
    @MainThread
    private void finishWithSession() {
        dismissProgressDialog();
        Intent intent = new Intent();
        intent.putExtra("uuid", SessionViewModel.getSession(viewModel));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @WorkerThread
    private void saveSession() {
        // Blocks the worker thread until the repository has saved, so the result is never returned
        // before the save completes.
        SearchRepository.saveTeamSession(SessionViewModel.getSession(viewModel));
        runOnUiThread(this::finishWithSession);
    }

    private void saveSessionInBackground() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.submit(this::saveSession);
    }

    /**
     * Accept button handler. With no session, or with nothing changed (view model not modified and
     * both text fields equal to the stored values), it cancels. A null stored name or description
     * counts as a change because `equals(null)` is false.
     */
    private void exit() {
        if (SessionViewModel.getSession(viewModel) == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (!SessionViewModel.isModified(viewModel)
                && nameEdit.getText().toString().equals(SessionViewModel.getSession(viewModel).getName())
                && (descriptionEdit.getText().toString().equals(SessionViewModel.getSession(viewModel).getDescription()))) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // Edited text is copied into the session before the team check, so a failed check
            // keeps the text for the next attempt.
            SessionViewModel.getSession(viewModel).setName(nameEdit.getText().toString());
            SessionViewModel.getSession(viewModel).setDescription(descriptionEdit.getText().toString());
            if (SessionViewModel.getSession(viewModel).getTeam() == null) {
                // A session cannot be saved without a team; the toast is shown and the screen
                // stays open.
                safeToast(R.string.err_sel_team, 3);
            } else {
                saveSessionInBackground();
            }
        }
    }

    /**
     * Applies one import result: only the first track is used, and it must have a last point. The
     * track is written as KMZ to the session's path file, then sent to the server if it has a file
     * path. The session and preview are updated only when the server call reports success. Expects
     * the session to already have a team.
     */
    @WorkerThread
    public final void applyImportedTrack(ArrayList<Track> trackArrayList) {
        Track track = trackArrayList.isEmpty() ? null : trackArrayList.get(0);
        TrackPoint point = null;
        if (track != null) {
            point = track.getLastPoint();
        }
        boolean resultOk = false;
        if (track != null && point != null) {
            KmlExporter kmlExporter = new KmlExporter();
            kmlExporter.exportDocument(track, (Aplicacion.instance.config.rootDirectory + ".searches/"), SessionViewModel.getSession(viewModel).getTeam().getId() + SessionViewModel.getSession(viewModel).idSession + ".kmz", Aplicacion.instance.getString(R.string.o_k), true, false, true, true, true, true, true, false, true, true);
            String currentPathId = track.getFilePath();
            if (currentPathId != null) {
                Credentials credentials = aplicacion.getAccount();
                // The last point's time is divided by 1000 with integer truncation, e.g. 5,999
                // becomes 5, before it is sent with the account credentials and the search,
                // session and team ids.
                resultOk = SarWebApi.updatePath(credentials.user, credentials.password, SessionViewModel.getSession(viewModel).getTeam().getId(), SessionViewModel.getSession(viewModel).idSearch, SessionViewModel.getSession(viewModel).idSession, currentPathId, point.time / 1000L);
            }
        }
        if (!resultOk) {
            safeToast(R.string.error, 3);
        } else {
            SessionViewModel.getSession(viewModel).setPathTeam(track);
            // The preview must be drawn on the UI thread, while this method runs on the executor
            // thread.
            runOnUiThread(() -> loadTrackPreview(track));
        }
    }

    /**
     * Picker callback: a non-null file path list takes precedence and the URIs are then ignored;
     * an empty list on the chosen side starts nothing.
     */
    private void onFilesPicked(List<String> selectedFiles, List<Uri> uris, @Nullable List<String> extras) {
        if (selectedFiles != null) {
            if (!selectedFiles.isEmpty()) {
                importFilesInBackground(selectedFiles.toArray(new String[0]), null, null);
            }
        } else if (!uris.isEmpty()) {
            importFilesInBackground(null, uris.toArray(new Uri[0]), extras != null ? extras.toArray(new String[0]) : null);
        }
    }

    @WorkerThread
    public final void importFiles(String[] selectedFiles, Uri[] uris, @Nullable String[] extras) {
        // Each file is imported and applied in turn, so with several files each later one
        // overwrites the path file written by the earlier one.
        if (selectedFiles != null) {
            for (String selectedFile : selectedFiles) {
                applyImportedTrack(TrackImporter.loadFromFilePath(selectedFile, null));
            }
        }
        if (uris != null) {
            int pos = 0;
            for (Uri uri : uris) {
                // The extras array runs parallel to the URIs, with entry `pos` belonging to the
                // URI at the same index.
                applyImportedTrack(TrackImporter.loadFromUri(uri, (extras != null) ? extras[pos] : null, true, null, false));
                pos++;
            }
        }

        // Closed once after every file and URI has been processed, matching the dialog opened in
        // `importFilesInBackground`.
        dismissProgressDialog();
    }

    /**
     * Shows the progress dialog, then runs `importFiles` on the application's executor so parsing
     * and the network call stay off the UI thread.
     */
    public final void importFilesInBackground(String[] selectedFiles, Uri[] uris, @Nullable String[] extras) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.submit(() -> importFiles(selectedFiles, uris, extras));
    }

    @SuppressLint("StringFormatInvalid")
    public final void showShareQr() {
        // Sharing needs a team, so without one only an error dialog is shown.
        if (SessionViewModel.getSession(viewModel).getTeam() == null) {
            new CustomDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setType(1)
                    .setMessage(R.string.err_no_team)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        } else {
            // The QR code is a square sized to 80% of the shorter screen side, e.g. a 1080 x 2340
            // screen gives 864 px.
            int maxWidthHeight = (int) (Math.min(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels) * 0.8);
            String url = "https://maps.example/sar?sar=" + SessionViewModel.getSession(viewModel).idSearch;
            Bitmap bitmap = QrCode.from(url)
                    .withSize(maxWidthHeight, maxWidthHeight)
                    .bitmap();
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(bitmap);
            new CustomDialog.Builder(this)
                    .setTitle(R.string.share_track)
                    .setView(imageView)
                    .setPositiveButton(R.string.share_track, (dialog, which) -> {
                        shareSearchLink(url, dialog, which);
                    })
                    .setNegativeButton(R.string.close, null)
                    .create()
                    .show();
        }
    }

    @SuppressLint("IntentReset")
    public final void shareSearchLink(String url, DialogInterface dialog, int which) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Aplicacion.instance.getString(R.string.search));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.om_search_link, url));
        // The team id is passed as the recipient address of the send intent.
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{SessionViewModel.getSession(viewModel).getTeam().getId()});
        shareIntent.setType("text/plain");
        try {
            // If no app can handle the send intent, or any other launch error occurs, the user
            // gets an error toast instead of a crash.
            startActivity(shareIntent);
        } catch (Exception e) {
            safeToast(R.string.error, 3);
        }
    }

    /**
     * The filter is case-insensitive, so for example "Route.GPX" or "zone.KmZ" match; the result
     * comes back with request code 777.
     */
    public final void openFilePicker(DialogInterface dialog, int which) {
        FileUtils.pickFiles(this, aplicacion.config.rootDirectory, 777,
                "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$", false);
    }

    public void onClickSelectTeamPath(View view) {
        // warn that the current path will be overwritten
        new CustomDialog.Builder(this)
                .setTitle(R.string.warning)
                .setType(3)
                .setMessage(R.string.warn_overwrite_tk)
                .setPositiveButton(R.string.ok, this::openFilePicker)
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // `finishIfAppNotStarted` may already have closed the screen, and returning stops any view
        // model or layout work.
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) {
            return;
        }
        viewModel = new ViewModelProvider(this).get(SessionViewModel.class);
        setContentView(R.layout.activity_sar_teamsession_properties);
        setActionBarNoBack(getString(R.string.team_sessions));
        // A session already in the view model means the activity was recreated, so it is rebound
        // without going back to the repository.
        if (SessionViewModel.getSession(viewModel) != null) {
            bindSession(SessionViewModel.getSession(viewModel));
        } else {
            String idSession = getIntent().getStringExtra("uuid");
            String idSearch = getIntent().getStringExtra("idSearch");
            // Both the search id and the session id extras are required; a launch without either
            // fails immediately.
            if (idSearch == null) {
                throw new RuntimeException("idsearch!!");
            }
            String sessionUuid = getIntent().getStringExtra("idSession");
            if (sessionUuid == null) {
                throw new RuntimeException("idSession!!");
            }
            // The read-only flag is read only on first start; after recreation it comes from the
            // view model.
            SessionViewModel.setReadOnly(viewModel, getIntent().getBooleanExtra("noEditable", false));
            // An existing session id in "uuid" means load that session; otherwise a new session is
            // created with an empty name and description.
            if (idSession != null) {
                loadSession(idSession);
            } else {
                SarTeamSession newSession = new SarTeamSession(idSearch, sessionUuid, "", "");
                bindSession(newSession);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing after `super.onDestroy()` cancels loads and renders that have not yet
        // delivered.
        disposables.dispose();
    }

    @SuppressLint("WrongConstant")
    public void onClickListTeam(View view) {
        Intent intent = new Intent(this, ActivitySarListManager.class);
        intent.putExtra("isTeam", true);
        intent.putExtra("isSelector", true);
        intent.putExtra("idSession", SessionViewModel.getSession(viewModel).idSession);
        intent.putExtra("idSearch", SessionViewModel.getSession(viewModel).idSearch);
        // The list selector and the team editor both use request 767, so either one's result is
        // handled the same way in `onActivityResult`.
        startActivityForResult(intent, 767);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is offered only for editable sessions; cancel and accept are always
        // shown.
        if(!viewModel.readOnly){
            menu.add(Menu.NONE, 200, Menu.NONE, R.string.share_track)
                    .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_share, Aplicacion.instance.config.tintColor))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(Menu.NONE, android.R.id.home, Menu.NONE, R.string.cancel)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, Aplicacion.instance.config.tintColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 100, Menu.NONE, R.string.aceptar)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, Aplicacion.instance.config.tintColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Cancel always closes with a canceled result and no save, even if the session was
        // changed.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        } else if (item.getItemId() == 100) {
            exit();
        } else if (item.getItemId() == 200) {
            showShareQr();
        }
        // Accept and share fall through to false after running their action; only cancel reports
        // the item as consumed.
        return false;
    }

    @SuppressLint("WrongConstant")
    public void onClickEditTeam(View v) {
        Intent intent = new Intent(this, ActivitySarTeamProperties.class);
        // With no team set the editor opens without an id, which creates a new team.
        if (SessionViewModel.getSession(viewModel).getTeam() != null) {
            intent.putExtra("uuid", SessionViewModel.getSession(viewModel).getTeam().getId());
        }
        startActivityForResult(intent, 767);
    }

    @SuppressLint("WrongConstant")
    public void onClickListZone(View view) {
        Intent intent = new Intent(this, ActivitySarListManager.class);
        intent.putExtra("isZone", true);
        intent.putExtra("isSelector", true);
        intent.putExtra("idSearch", SessionViewModel.getSession(viewModel).idSearch);
        // The zone list and the zone editor both use request 787, so their results go down one
        // path.
        startActivityForResult(intent, 787);
    }

    @SuppressLint("WrongConstant")
    public void onClickEditZone(View view) {
        Intent intent = new Intent(this, ActivitySarZoneProperties.class);
        if (SessionViewModel.getSession(viewModel).getSessionTeamLimits() != null) {
            intent.putExtra("uuid", SessionViewModel.getSession(viewModel).getSessionTeamLimits().getId());
        }
        intent.putExtra("idSearch", SessionViewModel.getSession(viewModel).idSearch);
        startActivityForResult(intent, 787);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 767) {
            // `-1` is `Activity.RESULT_OK`. The chosen team is read from the "uuid" extra, set on
            // the session, and marks it modified so `exit` saves. The map button is enabled
            // because a team now exists.
            if (data != null && resultCode == -1) {
                SarTeam maptools = (SarTeam) data.getSerializableExtra("uuid");
                if (maptools != null) {
                    SessionViewModel.getSession(viewModel).setTeam(maptools);
                    viewModel.modified = true;
                    fillItemView(findViewById(R.id.inc_team), SessionViewModel.getSession(viewModel).getTeam());
                    mapButton.setEnabled(true);
                }
            }
        } else if (requestCode == 787) {
            if (data != null && resultCode == -1) {
                // A zone result replaces the session's limits, marks the session modified and
                // refreshes the zone row.
                SarZone selectedZone = (SarZone) data.getSerializableExtra("uuid");
                if (selectedZone != null) {
                    SessionViewModel.getSession(viewModel).setSessionTeamLimits(selectedZone);
                    viewModel.modified = true;
                    fillItemView(findViewById(R.id.inc_zone), SessionViewModel.getSession(viewModel).getSessionTeamLimits());
                }
            }
        } else if (requestCode == 777) {
            if (resultCode == -1) {
            // Files come back only on success; `onFilesPicked` then decides between file paths and
            // URIs.
            FileUtils.handlePickerResult(data, this::onFilesPicked);
        }
    }
    }

}
