/*
 * Edits or shows one search session: its name, its description, optional start and end times, one
 * zone and a list of team sessions. onCreate loads a session by id in the background, builds a new
 * empty one, or reuses the one already held in the view model from ViewModelProvider, and
 * showSession then binds every view. Changes to the dates, zone and team sessions set the shared
 * modified flag. Child screens started with request codes 767 (team session) and 787 (zone) return
 * their objects through onActivityResult. Menu item 100 calls exit, which writes the fields back
 * and saves on an executor thread before handing the session to the caller, while read-only mode
 * disables the editing controls.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.AlertDialog2;
import unnamed.AlertDialogBuilder;
import unnamed.Attributes2;

import unnamed.DateTimePickerDialog;
import unnamed.Disposable;
import unnamed.DisposableBag;
import unnamed.DiskCache;
import unnamed.DrawableUtils;
import unnamed.ImageTransform;
import unnamed.LongKey;
import unnamed.MainScheduler;
import unnamed.SearchRepository;
import unnamed.ThreadSchedulers;
import unnamed.LongKey;
import unnamed.Track;

public class ActivitySarSessionProperties extends MiSherlockFragmentActivity {

    /**
     * Holds the session, the modified flag and the read-only flag that nearly every handler here
     * reads.
     */
    protected SessionViewModel viewModel;
    /**
     * A null date means no time is set; exit stores it as 0, and showSession treats values of 0 or
     * less as unset.
     */
    private Date startDate;
    private Date endDate;

    /**
     * pickDateTime and clearDate compare a button against startButton by identity to decide which
     * date they change.
     */
    private Button startButton;
    private Button endButton;

    private EditText nameEdit;
    private EditText descrEdit;
    private TeamSessionAdapter teamAdapter;

    private final DisposableBag disposables = new DisposableBag();

    /**
     * Kept in the view model so the loaded session and its flags are not lost if the activity is
     * created again. modified covers dates, zone and team sessions only; exit compares the name
     * and description text directly.
     */
    public static class SessionViewModel extends Attributes2 {
        SarSession session;
        boolean modified;
        boolean readOnly;
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then runs the query on the io scheduler
     * and delivers the result on the main thread. Both onSessionLoaded and onLoadError dismiss the
     * dialog. In read-only mode the account user is passed as the third argument, and otherwise
     * null. The subscription goes into disposables so that onDestroy can drop it.
     */
    private void loadSession(String idSession) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        String idActivity = viewModel.readOnly ? aplicacion.getAccount().user : null;
        Disposable d = SearchRepository.getSearchSessionDisposable(idSession, false, idActivity)
                .subscribeOn(ThreadSchedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(this::onSessionLoaded, this::onLoadError)
        ;
        disposables.add(d);
    }

    /**
     * Wraps the same list object as session.teamSessions, so each change that updateTeamSession or
     * deleteItem makes to that list has to be followed by the matching notify call.
     */
    public class TeamSessionAdapter extends RecyclerView.Adapter<TeamSessionAdapter.TeamSessionViewHolder> {
        private final List<SarTeamSession> teamSessions;

        public TeamSessionAdapter(List<SarTeamSession> teamSessions) {
            this.teamSessions = teamSessions;
        }

        @Override
        public int getItemCount() {
            // A null list is shown as empty rather than failing.
            return teamSessions == null ? 0 : teamSessions.size();
        }

        @NonNull
        @Override
        public TeamSessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // attachToRoot is false because the RecyclerView adds the row to its parent itself.
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.sar_item, parent, false);

            return new TeamSessionViewHolder(root);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull TeamSessionViewHolder holder, int position) {
            SarTeamSession session = teamSessions.get(position);

            holder.nameText.setText(session.getName());
            holder.descText.setText(session.getDescription());
            // Shows the team id in this field, or an empty string when the entry has no team.
            holder.createdText.setText(session.getTeam() != null ? session.getTeam().getId() : "");

            if (!viewModel.readOnly) {
                holder.typeImage.setImageResource(R.drawable.botones_edit);
            }

            holder.itemView.setOnClickListener(v -> this.openTeamSession(session, v));

            // The avatar is read as a file path. Because the signature is the file's modification
            // time, replacing the file produces a new cache key. The target size is 100 scaled by
            // density; at density 2 that gives 200 by 200 pixels.
            if (session.getTeam() != null && session.getTeam().getAvatar() != null) {
                com.bumptech.glide.Glide.with(ActivitySarSessionProperties.this)
                        .load(session.getTeam().getAvatar())
                        .diskCacheStrategy(DiskCache.STANDARD)
                        .signature(new LongKey(new File(session.getTeam().getAvatar()).lastModified()))
                        .apply(new ImageTransform().resize((int) (100 * Aplicacion.instance.config.density), (int) (100 * Aplicacion.instance.config.density)))
                        .placeholder(R.drawable.placeholder)
                        .into(holder.mapImage);
            }

        }

        /**
         * Passes the ids and the read-only flag to the child screen. Its result returns with code
         * 767 and reaches updateTeamSession.
         */
        private void openTeamSession(SarTeamSession session, View v) {
            Intent intent = new Intent(ActivitySarSessionProperties.this, ActivitySarTeamSessionProperties.class);
            intent.putExtra("uuid", session.getId());
            intent.putExtra("noEditable", viewModel.readOnly);
            intent.putExtra("idSearch", session.idSearch);
            intent.putExtra("idSession", session.idSession);
            startActivityForResult(intent, 767);
        }

        /**
         * Looks up the row views of sar_item once for each holder, and hides the row checkbox on
         * every holder.
         */
        public class TeamSessionViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView descText;
            private final TextView createdText;
            private final TextView endDateText;
            private final AppCompatImageView typeImage;
            private final CheckBox checkBox;
            private final AppCompatImageView mapImage;

            public TeamSessionViewHolder(@NonNull ViewGroup root) {
                super(root);
                checkBox = root.findViewById(R.id.cb);
                checkBox.setVisibility(View.GONE);
                nameText = root.findViewById(R.id.tv_name);
                createdText = root.findViewById(R.id.tv_creada);
                typeImage = root.findViewById(R.id.iv_type2);
                mapImage = root.findViewById(R.id.im_mapa);
                descText = root.findViewById(R.id.tv_desc);
                endDateText = root.findViewById(R.id.tv_end_data);

            }
        }

    }

    /**
     * Scans in list order. An entry with the same id is replaced at the same index. A different
     * entry with the same team id shows an error toast and leaves the list unchanged. If nothing
     * matches, the session is appended. Since the team check runs on each element before the scan
     * moves on, a team match earlier in the list ends the scan before a later entry with the same
     * id is reached.
     */
    private void updateTeamSession(SarTeamSession session) {
        for (int i = 0; i < viewModel.session.teamSessions.size(); i++) {
            SarTeamSession ts = viewModel.session.teamSessions.get(i);
            if (ts.getId().equals(session.getId())) {
                viewModel.session.teamSessions.remove(i);
                viewModel.session.teamSessions.add(i, session);
                if (teamAdapter != null) {
                    teamAdapter.notifyItemChanged(i);
                }
                viewModel.modified = true;
                return;
            } else if (session.getTeam() != null && ts.getTeam() != null && session.getTeam().getId().equals(ts.getTeam().getId())) {
                safeToast(R.string.err_repeated_team, 3);
                return;
            }
        }
        // With no match found, the session is added at the end. For a list of 3 entries, the new
        // entry goes to index 3, the value of size minus 1 after adding.
        viewModel.modified = true;
        viewModel.session.teamSessions.add(session);
        if (teamAdapter != null) {
            teamAdapter.notifyItemInserted(viewModel.session.teamSessions.size() - 1);
        }
    }

    /**
     * Replaces the session's zone and redraws the included zone view straight away.
     */
    private void updateZone(SarZone zone) {
        viewModel.modified = true;
        viewModel.session.setSessionZone(zone);
        bindZoneView(findViewById(R.id.inc_zone), viewModel.session.getSessionZone());
    }

    /**
     * Hides the edit icon in read-only mode. When zone is null the text views keep whatever text
     * they already hold.
     */
    private void bindZoneView(View v, SarZone zone) {
        CheckBox cb = v.findViewById(R.id.cb);
        cb.setVisibility(View.GONE);
        ImageView typeImage = v.findViewById(R.id.iv_type2);
        if (viewModel.readOnly) {
            typeImage.setVisibility(View.GONE);
        } else {
            typeImage.setImageResource(R.drawable.botones_edit);
        }
        if (zone != null) {
            ((TextView) v.findViewById(R.id.tv_name)).setText(zone.getName());
            ((TextView) v.findViewById(R.id.tv_desc)).setText(zone.getDescription());
            // A trackId greater than -1 means a track is linked. A Track object with only trackId
            // set serves as the Glide model, and trackId also serves as its cache signature.
            if (zone.getTrackId() > -1) {
                Track t = new Track();
                t.trackId = zone.getTrackId();
                AppCompatImageView mapImage = v.findViewById(R.id.im_mapa);
                com.bumptech.glide.Glide.with(this)
                        .load(t)
                        .diskCacheStrategy(DiskCache.STANDARD)
                        .signature(new LongKey(t.trackId))
                        .placeholder(R.drawable.placeholder)
                        .into(mapImage);
            }
        }
    }

    private void onSessionLoaded(SarSession session) {
        dismissProgressDialog();
        showSession(session);
    }

    /**
     * After a failure viewModel.session stays null, so exit will finish with RESULT_CANCELED.
     */
    private void onLoadError(Throwable error) {
        dismissProgressDialog();
        safeToast(R.string.error, 3);
    }


    /**
     * The date is cleared only on "yes"; "no" just closes the dialog.
     */
    private void confirmReset(final Button button) {
        new AlertDialogBuilder.Builder(this)
                .setTitle(R.string.reset_date)
                .setMessage(R.string.ask_reset_date)
                .setStyle(3)
                .setPositiveButton(R.string.yes, (dialog, which) -> clearDate(button, dialog, which))
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * modified is set only if a date was actually present, so clearing an empty date does not
     * force a save. "---" is the same placeholder that showSession uses.
     */
    private void clearDate(Button button, DialogInterface dialog, int which) {
        if (button == startButton) {
            if (startDate != null) {
                viewModel.modified = true;
            }
            startDate = null;
        } else {
            if (endDate != null) {
                viewModel.modified = true;
            }
            endDate = null;
        }
        button.setText("---");
    }


    /**
     * One picker serves both buttons. It opens on the existing date for that button, or on the
     * current time when that date is unset.
     */
    private void pickDateTime(final Button button) {
        DateTimePickerDialog pk = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {

            @Override
            public void onDateSet(Dialog dialog, Calendar calendar, Date date, int isPm, String stringPm,
                                  String stringAm, int spaceIsPm, int spaceIsAm, String datePattern, String timePattern,
                                  int spaceDatePattern, int spaceTimePattern, int defaultIs, int defaultYear, String weekStartIs) {
                // Only the end is checked against the start; a new start is stored as given.
                if (date != null) {
                    if (button == startButton) {
                        startDate = date;
                    } else {
                        // An end time earlier than the chosen start is rejected. endDate
                        // and the button text are then left as they were.
                        if (startDate != null && date.getTime() < startDate.getTime()) {
                            safeToast(R.string.err_time, 3);
                            return;
                        }
                        endDate = date;
                    }
                    // Formats the date with the default locale's date-time style, as showSession
                    // does.
                    button.setText(DateFormat.getDateTimeInstance().format(date));
                    viewModel.modified = true;
                }
            }

            @Override
            public void onCleared() {
                // Clearing a date that is already unset does nothing; otherwise the clear is
                // confirmed first.
                if (button == startButton) {
                    if (startDate != null) {
                        confirmReset(startButton);
                    }
                } else {
                    if (endDate != null) {
                        confirmReset(endButton);
                    }
                }
            }
        });
        pk.setClearable(true);

        if ((startButton == button ? startDate : endDate) != null) {
            pk.setDate(startButton == button ? startDate : endDate);
        } else {
            pk.setCalendar(Calendar.getInstance());
        }
        pk.display();

    }


    /**
     * Has three outcomes. With no session (still loading or load failed) it cancels. With nothing
     * changed it also cancels without saving. In every other case it copies the edits into the
     * session and saves in the background.
     */
    private void exit() {

        if (viewModel.session == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            if (!viewModel.modified && nameEdit.getText().toString().equals(viewModel.session.getName())
                    && descrEdit.getText().toString().equals(viewModel.session.getDescription())) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                viewModel.session.setName(nameEdit.getText().toString());
                viewModel.session.setDescription(descrEdit.getText().toString());
                // Dates are stored in epoch milliseconds, with 0 meaning unset.
                viewModel.session.setStartDate(startDate != null ? startDate.getTime() : 0);
                viewModel.session.setEndDate(endDate != null ? endDate.getTime() : 0);
                saveInBackground();
            }
        }
    }

    /**
     * Returns the whole edited session under the key "uuid", with updated set to true.
     */
    private void finishWithResult() {
        dismissProgressDialog();

        Intent ret = new Intent();
        ret.putExtra("uuid", viewModel.session);
        ret.putExtra("updated", true);
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Runs on the executor thread. The dialog dismissal and finish are posted back to the UI
     * thread.
     */
    private void saveSession() {
        SearchRepository.saveSession(viewModel.session);
        runOnUiThread(this::finishWithResult);
    }

    @SuppressLint("SetTextI18n")
    private void showSession(SarSession session) {
        viewModel.session = session;
        nameEdit = findViewById(R.id.et_name);
        nameEdit.setText(session.getName());
        descrEdit = findViewById(R.id.et_descr);
        descrEdit.setText(session.getDescription());
        startDate = session.getStartDate() > 0 ? new Date(session.getStartDate()) : null;
        endDate = session.getEndDate() > 0 ? new Date(session.getEndDate()) : null;

        startButton = findViewById(R.id.bt_start);
        startButton.setText(session.getStartDate() > 0 ? DateFormat.getDateTimeInstance().format(session.getStartDate()) : "---");
        endButton = findViewById(R.id.bt_end);
        endButton.setText(session.getEndDate() > 0 ? DateFormat.getDateTimeInstance().format(session.getEndDate()) : "---");

        View zone = findViewById(R.id.inc_zone);
        zone.setOnClickListener(this::onZoneClick);
        bindZoneView(zone, session.getSessionZone());

        // A GridLayoutManager with one span lays the rows out as a single column.
        RecyclerView r = findViewById(R.id.rv2);
        r.setAdapter(teamAdapter = new TeamSessionAdapter(session.teamSessions));
        r.setLayoutManager(new GridLayoutManager(this, 1));

        // Dragging is off (no drag directions, and onMove returns false). Swiping left or right
        // asks whether to delete the row.
        androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback touchCallback =
                new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(0,
                        androidx.recyclerview.widget.ItemTouchHelper.LEFT | androidx.recyclerview.widget.ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder viewHolder,
                                          @NonNull RecyclerView.ViewHolder target) {
                        return false;
                    }


                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                        // The position is taken at swipe time and is the one removed if deletion
                        // is confirmed.
                        int position = viewHolder.getBindingAdapterPosition();

                        AlertDialog2 d = new AlertDialog2(viewHolder.itemView.getContext(), 3, false)
                                .setTitleText(getString(R.string.delete))
                                .setContentText(getString(R.string.confirma_borrado))
                                .showCancelButton(true)
                                .setCancelButton(getString(R.string.no), aLert -> restoreItem(viewHolder, aLert))
                                .setConfirmButton(getString(R.string.yes), aLert -> deleteItem(session, position, aLert));
                        d.show();
                    }

                    // Rebinding the swiped row brings it back into place after a cancelled
                    // deletion.
                    private void restoreItem(@NonNull RecyclerView.ViewHolder viewHolder, AlertDialog2 aLert) {
                        aLert.dismissAnimated();
                        teamAdapter.notifyItemChanged(viewHolder.getBindingAdapterPosition());
                    }

                    // Removes the entry from the session's list, which is also the adapter's list,
                    // passes the removed entry to SearchRepository.updateItem, and then notifies
                    // the adapter of the removal.
                    private void deleteItem(SarSession session, int position, AlertDialog2 aLert) {
                        aLert.dismissAnimated();
                        viewModel.modified = true;
                        SarTeamSession es = session.teamSessions.remove(position);
                        SearchRepository.updateItem(es);
                        teamAdapter.notifyItemRemoved(position);
                    }
                };

        // Conecta el Helper al RecyclerView
        if (!viewModel.readOnly) {
            new androidx.recyclerview.widget.ItemTouchHelper(touchCallback).attachToRecyclerView(r);
        }

        // In read-only mode the texts, date buttons and the zone-list and new-team buttons are
        // disabled or hidden.
        if (viewModel.readOnly) {
            nameEdit.setEnabled(false);
            descrEdit.setEnabled(false);
            startButton.setEnabled(false);
            endButton.setEnabled(false);
            findViewById(R.id.bt_list_zones).setVisibility(View.GONE);
            findViewById(R.id.bt_new_ts).setVisibility(View.GONE);
        }


    }

    /**
     * The progress dialog shown here is dismissed in finishWithResult.
     */
    private void saveInBackground() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.submit(this::saveSession);
    }

    /**
     * Returns early if finishIfAppNotStarted reports it finished. A missing idSearch extra throws.
     * The read-only flag is read from the intent only while the view model holds no session.
     * Without a uuid, a new session with an empty name and description is created locally.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;

        viewModel = new ViewModelProvider(this).get(SessionViewModel.class);
        setContentView(R.layout.activity_sar_session_properties);
        setActionBarNoBack(getString(R.string.session));
        String uuid = getIntent().getStringExtra("uuid");
        String idSearch = getIntent().getStringExtra("idSearch");
        if (idSearch == null) {
            throw new RuntimeException("idsearch!!");
        }
        if (viewModel.session == null) {
            viewModel.readOnly = getIntent().getBooleanExtra("noEditable", false);
            if (uuid != null) {
                loadSession(uuid);
            } else {
                showSession(new SarSession(idSearch, "", ""));
            }
        } else {
            showSession(viewModel.session);
        }

    }


    /**
     * The home item cancels, and item 100 confirms through exit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, android.R.id.home, 0, "")
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, Aplicacion.instance.config.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 100, 0, "")
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, Aplicacion.instance.config.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Disposing stops a pending load from calling back into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 100 returns false after calling exit; home returns true.
        int ji = item.getItemId();
        if (ji == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();

            return true;
        } else if (ji == 100) {
            exit();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both handlers ignore cancelled results and results that come back without data.
        if (requestCode == 767) {
            if (intent == null || resultCode != RESULT_OK) return;
            SarTeamSession s = (SarTeamSession) intent.getSerializableExtra("uuid");
            if (s != null) {
                updateTeamSession(s);
            }

        } else if (requestCode == 787) {
            if (intent == null || resultCode != RESULT_OK) return;
            SarZone z = (SarZone) intent.getSerializableExtra("uuid");
            if (z != null) {
                updateZone(z);
            }
        }

    }


    public void onZoneClick(View view) {
        onClickEditZone(null);
    }

    /**
     * Sends the current zone's id when one exists; otherwise only idSearch is sent.
     */
    public void onClickEditZone(View view) {
        if (viewModel.readOnly) return;
        Intent intent = new Intent(this, ActivitySarZoneProperties.class);
        if (viewModel.session.getSessionZone() != null) {
            intent.putExtra("uuid", viewModel.session.getSessionZone().getId());
        }
        intent.putExtra("idSearch", viewModel.session.idSearch);
        startActivityForResult(intent, 787);
    }

    /**
     * The zone chosen in the list comes back on code 787 and is handled the same way as an edited
     * zone.
     */
    public void onClickListZone(View view) {
        if (viewModel.readOnly) return;
        Intent intent = new Intent(this, ActivitySarListManager.class);
        intent.putExtra("isZone", true);
        intent.putExtra("isSelector", true);
        intent.putExtra("idSearch", viewModel.session.idSearch);
        startActivityForResult(intent, 787);
    }

    /**
     * No uuid is sent. The returned team session arrives on code 767 and is appended unless its id
     * or team is already in the list.
     */
    public void onClickNewTeamSession(View view) {
        Intent intent = new Intent(this, ActivitySarTeamSessionProperties.class);
        intent.putExtra("idSearch", viewModel.session.idSearch);
        intent.putExtra("idSession", viewModel.session.getId());
        startActivityForResult(intent, 767);
    }

    public void setTimeEnd(View view) {
        pickDateTime(endButton);
    }

    public void setTimeStart(View view) {
        pickDateTime(startButton);
    }
}
