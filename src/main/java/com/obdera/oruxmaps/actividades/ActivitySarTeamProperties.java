/*
 * Edits a SarTeam (name, description, email, phone, avatar and path colour) and lists the
 * SarSearch records that SearchRepository returns for it. When the intent carries a "uuid" extra,
 * the team and its searches load asynchronously and the email field is locked; otherwise a blank
 * team is shown. Edited state lives in TeamViewModel so it survives activity recreation. The
 * avatar copy and the save run on the app's executor, and their results are posted back to the
 * main thread. Accepting rebuilds the team from the fields, checks a new team's id for a clash,
 * saves it and returns it as the "uuid" result extra.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.att.preference.colorpicker.ColorPickerDialog;
import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import unnamed.AlertDialogBuilder;
import unnamed.Attributes2;
import java.text.DateFormat;
import unnamed.DiskCache;
import unnamed.Disposable;
import unnamed.DisposableBag;
import unnamed.DrawableUtils;
import unnamed.FileUtils;
import unnamed.LongKey;
import unnamed.ImageTransform;
import unnamed.MainScheduler;
import unnamed.MediaNoteEditor;
import unnamed.SafFileUtils;
import unnamed.SearchRepository;
import unnamed.TextUtil;
import unnamed.ThreadSchedulers;
import unnamed.WhatsAppLauncher;

public class ActivitySarTeamProperties extends MiSherlockFragmentActivity {

    /**
     * Only results with this request code and non-null data are processed in onActivityResult.
     */
    private static final int COD_PICK_TEAM_AVATAR = 999;
    private TeamViewModel viewModel;
    private EditText nameField;
    private EditText descriptionField;
    private EditText emailField;
    private EditText phoneField;
    // the progress dialog is closed once both the team and its searches have finished loading
    private boolean teamLoaded;
    private boolean searchesLoaded;
    private View colorPickerView;
    private final DisposableBag disposables = new DisposableBag();

    /**
     * Outlives configuration changes, so onCreate can redisplay the edited team instead of
     * reloading it.
     */
    public static class TeamViewModel extends Attributes2 {
        /**
         * The team being edited; it stays null until a load finishes or a blank team is shown, and
         * exit and showColorPicker treat null as "nothing to save".
         */
        private SarTeam team;
        /**
         * Set only by the avatar and colour changes; text edits are detected instead by comparing
         * the fields with the team in exit.
         */
        private boolean modified;
        /**
         * Null means not loaded yet; an empty list still counts as loaded, so a recreation does
         * not query again.
         */
        private List<SarSearch> searches = null;
        /**
         * True when the activity was opened with an id; it locks the email field and skips the
         * duplicate check on save.
         */
        private boolean existing;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        viewModel = new ViewModelProvider(this).get(TeamViewModel.class);
        setContentView(R.layout.activity_sar_team_properties);
        setActionBarNoBack(getString(R.string.team));
        colorPickerView = findViewById(R.id.color_picker_view_stroke);
        colorPickerView.setBackgroundTintList(null);
        colorPickerView.setOnClickListener(this::showColorPicker);
        // First creation: the view model is empty, so the team is either fetched by the "uuid"
        // extra or started blank.
        if (viewModel.team == null) {
            String email = getIntent().getStringExtra("uuid");
            if (email != null) {
                loadTeam(email);
                loadSearches(email);
                // Looked up directly because emailField is only assigned once showTeam runs, which
                // happens later in onTeamLoaded.
                findViewById(R.id.et_email).setEnabled(false);
                viewModel.existing = true;
            }else{
                showTeam(new SarTeam("","",""));
            }
        } else {
            // Recreation: showTeam must run before the email lock because it is what assigns
            // emailField.
            showTeam(viewModel.team);
            if (viewModel.existing) {
                emailField.setEnabled(false);
            }
            // Searches may still be null if the activity was recreated before their load finished,
            // so they are requested again.
            if (viewModel.searches == null) {
                String email = getIntent().getStringExtra("uuid");
                if (email != null) {
                    loadSearches(email);
                }
            } else {
                showSearches(viewModel.searches);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are always shown as tinted icons; cancel reuses android.R.id.home, so the
        // toolbar's home action and this item share one branch.
        MenuItem item;
        item = menu.add(0, android.R.id.home, 0, R.string.cancel);
        item.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, Aplicacion.instance.config.iconTint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(0, 100, 0, R.string.aceptar);
        item.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, Aplicacion.instance.config.iconTint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the subscriptions stops load callbacks from reaching a destroyed activity.
        disposables.dispose();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel leaves without saving, whatever was edited.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (item.getItemId() == 100) {
            exit();
        }
        return false;
    }

    public void openWhatsApp(View v) {
        // Reads the stored team's phone, not the text currently in phoneField, so an unsaved edit
        // is not used.
        if (StringUtils.isEmpty(viewModel.team.getPhone())) {
            safeToast(R.string.no_phone, 3);
        } else if (!viewModel.team.getPhone().startsWith("+")) {
            safeToast(R.string.err_whats_format, 3);
        } else {
            WhatsAppLauncher.open(this, viewModel.team.getPhone(), "");
        }
    }

    public void selectAvatar(View v) {
        MediaNoteEditor.pickImage(this, null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image copy touches storage, so it runs on the executor behind a non-cancelable
        // progress dialog that onAvatarReady closes.
        if (requestCode == COD_PICK_TEAM_AVATAR && data != null) {
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            Aplicacion.instance.mainExecutor.execute(() -> processPickedImage(data));
        }
    }

    private void finishWithResult() {
        dismissProgressDialog();
        Intent result = new Intent();
        // The whole team object is returned under the same "uuid" key that onCreate reads on
        // input.
        result.putExtra("uuid", viewModel.team);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Each load callback sets its own flag and closes the dialog only if the other load has also
     * ended. If the searches arrive first, the dialog stays up until the team arrives.
     */
    private void onTeamLoaded(SarTeam team) {
        teamLoaded = true;
        if (searchesLoaded) dismissProgressDialog();
        showTeam(team);
    }

    /**
     * A failed team load still counts as finished, so the dialog closes when the searches end; the
     * form keeps whatever it showed before.
     */
    private void onTeamLoadError(Throwable throwable) {
        teamLoaded = true;
        if (searchesLoaded) dismissProgressDialog();
        safeToast(R.string.error, 3);
    }

    private void onSearchesLoaded(List<SarSearch> searches) {
        searchesLoaded = true;
        if (teamLoaded) dismissProgressDialog();
        showSearches(searches);
    }

    private void onSearchesLoadError(Throwable throwable) {
        searchesLoaded = true;
        if (teamLoaded) dismissProgressDialog();
        safeToast(R.string.error, 3);
    }

    private void onAvatarReady(String path) {
        // callback called in main thread when ready
        // ignore the result if the activity is finishing or destroyed
        if (isDestroyed() || isFinishing()) return;
        // Null means the intent had no URI or the copy failed; the team keeps its previous avatar.
        if (path == null) {
            safeToast(R.string.error, 3);
        } else {
            // Marking the team modified makes exit save even when no text field changed.
            viewModel.modified = true;
            viewModel.team.setAvatar(path);
            loadAvatar();
        }
        dismissProgressDialog();
    }

    /**
     * Runs on the executor, so the result is handed back through runOnUiThread. The copy is named
     * after the team id, or a random name while the id is still empty, plus "-pic-team" and the
     * picked file's suffix; with id "t1" and suffix
     * ".jpg" that gives "t1-pic-team.jpg". A team's avatar therefore always lands at the same
     * path, and a new pick overwrites the old file.
     */
    private void processPickedImage(Intent data) {
        String avatar = null;
        Uri selectedImage = data.getData();
        if (selectedImage != null) {
            String[] files = FileUtils.splitFileName(selectedImage);
            String baseName = StringUtils.isEmpty(viewModel.team.getId()) ? UUID.randomUUID().toString() : viewModel.team.getId();
            String newName = baseName + "-pic-team" + (files != null && files[1] != null ? files[1] : "");
            File destinationFile = new File(Aplicacion.instance.config.picturesDir, newName);
            if (SafFileUtils.copyUriToFile(this, selectedImage, destinationFile)) {
                avatar = destinationFile.getAbsolutePath();
            }
        }
        String finalAvatar = avatar;
        runOnUiThread(() -> onAvatarReady(finalAvatar));
    }


    /**
     * Runs on the executor because SearchRepository is queried synchronously here. An existing
     * team overwrites itself; a new one is first checked for an id clash.
     */
    private void checkAndSave() {
        if (viewModel.existing) {
            saveTeam();
        } else {
            // check if the email is already used
            if (SearchRepository.loadSearchTeam(viewModel.team.getId()) != null) {
                // The dialog must be built on the main thread, hence runOnUiThread.
                runOnUiThread(this::showDuplicateDialog);
            } else {
                saveTeam();
            }
        }
    }


    /**
     * The progress dialog stays up until finishWithResult or showDuplicateDialog closes it.
     */
    private void saveTeamAsync() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.submit(this::checkAndSave);
    }


    /**
     * Closes the progress dialog left from saveTeamAsync so the user can answer. Override
     * overwrites the stored team; cancel leaves with RESULT_CANCELED.
     */
    private void showDuplicateDialog() {
        dismissProgressDialog();
        new AlertDialogBuilder.Builder(this)
                .setDialogType(3)
                .setTitle(R.string.warning)
                .setMessage(R.string.err_team_exist)
                .setPositiveButton(R.string.override, this::onOverrideConfirmed)
                .setNegativeButton(R.string.cancel, this::onCancelDuplicate)
                .create().show();
    }

    private void onOverrideConfirmed(DialogInterface dialogInterface, int ok) {
        saveTeam();
    }

    private void onCancelDuplicate(DialogInterface dialogInterface, int i) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called from the executor or from the dialog button; runOnUiThread makes the finish step run
     * on the main thread in both cases.
     */
    private void saveTeam() {
        SearchRepository.saveTeam(viewModel.team);
        runOnUiThread(this::finishWithResult);
    }


    private void exit() {
        // The team may still be loading; leaving then saves nothing.
        if (viewModel.team == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // With no avatar or colour change and all four fields equal to the stored values, nothing
        // is saved and the result is RESULT_CANCELED.
        if (!viewModel.modified &&
                nameField.getText().toString().equals(viewModel.team.getName()) &&
                descriptionField.getText().toString().equals(viewModel.team.getDescription()) &&
                phoneField.getText().toString().equals(viewModel.team.getPhone()) &&
                emailField.getText().toString().equals(viewModel.team.getId())) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            String email = emailField.getText().toString();
            // An invalid email blocks the save and keeps the activity open.
            if (TextUtil.isValidEmail(email)) {
                String avatar = viewModel.team.getAvatar();
                int color = viewModel.team.getPathColor();
                // A fresh team is built from the fields, with the email passed in the place
                // showTeam reads back via getId; only the avatar and path colour are carried over
                // from the old object.
                viewModel.team = new SarTeam(email, nameField.getText().toString(), descriptionField.getText().toString());
                viewModel.team.setPhone(phoneField.getText().toString());
                viewModel.team.setAvatar(avatar);
                viewModel.team.setPathColor(color);
                saveTeamAsync();
            } else {
                safeToast(R.string.wrong_email, 3);
            }
        }
    }


    private void loadAvatar() {
        // The avatar path does not change when a new picture overwrites the file, so the file's
        // modification time is used as the Glide signature to force a reload. The size is 100 dp,
        // e.g. 200×200 px at density 2.0.
        if (viewModel.team.getAvatar() != null) {
            Glide.with(this)
                    .load(viewModel.team.getAvatar())
                    .signature(new LongKey(new File(viewModel.team.getAvatar()).lastModified()))
                    .diskCacheStrategy(DiskCache.FOR_LOCAL_FILES)
                    .apply(new ImageTransform().override((int) (Aplicacion.instance.config.density * 100), (int) (Aplicacion.instance.config.density * 100)))
                    .placeholder(R.drawable.placeholder)
                    .into((ImageView) findViewById(R.id.im_mapa));
        }
    }

    /**
     * Stores the team in the view model and refreshes every widget from it; the field references
     * are also assigned here, so later code that uses them depends on this having run.
     */
    private void showTeam(SarTeam team) {
        viewModel.team = team;
        nameField = findViewById(R.id.et_name);
        nameField.setText(team.getName());
        descriptionField = findViewById(R.id.et_descr);
        descriptionField.setText(team.getDescription());
        emailField = findViewById(R.id.et_email);
        emailField.setText(team.getId());
        phoneField = findViewById(R.id.et_phone);
        phoneField.setText(team.getPhone());
        colorPickerView.setBackgroundColor(team.getPathColor());
        loadAvatar();
    }

    /**
     * Shows the progress dialog for both loads; loadSearches shows none of its own. Results are
     * observed on the main thread and disposed with the activity.
     */
    private void loadTeam(String email) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Disposable d = SearchRepository.getSearchTeamDisposable(email)
                .subscribeOn(ThreadSchedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(this::onTeamLoaded, this::onTeamLoadError);
        disposables.add(d);
    }

    private void loadSearches(String idTeam) {
        Disposable d = SearchRepository.getSearchesByTeamDisposable(idTeam)
                .subscribeOn(ThreadSchedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(this::onSearchesLoaded, this::onSearchesLoadError);
        disposables.add(d);
    }

    /**
     * The list is stored even when empty, so it is not fetched again; an empty list leaves the
     * RecyclerView without an adapter.
     */
    private void showSearches(List<SarSearch> searches) {
        viewModel.searches = searches;
        if (searches.isEmpty()) return;
        RecyclerView rv = findViewById(R.id.rv2);
        SearchAdapter adapter = new SearchAdapter(searches);
        rv.setAdapter(adapter);
        // A one-column grid, so searches appear as a vertical list.
        rv.setLayoutManager(new GridLayoutManager(this, 1));
    }

    private class SearchAdapter extends RecyclerView.Adapter {
        private final List<SarSearch> searches;

        public SearchAdapter(List<SarSearch> searches) {
            this.searches = searches;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return searches == null ? 0 : searches.size();
        }


        @Override
        public SearchHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ViewGroup searchLayout = (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.sar_item, viewGroup, false);
            return new SearchHolder(searchLayout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSearch((SearchHolder) holder, position);
        }

        private void bindSearch(SearchHolder holder, int position) {
            SarSearch search = searches.get(position);
            holder.nameText.setText(search.getName());
            holder.descriptionText.setText(search.getDescription());
            holder.typeIcon.setVisibility(View.GONE);
            // Dates of zero or less show "---"; positive values are formatted in the device
            // locale's date-time style.
            holder.createdText.setText(search.getStartDate() > 0 ? DateFormat.getDateTimeInstance().format(search.getStartDate()) : "---");
            holder.endDateText.setText(getString(R.string.ending, search.getEndDate() > 0 ? DateFormat.getDateTimeInstance().format(search.getEndDate()) : "---"));
            // Clearing any pending Glide load and the old drawable stops a recycled row from
            // showing the previous search's picture.
            Glide.with(ActivitySarTeamProperties.this).clear(holder.mapImage);
            holder.mapImage.setImageDrawable(null);
            // Pictures from all targets are pooled. One is chosen at random on every bind, so the
            // same row can show a different picture after scrolling back.
            if (search.targets.size() > 0) {
                List<String> pictures = new ArrayList<>();
                for (SarTarget target : search.targets) {
                    pictures.addAll(target.getPictures());
                }
                if (!pictures.isEmpty()) {
                    int pos = new Random().nextInt(pictures.size());
                    Glide.with(ActivitySarTeamProperties.this)
                            .load(pictures.get(pos))
                            .diskCacheStrategy(DiskCache.FOR_LOCAL_FILES)
                            .apply(new ImageTransform().override((int) (Aplicacion.instance.config.density * 100), (int) (Aplicacion.instance.config.density * 100)))
                            .placeholder(R.drawable.placeholder)
                            .into(holder.mapImage);
                }
            }
        }

        /**
         * Holds the sar_item views; the checkbox is hidden here and the type icon in bindSearch,
         * since this list offers no selection or type.
         */
        private class SearchHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public TextView nameText;
            public TextView createdText;
            public AppCompatImageView typeIcon;
            public AppCompatImageView mapImage;
            public TextView descriptionText;
            private TextView endDateText;

            public SearchHolder(ViewGroup container) {
                super(container);
                checkBox = container.findViewById(R.id.cb);
                checkBox.setVisibility(View.GONE);
                nameText = container.findViewById(R.id.tv_name);
                createdText = container.findViewById(R.id.tv_creada);
                typeIcon = container.findViewById(R.id.iv_type2);
                mapImage = container.findViewById(R.id.im_mapa);
                descriptionText = container.findViewById(R.id.tv_desc);
                endDateText = container.findViewById(R.id.tv_end_data);
            }
        }
    }

    /**
     * Does nothing until a team is loaded, because the dialog starts from the team's current path
     * colour.
     */
    private void showColorPicker(View view) {
        if (viewModel.team == null) return;
        ColorPickerDialog colorPickerPopup = new ColorPickerDialog();
        colorPickerPopup.show(this, viewModel.team.getPathColor(), new ColorChangeListener(this), false);
    }

    /**
     * Each chosen colour updates the preview and the team at once and marks the team modified, so
     * exit will save.
     */
    private static class ColorChangeListener implements ColorPickerDialog.OnColorChangedListener {

        private final ActivitySarTeamProperties activity;

        public ColorChangeListener(ActivitySarTeamProperties activity) {
            this.activity = activity;
        }

        @Override
        public void onColorChanged(int color) {
            activity.colorPickerView.setBackgroundColor(color);
            activity.viewModel.team.setPathColor(color);
            activity.viewModel.modified = true;
        }

        @Override
        public void onCancel() {

        }
    }
}
