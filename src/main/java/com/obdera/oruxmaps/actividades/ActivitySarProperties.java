/*
 * Edits one search-and-rescue search, with its name, description, start and end dates, and two
 * lists of targets and sessions. In onCreate the search comes from the view model, from an empty
 * new SarSearch, or from a background SearchRepository load keyed by the intent's "uuid". Edits
 * and results from child editors change viewModel.search in place and set viewModel.dirty. From
 * the menu the user can save, export a KMZ file, pull remote updates, or start and stop logging
 * for a session that is active now. saveAndReturn is the single exit: it copies the fields into
 * the search, saves it on a worker thread when needed, and then finishes with a result or opens
 * the exported file in the map viewer.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import unnamed.AlertDialog2;
import unnamed.ImageTransform;
import unnamed.FlagHolder;
import unnamed.TrackPoint;
import unnamed.LongKey;
import unnamed.DateTimePickerDialog;
import unnamed.AlertDialogBuilder;
import unnamed.CustomDialog;
import unnamed.KmlParser;
import unnamed.FormatSpinnerAdapter;
import unnamed.Attributes2;
import unnamed.DrawableUtils;
import unnamed.TrackLogger;
import unnamed.SearchRepository;

import unnamed.SarKmzExporter;
import unnamed.MultiChoiceDialog;
import unnamed.PreferenceStore;
import unnamed.GeocodeTask;
import unnamed.SarWebApi;
import unnamed.ServiceState;
import unnamed.DiskCache;
import unnamed.ThreadSchedulers;
import unnamed.PermissionUtils;
import unnamed.ListDialogBuilder;
import unnamed.PermissionChecker;
import unnamed.Track;
import unnamed.DisposableBag;
import unnamed.Disposable;
import unnamed.MainScheduler;
import unnamed.LongKey;
import unnamed.Credentials;

/**
 * The screen holds edit state in plain fields; worker threads report back through runOnUiThread
 * and check destroyed or isFinishing before they touch UI that may be gone.
 */
public class ActivitySarProperties extends MiSherlockFragmentActivity {

    /**
     * Obtained through ViewModelProvider, so search, dirty, uuid and readOnly survive recreation;
     * onCreate tests search to choose between repopulating and loading.
     */
    public SarViewModel viewModel;
    /**
     * Holds the load subscription so onDestroy can dispose it and a late result never reaches a
     * finished activity.
     */
    public final DisposableBag disposables = new DisposableBag();

    /**
     * Besides showing the formatted date or "---", each button's identity tells shared code which
     * date it is editing, through comparisons such as button == startButton.
     */
    public Button startButton;
    public Button endButton;
    public EditText nameField;
    public EditText descriptionField;

    /**
     * Each adapter wraps the search's own list (sar.targets or sar.sessions), so upserts and
     * deletes change that list and then only need to notify the adapter.
     */
    public SarItemAdapter targetAdapter;
    public SarItemAdapter sessionAdapter;

    /**
     * Pending dates; null means unset. They reach the search only in saveAndReturn, as epoch
     * millis or 0.
     */
    public Date startDate;
    public Date endDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When finishIfAppNotStarted reports true, nothing else is set up and the view model is
        // never read.
        if (finishIfAppNotStarted()) return;
        viewModel = new ViewModelProvider(this).get(SarViewModel.class);
        setContentView(R.layout.activity_sar_properties);
        setActionBarNoBack(getString(R.string.sar_properties));

        // A non-null search means the view model outlived a recreation, so the fields are refilled
        // from memory and the intent and repository are not read again.
        if (viewModel.search != null) {
            populateFields(viewModel.search);
        } else {
            viewModel.uuid = getIntent().getStringExtra("uuid");
            // "noEditable" only starts the read-only state; populateFields can turn it on but
            // never off.
            viewModel.readOnly = getIntent().getBooleanExtra("noEditable", false);
            if (viewModel.uuid == null) {
                // With no uuid the screen edits a fresh search with empty name and description,
                // and no load is needed.
                populateFields(new SarSearch("", ""));
            } else {
                loadSearch(viewModel.uuid);
            }
        }

    }

    public void setTimeEnd(View v) {
        openDatePicker(endButton);
    }

    public void setTimeStart(View v) {
        openDatePicker(startButton);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    private void loadSearch(String uuid) {
        // The load runs on the background scheduler and is delivered on the main thread; in
        // read-only mode the account user goes to the repository, otherwise null.
        displayProgressDialog(getString(R.string.loading_sar), null, false);
        Disposable d = SearchRepository.loadSearchSingle(uuid, false, viewModel.readOnly ? aplicacion.getAccount().user : null)
                .subscribeOn(ThreadSchedulers.background())
                .observeOn(MainScheduler.mainThread())
                .subscribe(
                        sar -> onSearchLoaded(sar),
                        e -> onSearchError(e)
                );
        // Registered so onDestroy cancels it if the activity goes away first.
        disposables.add(d);
    }

    public final void onSearchLoaded(SarSearch sar) {
        dismissProgressDialog();
        populateFields(sar);
    }

    public final void onSearchError(Throwable e) {
        dismissProgressDialog();
        // On failure viewModel.search stays null, so a later saveAndReturn takes its first branch
        // and finishes with RESULT_CANCELED.
        safeToast(R.string.error, 3);
    }

    public final void populateFields(SarSearch sar) {
        viewModel.search = sar;
        // Read-only is sticky: an earlier true, or a search the user does not own, keeps every
        // edit control disabled below.
        viewModel.readOnly = viewModel.readOnly || !sar.iAmOwner();

        nameField = ((EditText) findViewById(R.id.et_name));
        nameField.setText(sar.getName());

        descriptionField = ((EditText) findViewById(R.id.et_descr));
        descriptionField.setText(sar.getDescription());

        // Stored dates of 0 or less count as unset; for example 0 gives a null field and the
        // button shows "---".
        startDate = sar.getStartDate() > 0 ? new Date(sar.getStartDate()) : null;
        endDate = sar.getEndDate() > 0 ? new Date(sar.getEndDate()) : null;

        startButton = (Button) findViewById(R.id.bt_start);
        startButton.setText(sar.getStartDate() > 0 ? DateFormat.getDateTimeInstance().format(sar.getStartDate()) : "---");
        endButton = (Button) findViewById(R.id.bt_end);
        endButton.setText(sar.getEndDate() > 0 ? DateFormat.getDateTimeInstance().format(sar.getEndDate()) : "---");

        RecyclerView rv = ((RecyclerView) findViewById(R.id.rv));
        // The assignment inside setAdapter keeps the adapter reference that upsertTarget uses
        // later for notify calls.
        rv.setAdapter(targetAdapter = new SarItemAdapter(sar.targets));
        // A grid with a span count of 1 lays the rows out as a single column.
        rv.setLayoutManager(new GridLayoutManager(this, 1));

        RecyclerView rv2 = ((RecyclerView) findViewById(R.id.rv2));
        rv2.setAdapter(sessionAdapter = new SarItemAdapter(sar.sessions));
        rv2.setLayoutManager(new GridLayoutManager(this, 1));
        // swiping a session asks for confirmation and deletes it
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured at swipe time, and the confirm branch removes exactly
                // that index from sar.sessions.
                final int position = viewHolder.getBindingAdapterPosition();
                new AlertDialog2(viewHolder.itemView.getContext(), 3, false)
                        .setTitleText(getString(R.string.delete))
                        .setContentText(getString(R.string.confirma_borrado))
                        .showCancelButton(true)
                        .setCancelButton(
                                getString(R.string.no), (alertDialog2) -> {
                                    alertDialog2.dismissDialog();
                                    // On "no" the row is rebound, so the swiped view comes back
                                    // instead of leaving an empty slot.
                                    sessionAdapter.notifyItemChanged(viewHolder.getBindingAdapterPosition());
                                }
                        )
                        .setConfirmButton(
                                getString(R.string.yes), (alertDialog2) -> {
                                    alertDialog2.dismissDialog();
                                    // A deletion counts as an unsaved change. The object that
                                    // List.remove returns is handed to
                                    // SearchRepository.updateItem, and the adapter then drops the
                                    // same position.
                                    ActivitySarProperties.this.viewModel.dirty = true;
                                    SearchRepository.updateItem(sar.sessions.remove(position));
                                    sessionAdapter.notifyItemRemoved(position);
                                }
                        ).show();
            }
        };
        // Only the sessions list gets swipe handling; the targets list has none.
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(rv2);


        // In read-only mode the text fields and date buttons are disabled and the three add
        // buttons are hidden.
        if (viewModel.readOnly) {
            nameField.setEnabled(false);
            descriptionField.setEnabled(false);
            startButton.setEnabled(false);
            endButton.setEnabled(false);
            findViewById(R.id.bt_list_target).setVisibility(View.GONE);
            findViewById(R.id.bt_new_target).setVisibility(View.GONE);
            findViewById(R.id.bt_new_session).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and full sync need an existing search (uuid set) that the user may edit.
        if (viewModel.uuid != null && !viewModel.readOnly) {
            menu.add(0, 200, 0, R.string.share_track).setIcon(
                    DrawableUtils.getTintedDrawable(R.drawable.botones_share, Aplicacion.instance.config.fillColor)
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 500, 0, R.string.sync_sar_full).setIcon(
                    DrawableUtils.getTintedDrawable(R.drawable.botones_refresh, Aplicacion.instance.config.fillColor)
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Item 400 has no title, only an icon; onPrepareOptionsMenu switches that icon between
        // record and stop.
        menu.add(0, 400, 0, "").setIcon(R.drawable.botones_tracklogging_rec)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The home id is reused as a visible Cancel item, and onOptionsItemSelected handles it
        // before the other ids.
        menu.add(0, android.R.id.home, 0, R.string.cancel).setIcon(
                DrawableUtils.getTintedDrawable(R.drawable.botones_ko, Aplicacion.instance.config.fillColor)
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 100, 0, R.string.aceptar).setIcon(
                DrawableUtils.getTintedDrawable(R.drawable.botones_ok, Aplicacion.instance.config.fillColor)
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(400);
        // config.joined picks the stop icon while logging runs; stopTrackRecording calls
        // invalidateOptionsMenu so this check runs again.
        mi.setIcon(aplicacion.config.joined ? R.drawable.botones_tracklogging_stop : R.drawable.botones_tracklogging_rec);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Cancel leaves without saving anything, whatever the dirty state.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        if (item.getItemId() == 100) {
            saveAndReturn(null, null);
        } else if (item.getItemId() == 200) {
            showExportDialog();
        } else if (item.getItemId() == 400) {
            // The same item stops logging when it is joined and otherwise starts the session
            // choice.
            if (aplicacion.config.joined)
                stopTrackRecording();
            else
                chooseSessionToSearch();

        } else if (item.getItemId() == 500) {
            startSync();
        }
        // Only the home item returns true; ids 100 to 500 are acted on but still return false.
        return false;
    }

    public final void startSync() {
        // The flag is shared between the dialog's cancel callback on the UI thread and the worker,
        // which reads it between network calls.
        FlagHolder flag = new FlagHolder();
        // cancelling the progress dialog flags the sync as cancelled
        displayProgressDialog(getString(R.string.sync_sar), (dialog) -> flag.value = true, false);
        aplicacion.getWorkerExecutor().submit(
                () -> {
                    syncSessionsAndTeams(flag);
                    runOnUiThread(
                            () -> {
                                // The worker can finish after the activity is closed; in that case
                                // it shows neither the dialog change nor a toast.
                                if (destroyed || isFinishing()) return;
                                dismissProgressDialog();
                                // A cancel at any point during the sync produces the cancelled
                                // toast instead of the success toast.
                                if (flag.value) {
                                    safeToast(R.string.sync_canceled, 2);
                                } else {
                                    safeToast(R.string.sync_ok, 1);
                                }
                            }
                    );
                }
        );
    }

    public final void syncSessionsAndTeams(FlagHolder flag) {
        Credentials c = aplicacion.getAccount();
        // lastUpdate is in milliseconds and is sent in seconds; for example 1700000000123 / 1000 =
        // 1700000000.
        SarSearch sar = SarWebApi.getSearch(c.user, c.password, viewModel.search.getId(), viewModel.search.getLastUpdate() / 1000);
        if (flag.value) return;
        // A non-null remote copy is marked as owned and saved through the repository. The loop
        // below still walks viewModel.search.sessions, the in-memory search, and not this fetched
        // copy.
        if (sar != null) {
            sar.setAsOwner(true);
            SearchRepository.saveSearch(sar, true, null);
        }
        if (flag.value) return;
        // The cancel flag is checked only after each network call, so a cancel takes effect when
        // the current request returns.
        for (SarSession session : viewModel.search.sessions) {
            // Each returned string is split on ';' and stored as second field to first field. For
            // example "p7;t3" maps team t3 to p7, and p7 is later passed to getPath for that team.
            String[] teamIds = SarWebApi.getPathIds(c.user, c.password, viewModel.search.getId(), session.getId());
            Map<String, String> map = new HashMap<>();
            if (teamIds != null)
                for (String teamId : teamIds) {
                    String[] data = teamId.split(";");
                    map.put(data[1], data[0]);
                }
            for (SarTeamSession teamSession : session.teamSessions) {
                // Team sessions without a team, or whose team has no entry in the map, are skipped
                // and keep their current path.
                if (teamSession.getTeam() == null) continue;
                String teamIdSession = map.get(teamSession.getTeam().getId());
                if (teamIdSession == null) continue;
                // The date sent is -1 when the team has no path or its path has no last point;
                // otherwise it is that point's time in seconds.
                long date = -1;
                if (teamSession.getPathTeam() != null) {
                    TrackPoint trkPt = teamSession.getPathTeam().getLastPoint();
                    date = trkPt != null ? trkPt.time / 1000 : -1;
                }
                Track result = SarWebApi.getPath(
                        c.user,
                        c.password,
                        teamSession.getTeam().getId(),
                        session.getId(),
                        teamIdSession,
                        date
                );
                if (flag.value) return;
                // A null result leaves the existing path untouched; a non-null one is recalculated
                // before it replaces the team's path.
                if (result == null) continue;
                result.recalculate();
                teamSession.setPathTeam(result);
            }
        }


    }

    /**
     * Going through saveAndReturn with a file makes onSaveComplete open it in the map viewer once
     * any pending save has finished.
     */
    public final void saveAndExportFile(File file) {
        saveAndReturn(null, file);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 767 is the request code of the target editor and target list, and 787 that of the
        // session editor, as started by the click handlers and openItemEditor.
        if (requestCode == 767) {
            if (data != null && resultCode == RESULT_OK) {
                // The "uuid" extra carries the whole serialized item, not an id.
                final SarTarget newTarget = (SarTarget) data.getSerializableExtra("uuid");
                if (newTarget != null) {
                    upsertTarget(newTarget);
                }
            }
        } else if (requestCode == 787) {
            if (data != null && resultCode == RESULT_OK) {
                final SarSession newSession = (SarSession) data.getSerializableExtra("uuid");
                // A returned session is applied only when the editor reports "updated"; a returned
                // target is applied whenever one is present.
                boolean updated = data.getBooleanExtra("updated", false);
                if (newSession != null && updated) {
                    upsertSession(newSession);
                }

            }
        }
    }


    /**
     * Upsert by id: a matching id is replaced at the same index and notified as changed, otherwise
     * the item is appended and notified as inserted at the last index. For targets [A, B], B'
     * replaces index 1 and C is inserted at index 2. Both paths mark the search dirty.
     */
    public final void upsertTarget(SarTarget target) {
        viewModel.dirty = true;
        for (int i = 0; i < viewModel.search.targets.size(); i++) {
            if (viewModel.search.targets.get(i).getId().equals(target.getId())) {
                viewModel.search.targets.remove(i);
                viewModel.search.targets.add(i, target);
                RecyclerView.Adapter adapter = this.targetAdapter;
                if (adapter != null) adapter.notifyItemChanged(i);
                return;
            }
        }
        viewModel.search.targets.add(target);
        RecyclerView.Adapter adapter = this.targetAdapter;
        if (adapter != null) {
            adapter.notifyItemInserted(viewModel.search.targets.size() - 1);
        }
    }

    /**
     * Same id-based upsert as upsertTarget, applied to the sessions list and its adapter.
     */
    public final void upsertSession(SarSession session) {
        viewModel.dirty = true;
        for (int i = 0; i < viewModel.search.sessions.size(); i++) {
            if (viewModel.search.sessions.get(i).getId().equals(session.getId())) {
                viewModel.search.sessions.remove(i);
                viewModel.search.sessions.add(i, session);
                RecyclerView.Adapter adapter = this.sessionAdapter;
                if (adapter != null) adapter.notifyItemChanged(i);
                return;
            }
        }
        viewModel.search.sessions.add(session);
        RecyclerView.Adapter adapter = this.sessionAdapter;
        if (adapter != null) {
            adapter.notifyItemInserted(viewModel.search.sessions.size() - 1);
        }
    }

    public void onClickListTarget(View v) {
        // Opens the list manager in selector mode for this search's targets; its pick returns
        // under request code 767, like a new target.
        Intent i = new Intent(this, ActivitySarListManager.class);
        i.putExtra("isTarget", true);
        i.putExtra("idSearch", viewModel.search.getId());
        i.putExtra("isSelector", true);
        startActivityForResult(i, 767);
    }


    public void onClickNewSession(View v) {
        Intent intent = new Intent(this, ActivitySarSessionProperties.class);
        intent.putExtra("idSearch", viewModel.search.getId());
        startActivityForResult(intent, 787);
    }

    public void onClickNewTarget(View v) {
        Intent intent = new Intent(this, ActivitySarTargetProperties.class);
        intent.putExtra("idSearch", viewModel.search.getId());
        startActivityForResult(intent, 767);
    }


    /**
     * Date edits and list changes show up only through dirty; name and description are also
     * compared as text against the stored values, so typing counts even without the flag.
     */
    public final boolean hasUnsavedChanges() {
        return viewModel.dirty ||
                !nameField.getText().toString().equals(viewModel.search.getName()) ||
                !descriptionField.getText().toString().equals(viewModel.search.getDescription());
    }

    /**
     * At most one dialog is shown: the loop stops at the first session that ends after the date,
     * and OK then shortens every such session.
     */
    public final void warnSessionsEndingAfter(Date date) {
        for (SarSession session : viewModel.search.sessions) {
            if (session.getEndDate() > date.getTime()) {
                new AlertDialogBuilder.Builder(this)
                        .setType(3)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.err_session_dates)
                        .setPositiveButton(R.string.ok, (dlg, which) -> shortenSessionsEndingAfter(date, dlg, which))
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                break;
            }
        }
    }

    /**
     * Sharing sends the file straight away, while opening it in the map goes through saveAndReturn
     * first, so pending edits are saved before the map viewer starts.
     */
    public final void displayTrackOptions(File file) {
        new AlertDialogBuilder.Builder(this)
                .setMessage(R.string.load_or_share)
                .setTitle(R.string.options)
                .setPositiveButton(R.string.share_track, (dlg, which) -> shareTrack(file, dlg, which))
                .setNegativeButton(R.string.open_mapviewer, (dlg, which) -> openTrackInMap(file, dlg, which))
                .create().show();
    }


    public final void showSessionSelector(boolean[] selected, View bt) {
        // The names follow the session order, so selected[i] matches the i-th session both here
        // and in exportSearch.
        String[] sessionNames = viewModel.search.sessions.stream().map(SarSession::getName).collect(Collectors.toList()).toArray(new String[]{});
        MultiChoiceDialog.show(this, getString(R.string.sel_sessions), sessionNames, selected, false, false, (b, i) -> {
            // at least one session has to stay selected
            for (boolean elem : i) {
                if (elem) {
                    return;
                }
            }
            // If no box is left ticked, a message is shown and every entry is set back to true.
            // This array is the one showExportDialog later hands to exportSearch.
            Aplicacion.instance.showMessage(R.string.error_noempty, 0, 3);
            Arrays.fill(selected, true);
        });
    }

    public final void showExportDialog() {
        View view = View.inflate(this, R.layout.sar_export_sel_dialog, null);
        FormatSpinnerAdapter shareFormat = new FormatSpinnerAdapter((AmazingSpinner) view.findViewById(R.id.sp0), getResources().getStringArray(R.array.sar_share_opts), 0);
        // One flag per session, all true at the start. The button's selector and the OK handler
        // share this array.
        boolean[] selectedSessions = new boolean[viewModel.search.sessions.size()];
        Arrays.fill(selectedSessions, true);
        Button bt = ((Button) view.findViewById(R.id.bt_sessions));
        //filter
        bt.setOnClickListener(
                (b) -> {
                    showSessionSelector(selectedSessions, b);
                }
        );
        //hide button if only one
        if (viewModel.search.sessions.size() < 2)
            bt.setVisibility(View.GONE);

        new CustomDialog.Builder(this)
                .setTitle(R.string.options)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> exportSearch(shareFormat.getSelection(), selectedSessions))
                .setNegativeButton(R.string.cancel, null)
                .create().show();

    }

    public final void exportSearch(int format, boolean[] selectedSessions) {
        GeocodeTask task = new GeocodeTask() {
            @Override
            public void run() {
                // Runs on the worker. The export works on the search that
                // SearchRepository.loadSearch returns for this id, not on viewModel.search itself.
                SarSearch sar = SearchRepository.loadSearch(ActivitySarProperties.this.viewModel.search.getId(), true, null);
                int i = 0;
                // The counter follows the loaded list's original positions and advances past
                // removed entries too. With selected [true, false, true] over [S1, S2, S3], only
                // S2 is removed.
                Iterator<SarSession> iterator = sar.sessions.iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    if (!selectedSessions[i]) {
                        iterator.remove();
                    }
                    i++;
                }

                // Format 1 drops every team path and format 2 drops every team's limits; any other
                // format keeps both.
                if (format == 1) {
                    for (SarSession ss : sar.sessions) {
                        for (SarTeamSession st : ss.teamSessions) {
                            st.setPathTeam(null);
                        }
                    }
                } else if (format == 2) {
                    for (SarSession ss : sar.sessions) {
                        for (SarTeamSession st : ss.teamSessions) {
                            st.setSessionTeamLimits(null);
                        }
                    }
                }
                // cancelled is set when task.cancel() runs from the progress dialog's cancel, and
                // it is checked before and after the export.
                if (cancelled) {
                    return;
                }
                String result = new SarKmzExporter().exportSearch(sar);
                if (cancelled) {
                    return;
                }
                // The exporter's path, or null, goes to onExported on the UI thread.
                runOnUiThread(() -> onExported(result));
            }

            public final void onExported(String path) {
                if (cancelled) {
                    return;
                }
                dismissProgressDialog();
                if (path != null) {
                    // The dialog is dismissed first, but the choice dialog is shown only if the
                    // activity is still alive.
                    if (destroyed || isFinishing()) return;
                    displayTrackOptions(new File(path));
                } else {
                    safeToast(R.string.error, 3);
                }


            }
        };
        // The dialog goes up before the task is submitted, so a cancel can reach the task at any
        // stage.
        displayProgressDialog(getString(R.string.preparing_file), (dialog -> task.cancel()), false);
        aplicacion.getWorkerExecutor().submit(task);
    }

    /**
     * End dates later than the given time are clamped to it, and dirty is set only when at least
     * one session actually changed.
     */
    public final void shortenSessionsEndingAfter(Date date, DialogInterface dialogInterface, int which) {
        for (SarSession session : viewModel.search.sessions) {
            if (session.getEndDate() > date.getTime()) {
                session.setEndDate(date.getTime());
                viewModel.dirty = true;
            }
        }
    }

    /**
     * The owner's start path: saveAndReturn with a session ends in returnSessionResult, which
     * starts SAR logging and finishes.
     */
    public final void startAdminSearch(SarSession session, DialogInterface dialogInterface, int which) {
        saveAndReturn(session, null);
    }

    /**
     * This path goes to prepareAdminSearch, which resets the TrackLogger track before the same
     * save-and-start flow.
     */
    public final void startLogTkSearch(SarSession session, DialogInterface dialogInterface, int which) {
        prepareAdminSearch(session);
    }

    public final void continueTrackSearch(SarSession session, File file, DialogInterface dialogInterface, int which) {
        startTrackFileLoad(session, file);
    }

    /**
     * The TrackLogger state is set (when config.enlarged is on), the current track is cleared, and
     * the mode is set with config.subtitle and 0 before the session is saved and started.
     */
    public final void prepareAdminSearch(SarSession session) {
        boolean underline = aplicacion.config.subtitle;
        if (aplicacion.config.enlarged) {
            TrackLogger.getInstance().setState(1, null, true);
        }
        TrackLogger.getInstance().clearTrack();
        TrackLogger.getInstance().setMode(underline, 0);

        saveAndReturn(session, null);

    }

    /**
     * The file is parsed on the worker while a progress dialog shows; onTrackParsed continues on
     * the UI thread.
     */
    public final void startTrackFileLoad(SarSession session, File file) {
        displayProgressDialog(getString(R.string.preparing_sar), null, false);
        aplicacion.getWorkerExecutor().submit(
                () -> parseTrackFile(file, session)
        );
    }

    /**
     * Any exception while parsing leaves track null, and onTrackParsed treats that as a load
     * error.
     */
    public final void parseTrackFile(File file, SarSession session) {
        Track track = null;
        try {
            KmlParser kmlParser = new KmlParser();
            track = kmlParser.parseEncryptedKmz(file.getAbsolutePath(), new FileInputStream(file), Aplicacion.instance.getString(R.string.o_k));
            if (track != null)
                track.recalculate();
        } catch (Exception ignored) {
        }

        // Copied into an effectively final variable so the lambda can capture it.
        Track finalTrack = track;
        runOnUiThread(() -> onTrackParsed(finalTrack, session));
    }

    public final void onTrackParsed(Track track, SarSession session) {
        dismissProgressDialog();
        boolean underline = aplicacion.config.subtitle;
        if (aplicacion.config.enlarged) {
            TrackLogger.getInstance().setState(1, null, true);
        }
        // A failed parse clears the track and shows an error, but the session is still saved and
        // started; both cases use mode 2.
        if (track != null) {
            TrackLogger.getInstance().setTrack(track);
        } else {
            TrackLogger.getInstance().clearTrack();
            safeToast(getString(R.string.error) + ": 7457", 3);
        }
        TrackLogger.getInstance().setMode(underline, 2);

        saveAndReturn(session, null);
    }

    /**
     * Shares through ACTION_SEND with a FileProvider content URI and a read grant; the recipient
     * is the "app_email" preference, empty by default.
     */
    public final void shareTrackFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.google-earth.kmz");
        Uri path;
        try {
            // FileProvider.getUriForFile throws for files outside the provider's configured paths;
            // that ends the share with an error message.
            path = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsbeta.provider", file);
        } catch (Exception e1) {
            Aplicacion.instance.showMessage(R.string.error, 1, 3);
            return;
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).getString("app_email", ""),
        });
        intent.putExtra(Intent.EXTRA_SUBJECT, Aplicacion.instance.getString(R.string.search));
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity throws when no app can handle the intent; that case shows an error
        // message.
        try {
            startActivity(intent);
        } catch (Exception e1) {
            Aplicacion.instance.showMessage(R.string.error, 1, 3);
        }

    }

    public final void openTrackInMap(File f, DialogInterface dialogInterface, int which) {
        saveAndExportFile(f);
    }

    public final void shareTrack(File f, DialogInterface dialogInterface, int which) {
        shareTrackFile(f);
    }

    /**
     * Clearing a date always asks first; only "yes" reaches clearDate.
     */
    public final void confirmResetDate(Button button) {
        new AlertDialogBuilder.Builder(this)
                .setTitle(R.string.reset_date)
                .setMessage(R.string.ask_reset_date)
                .setType(3)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    clearDate(button, dialog, which);
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    /**
     * The button identity decides which date is cleared, and dirty is set only if a date was
     * actually set.
     */
    public final void clearDate(Button button, DialogInterface dialogInterface, int which) {
        if (button == startButton) {
            if (startDate != null) viewModel.dirty = true;
            startDate = null;
        } else {
            if (endDate != null) viewModel.dirty = true;
            endDate = null;
        }
        button.setText("---");
    }

    /**
     * One picker serves both dates: the button passed in decides which field is read, preset and
     * written.
     */
    public final void openDatePicker(Button button) {
        DateTimePickerDialog dateTimePicker = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {
            @Override
            public void onClear() {
                // Clear does something only when the matching date is set, and it then asks for
                // confirmation.
                if (button == startButton) {
                    if (startDate != null) showResetDateDialog(startButton);
                } else {
                    if (endDate != null) showResetDateDialog(endButton);
                }
            }

            private void showResetDateDialog(Button button) {
                ActivitySarProperties.this.confirmResetDate(button);
            }

            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendarOriginal, Date fecha, int anyo, String nombreDia, String nombreMes, int dia, int diaSemana, String tiempo, String milisegundo, int segundos, int minutos, int horas, int offset, String timeZone) {
                // A null date from the picker changes nothing.
                if (fecha != null) {
                    if (button == startButton) {
                        startDate = fecha;
                    } else {
                        // The end is checked against the chosen start. With no start set any end
                        // passes.
                        if (startDate != null && fecha.getTime() < startDate.getTime()) {
                            safeToast(R.string.err_time, 3);
                            return;
                        }
                        endDate = fecha;
                        // Once an end date is accepted, sessions that end after it trigger the
                        // warning dialog.
                        warnSessionsEndingAfter(endDate);
                    }
                    // Reached only when the date was accepted, so a rejected end date leaves the
                    // button text and the dirty flag unchanged.
                    button.setText(DateFormat.getDateTimeInstance().format(fecha));
                    ActivitySarProperties.this.viewModel.dirty = true;
                }
            }
        });
        dateTimePicker.setShowTime(true);
        // The picker opens on the date already set, or on the current time when none is set.
        Date date = startButton == button ? startDate : endDate;
        if (date != null) {
            dateTimePicker.setDate(date);
        } else {
            dateTimePicker.setCalendar(Calendar.getInstance());
        }
        dateTimePicker.show();
    }

    /**
     * Order of checks: stored credentials, then permissions (which may defer to retryStartSearch),
     * then a confirmation whose OK action depends on read-only mode.
     */
    public final void startSearch(final SarSession session) {
        ActivitySarProperties activity = this;
        Credentials credentials = aplicacion.getAccount();
        if (StringUtils.isEmpty(credentials.user) || StringUtils.isEmpty(credentials.password)) {
            safeToast(R.string.no_registrado, 3);
            return;
        }
        if (!checkSearchPermissions(true, session)) return;
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(activity)
                .setType(3)
                .setTitle(R.string.start_search);
        if (viewModel.readOnly) {
            // The file name joins config.footerText, ".searches/", the user and the session id;
            // user "u1" and session "s9" give ".../.searches/u1s9.kmz".
            File file = new File(Aplicacion.instance.config.footerText + ".searches/" + credentials.user + session.getId() + ".kmz");
            // If that file exists the user may continue from it (its track is loaded); otherwise
            // logging starts with a cleared track.
            if (file.exists()) {
                builder.setMessage(R.string.continue_tk_search)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, (dialog, which) -> continueTrackSearch(session, file, dialog, which));
            } else {
                builder.setMessage(R.string.start_log_tk)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, (dialog, which) -> startLogTkSearch(session, dialog, which));
            }
        } else {
            // An editable search starts as the owner through startAdminSearch.
            builder.setMessage(R.string.admin_search)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) -> startAdminSearch(session, dialog, which));
        }
        builder.create().show();

    }

    /**
     * The progress dialog is shown here and dismissed in onSaveComplete once the worker finishes.
     */
    public final void saveSearchAsync(boolean saveSearch, SarSession session, File file) {
        displayProgressDialog(getString(R.string.preparing_sar), null, false);
        aplicacion.getWorkerExecutor().submit(
                () -> {
                    saveInBackground(saveSearch, file, session);
                }
        );
    }

    public final void saveInBackground(boolean saveSearch, File file, SarSession session) {
        // Saving is skipped in read-only mode even when asked for, but the UI callback always
        // runs, so the flow still reaches its exit.
        if (saveSearch && !viewModel.readOnly) {
            SearchRepository.saveSearch(viewModel.search, false, null);
        }
        runOnUiThread(() -> onSaveComplete(file, session, saveSearch));
    }

    /**
     * Priority: a file opens in the map viewer without finishing this screen; otherwise a session
     * starts logging and finishes; otherwise the search is returned.
     */
    public final void onSaveComplete(File file, SarSession session, boolean saveSearch) {
        dismissProgressDialog();
        if (file != null) {
            openInMapViewer(file);
        } else if (session != null) {
            if (viewModel.readOnly) {
                returnSessionResultEdit(session, saveSearch);
            } else {
                returnSessionResult(session, saveSearch);
            }
        } else {
            returnSearchResult(saveSearch);
        }
    }

    public final void openInMapViewer(File file) {
        Intent intent = new Intent(this, ActivityMap2.class);
        intent.setAction("com.oruxmaps.LOAD_FILE");
        intent.putExtra("overlay", true);
        // The KMZ is passed as a content URI with a read grant, and the "overlay" extra asks the
        // map to add it on top.
        intent.setDataAndType(FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsbeta.provider", file), "application/vnd.google-earth.kmz");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * "uuid" carries the whole search object; "updated" tells the caller whether a save took
     * place.
     */
    public final void returnSearchResult(boolean updated) {
        Intent intent = new Intent();
        intent.putExtra("uuid", viewModel.search);
        intent.putExtra("updated", updated);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Before logging starts, TrackLogger gets state 1 when config.enlarged is on, or mode (false,
     * 3) when config.floating is off; then the session is returned alongside the search.
     */
    public final void returnSessionResult(SarSession session, boolean updated) {
        Intent intent = new Intent();
        intent.putExtra("uuid", viewModel.search);
        if (aplicacion.config.enlarged) {
            TrackLogger.getInstance().setState(1, null, true);
        } else if (!aplicacion.config.floating) {
            TrackLogger.getInstance().setMode(false, 3);
        }

        aplicacion.serviceRegistry.startLogging(ServiceState.LoggerType.SAR, session, viewModel.readOnly);
        intent.putExtra("sar_session", session);
        intent.putExtra("updated", updated);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same result as returnSessionResult but with no TrackLogger changes; used for read-only
     * searches.
     */
    public final void returnSessionResultEdit(SarSession session, boolean updated) {
        Intent intent = new Intent();
        intent.putExtra("uuid", viewModel.search);

        aplicacion.serviceRegistry.startLogging(ServiceState.LoggerType.SAR, session, viewModel.readOnly);
        intent.putExtra("sar_session", session);
        intent.putExtra("updated", updated);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The dialog can't be dismissed by back or an outside touch; only "agree" runs the action, and
     * "no agree" drops it.
     */
    private void showBackgroundWarning(Runnable runnable) {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this)
                .setType(3)
                .setMessageText(getString(R.string.bgrd_warn, getString(R.string.app_name)))
                .setPositiveButton(R.string.agree, (dialog, which) -> {
                    runnable.run();
                })
                .setNegativeButton(R.string.no_agree, null);
        AlertDialogBuilder dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * With request true and location missing, the warning runs first and retries later with
     * request false. The API 29 and API 33 checks then each show their own toast and return false
     * on failure.
     */
    public final boolean checkSearchPermissions(boolean request, SarSession session) {
        if (request && !hasLocationPermissions()) {
            //retry later
            showBackgroundWarning(() -> retryStartSearch(session));
            return false;
        }
        if (Build.VERSION.SDK_INT >= 29 && !PermissionUtils.checkPermission(this, false, android.Manifest.permission.ACCESS_FINE_LOCATION, R.string.perm_gps, 14)) {
            safeToast(R.string.err_no_sar_gps, 3);
            return false;
        }
        if (Build.VERSION.SDK_INT >= 29 && !PermissionUtils.checkPermission(this, false, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.perm_gps_bk, 18)) {
            safeToast(R.string.err_no_sar_bg_gps, 3);
            return false;
        }
        if (Build.VERSION.SDK_INT >= 33 && !PermissionUtils.checkPermission(this, false, android.Manifest.permission.POST_NOTIFICATIONS, R.string.permiss_notif, 22)) {
            safeToast(R.string.err_no_sar_notifications, 3);
            return false;
        }
        return true;
    }

    public final boolean hasLocationPermissions() {
        // Fine location is always required; background location is checked only on API 29 and
        // above.
        return PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == 0
                && (Build.VERSION.SDK_INT < 29 || PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == 0);
    }

    public final void chooseSessionToSearch() {
        // All sessions are tested against the same instant, so the filter is consistent within one
        // call.
        final long now = System.currentTimeMillis();
        List<SarSession> sessions = viewModel.search.sessions.stream().filter(
                s -> isSessionActiveAt(now, s)
        ).collect(Collectors.toList());
        // No active session shows an error, exactly one starts straight away, and several open a
        // picker list.
        if (sessions.isEmpty()) {
            new AlertDialogBuilder.Builder(this)
                    .setTitle(R.string.error)
                    .setType(1)
                    .setMessage(R.string.no_session_aval)
                    .setPositiveButton(R.string.ok, null).create().show();
        } else if (sessions.size() == 1) {
            startSearch(sessions.get(0));
        } else {
            String[] sessNames = sessions.stream().map(SarItem::getName).toArray(String[]::new);
            new ListDialogBuilder.Builder(this)
                    .setTitle(R.string.select_session)
                    .setNegativeButton(R.string.cancel, null)
                    .setItems(
                            sessNames,
                            (d, i) -> ActivitySarProperties.this.onSessionPicked(sessions, d, i)
                    ).create().show();
        }
    }

    public final void onSessionPicked(List sessions, DialogInterface dialogInterface, int which) {
        // which indexes the filtered list shown in the picker, not viewModel.search.sessions.
        startSearch((SarSession) sessions.get(which));
    }

    /**
     * request is false here, so a still-missing location permission falls through to the
     * per-permission checks instead of showing the warning again.
     */
    public final void retryStartSearch(SarSession session) {
        if (checkSearchPermissions(false, session))
            startSearch(session);
    }

    /**
     * Does nothing unless logging is joined; after stopping, the menu is rebuilt so the record
     * icon returns.
     */
    public final void stopTrackRecording() {
        if (aplicacion.config.joined) {
            aplicacion.serviceRegistry.stopLogging(ServiceState.LoggerType.SAR);
            invalidateOptionsMenu();
        }
    }

    /**
     * A 0 date means open-ended, and both bounds are exclusive. With start 1000 and end 2000, now
     * 1500 is active and now 2000 is not; with start 0 and end 0 every now is active.
     */
    public static boolean isSessionActiveAt(long now, SarSession s) {
        return (s.getStartDate() == 0 || s.getStartDate() < now) && (s.getEndDate() == 0 || s.getEndDate() > now);
    }

    /**
     * Decision order: no search cancels; unsaved changes copy the fields and save; a pending
     * session or file proceeds without saving; anything else cancels.
     */
    public final void saveAndReturn(SarSession session, File file) {
        if (viewModel.search == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (hasUnsavedChanges()) {
            // guardamos los datos del search
            viewModel.search.setName(nameField.getText().toString());
            viewModel.search.setDescription(descriptionField.getText().toString());
            // Unset dates are stored as 0, which populateFields reads back as unset through its >
            // 0 test.
            viewModel.search.setStartDate(startDate != null ? startDate.getTime() : 0);
            viewModel.search.setEndDate(endDate != null ? endDate.getTime() : 0);
            saveSearchAsync(true, session, file);
            return;
        }
        // Nothing needs saving here, but the worker round trip still runs so session start and
        // file opening share onSaveComplete.
        if (session != null || file != null) {
            saveSearchAsync(false, session, file);
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Screen state kept through ViewModelProvider: the edited search, the unsaved-change flag, the
     * requested id and the read-only state.
     */
    public static class SarViewModel extends Attributes2 {
        public SarSearch search;
        public boolean dirty;
        public String uuid;
        public boolean readOnly;
    }


    /**
     * One adapter type serves both lists; bindItem branches on whether each item is a SarTarget or
     * a SarSession.
     */
    public class SarItemAdapter extends RecyclerView.Adapter {

        public final List items;

        public SarItemAdapter(List items) {
            this.items = items;
        }

        @Override
        public SarItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.sar_item, parent, false);
            return new SarItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ActivitySarProperties.SarItemAdapter.SarItemViewHolder itemHolder = (ActivitySarProperties.SarItemAdapter.SarItemViewHolder) holder;
            bindItem(itemHolder, position);
        }

        public void bindItem(ActivitySarProperties.SarItemAdapter.SarItemViewHolder itemHolder, int position) {
            // The date column shows a target's lost date or a session's start date; 0 or anything
            // else gives an empty text.
            SarItem sarItem = (SarItem) items.get(position);
            itemHolder.nameView.setText(sarItem.getName());
            boolean isTarget = sarItem instanceof SarTarget;
            long date = isTarget ? ((SarTarget) sarItem).getLostDate() : sarItem instanceof SarSession ? ((SarSession) sarItem).getStartDate() : 0;
            itemHolder.createdView.setText(date > 0 ? DateFormat.getDateTimeInstance().format(date) : "");
            itemHolder.descriptionView.setText(sarItem.getDescription());
            version(sarItem, isTarget, itemHolder);
            // Only editable searches show the edit icon; a click still opens the editor in either
            // mode, with "noEditable" passed along.
            if (!viewModel.readOnly) {
                itemHolder.typeIcon.setImageResource(R.drawable.botones_edit);
            }
            itemHolder.itemView.setOnClickListener(
                    v -> openItemEditor(sarItem, v)
            );
            if (isTarget) {
                SarTarget sarTarget = (SarTarget) sarItem;
                // Shows the first picture as a thumbnail of 100 times config.velocity pixels per
                // side. Disk caching is off, and the file's lastModified is the cache signature,
                // so a replaced file loads again.
                if (!sarTarget.getPictures().isEmpty()) {
                    ImageTransform t = new ImageTransform();
                    float velocity = Aplicacion.instance.config.velocity;
                    Glide.with(ActivitySarProperties.this)
                            .load(sarTarget.getPictures().get(0))
                            .diskCacheStrategy(DiskCache.NONE)
                            .signature(new LongKey(new File(sarTarget.getPictures().get(0)).lastModified()))
                            .apply(t.override((int) (100*velocity), (int)(100*velocity))).placeholder(R.drawable.placeholder).into(itemHolder.mapIcon);
                }
            } else if (sarItem instanceof SarSession) {
                SarSession sarSession = (SarSession) sarItem;
                // A session whose zone has a track id above -1 gets a map thumbnail loaded from a
                // Track with that id, and that id is also the signature.
                if (sarSession.getSessionZone() != null && sarSession.getSessionZone().getTrackId() > -1) {
                    Track t = new Track();
                    t.trackId = sarSession.getSessionZone().getTrackId();
                    Glide.with(ActivitySarProperties.this)
                            .load(t)
                            .diskCacheStrategy(DiskCache.NONE)
                            .signature(new LongKey(t.trackId))
                            .placeholder(R.drawable.placeholder)
                            .into(itemHolder.mapIcon);
                }
            }

        }

        public final void openItemEditor(SarItem sarItem, View v) {
            // The item's type picks both the editor and the request code, so onActivityResult
            // sends the result to upsertTarget or upsertSession.
            Intent intent = new Intent(ActivitySarProperties.this, sarItem instanceof SarTarget ? ActivitySarTargetProperties.class : ActivitySarSessionProperties.class);
            intent.putExtra("uuid", sarItem.getId());
            intent.putExtra("noEditable", viewModel.readOnly);
            intent.putExtra("idSearch", viewModel.search.getId());
            ActivitySarProperties.this.startActivityForResult(intent, sarItem instanceof SarTarget ? 767 : 787);
        }

        private void version(SarItem st, boolean t, ActivitySarProperties.SarItemAdapter.SarItemViewHolder itemHolder) {
            // Targets show their found date and sessions their end date, with "---" when the value
            // is 0 or less.
            long endDate = t ? ((SarTarget) st).getFoundDate() : st instanceof SarSession ? ((SarSession) st).getEndDate() : 0;
            StringBuilder builder = new StringBuilder();
            builder.append(ActivitySarProperties.this.getString(t ? R.string.found_target : R.string.ending, endDate > 0 ? DateFormat.getDateTimeInstance().format(endDate) : "---"));
            itemHolder.endDateView.setText(builder.toString());
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows.
            return items == null ? 0 : items.size();
        }

        public class SarItemViewHolder extends RecyclerView.ViewHolder {

            public AppCompatImageView typeIcon;
            public TextView endDateView;
            public AppCompatImageView mapIcon;

            public TextView descriptionView;

            public TextView createdView;

            public TextView nameView;

            public CheckBox checkBox;

            public SarItemViewHolder(ViewGroup v) {
                super(v);
                checkBox = v.findViewById(R.id.cb);
                // The row layout's checkbox is hidden because these lists have no selection.
                checkBox.setVisibility(View.GONE);
                nameView = v.findViewById(R.id.tv_name);
                createdView = v.findViewById(R.id.tv_creada);
                typeIcon = v.findViewById(R.id.iv_type2);
                mapIcon = v.findViewById(R.id.im_mapa);
                descriptionView = v.findViewById(R.id.tv_desc);
                endDateView = v.findViewById(R.id.tv_end_data);
            }
        }
    }

}
