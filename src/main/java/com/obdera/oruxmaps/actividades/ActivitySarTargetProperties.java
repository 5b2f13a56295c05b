/*
 * Edits one target record: its name, description, lost and found date-times, a map coordinate and
 * a list of picture file paths. The record is either loaded by its uuid through SearchRepository
 * or created empty for the required search id. Most edits go into activity fields (pictures,
 * lostDate, foundDate, modified) and are written into the target only in exit, which saves it
 * through the app executor and returns it to the caller. Results with request code 999 are handled
 * as a picked image, which is copied into the pictures directory before addPicture shows it.
 * Results with request code 654 carry coordinates from ActivityMapSelectionPoint. In read-only
 * mode the coordinate, name, description, date and add-picture controls are disabled or hidden,
 * and swiping is off.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.ImageTransform;
import unnamed.LongKey;
import unnamed.DateTimePickerDialog;
import unnamed.AlertDialogBuilder;
import unnamed.DrawableUtils;
import unnamed.SearchRepository;

import unnamed.MediaItem;
import unnamed.CoordinateFormatter;
import unnamed.SafFileUtils;
import unnamed.DiskCache;
import unnamed.ThreadSchedulers;
import unnamed.MediaNoteEditor;
import unnamed.ListDialogBuilder;
import unnamed.DisposableGroup;
import unnamed.FileUtils;
import unnamed.Disposable;
import unnamed.MapSource;
import unnamed.MainScheduler;

public class ActivitySarTargetProperties extends MiSherlockFragmentActivity {

    /**
     * Working copy of the target's picture paths. PictureAdapter keeps its own parallel item list,
     * so every add or remove must change both lists at the same index to keep positions aligned.
     */
    public final List<String> pictures = new ArrayList<>();

    /**
     * Set by changes to coordinates, dates or pictures. Name and description edits do not set it;
     * exit compares their text against the target directly.
     */
    public boolean modified;
    public boolean readOnly;
    /**
     * Null means unset. exit stores it in the target as 0, and bindTarget reads any value of 0 or
     * less back as null.
     */
    public Date lostDate;
    public Date foundDate;
    public SarTarget target;

    public EditText nameInput;
    public EditText descriptionInput;
    public Button startButton;
    public Button endButton;
    public RecyclerView pictureList;
    public Button coordButton;
    /**
     * Holds the repository load subscription so onDestroy can drop it if the activity closes
     * before the load finishes.
     */
    public final DisposableGroup disposables = new DisposableGroup();

    // ---------- Lifecycle ----------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no views or target are bound in that case.
        if (finishIfAppNotStarted()) {
            return;
        }
        setContentView(R.layout.activity_sar_target_properties);
        setActionBarNoBack(getString(R.string.target));

        // The search id is required even when an existing target is loaded by uuid, although it is
        // only used to build a new target. A missing id throws and crashes the activity.
        String targetUuid = getIntent().getStringExtra("uuid");
        String searchUuid = getIntent().getStringExtra("idSearch");
        if (searchUuid == null) {
            throw new RuntimeException("idsearch!!");
        }
        // Must be read before loadTarget or bindTarget, because bindTarget and setupPictureList
        // both consult it.
        readOnly = getIntent().getBooleanExtra("noEditable", false);

        if (targetUuid != null) {
            loadTarget(targetUuid);
        } else {
            // A new target starts with empty name and description. If the user accepts without
            // typing or changing anything, exit finds nothing to save and cancels.
            bindTarget(new SarTarget(searchUuid, "", ""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked-image branch checks only that data is non-null, not resultCode. The progress
        // dialog shown here is dismissed later in addPicture.
        if (requestCode == 999 && data != null) {
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            // savePickedPicture runs on the app's mainExecutor and hands its result back through
            // runOnUiThread.
            Aplicacion.instance.mainExecutor.execute(() -> savePickedPicture(data));
        } else if (requestCode == 654) {
            if (resultCode == RESULT_OK && data != null) {
                double lat = data.getDoubleExtra("lat", 0d);
                double lon = data.getDoubleExtra("lon", 0d);
                // Element 2 of the formatted array is used as the button label, the same element
                // bindTarget uses.
                String coords = CoordinateFormatter.formatCoordinates(lat, lon, aplicacion.config.coordinatesFormat, MapSource.current(), null)[2];
                coordButton.setText(coords);
                // Coordinates go straight into the target object instead of a pending field.
                // Cancelling leaves them changed in memory, but only persistTarget saves the
                // target.
                target.setLocationLatCoordinates(lat);
                target.setLocationLonCoordinates(lon);
                modified = true;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reusing android.R.id.home for the cancel item makes onOptionsItemSelected treat it the
        // same as the action-bar home button.
        MenuItem menuItem1 = menu.add(Menu.NONE, android.R.id.home, Menu.NONE, R.string.cancel);
        // Id 100 is the accept item; onOptionsItemSelected routes it to exit.
        MenuItem menuItem2 = menu.add(Menu.NONE, 100, Menu.NONE, R.string.aceptar);
        menuItem1.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, Aplicacion.instance.config.iconTintColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem2.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, Aplicacion.instance.config.iconTintColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes the pending target load, so onTargetLoaded or onLoadError do not run
        // after the activity is destroyed.
        disposables.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (item.getItemId() == 100) {
            exit();
        }
        return false;
    }

    // ---------- UI handlers ----------
    public void setTimeStart(View view) {
        pickDateTime(startButton);
    }

    public void setTimeEnd(View view) {
        pickDateTime(endButton);
    }

    public void setCoordPosition(View view) {
        Intent intent = new Intent(this, ActivityMapSelectionPoint.class);
        intent.putExtra("type", 45);
        intent.putExtra("name", target.getName());
        // The chosen point comes back in onActivityResult under request code 654 as "lat" and
        // "lon" extras.
        startActivityForResult(intent, 654);
    }

    public void onClickNewTarget(View view) {
        MediaNoteEditor.pickImage(this, null);
    }

    public void cleanCoordinates(View view) {
        // A stored point of exactly 0,0 counts as having no location, so the prompt appears only
        // when some coordinate is set.
        if (target.getLocationLatCoordinates() != 0 || target.getLocationLonCoordinates() != 0) {
            new AlertDialogBuilder.Builder(this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.clan_coordinates)
                    .setPositiveButton(R.string.yes, (d, w) -> {
                        target.setLocationLatCoordinates(0);
                        target.setLocationLonCoordinates(0);
                        coordButton.setText(R.string.location_coordinates);
                        modified = true;
                    })
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
        }
    }

    // ---------- Target loading ----------
    public final void loadTarget(String targetUuid) {
        // The dialog is dismissed in onTargetLoaded or onLoadError, whichever the subscription
        // calls.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);

        // The repository is queried on a background scheduler and results are delivered on the
        // main scheduler, so bindTarget can touch views.
        Disposable subscription = SearchRepository.getSearchTargetDisposable(targetUuid)
                .subscribeOn(ThreadSchedulers.background())
                .observeOn(MainScheduler.get())
                .subscribe(this::onTargetLoaded, this::onLoadError);

        disposables.add(subscription);
    }

    public final void onTargetLoaded(SarTarget target) {
        dismissProgressDialog();
        bindTarget(target);
    }

    public final void onLoadError(Throwable error) {
        dismissProgressDialog();
        // target stays null after a failed load. exit checks for this and cancels instead of
        // saving.
        safeToast(R.string.error, 3);
    }

    // ---------- Binding ----------
    public final void bindTarget(SarTarget target) {
        // Views are looked up here rather than in onCreate, so none of the view fields are set
        // until a target is bound.
        this.target = target;
        pictures.clear();
        // Copying the paths keeps the target's own list untouched until exit replaces its
        // contents.
        pictures.addAll(target.getPictures());

        nameInput = findViewById(R.id.et_name);
        nameInput.setText(target.getName());
        descriptionInput = findViewById(R.id.et_descr);
        descriptionInput.setText(target.getDescription());

        coordButton = findViewById(R.id.bt_coord);
        // Only a stored point of 0,0 keeps the default button label, as in cleanCoordinates.
        if (target.getLocationLatCoordinates() != 0 || target.getLocationLonCoordinates() != 0) {
            String coords = CoordinateFormatter.formatCoordinates(target.getLocationLatCoordinates(), target.getLocationLonCoordinates(), aplicacion.config.coordinatesFormat, MapSource.current(), null)[2];
            coordButton.setText(coords);
        }
        // Dates are stored as epoch milliseconds, and values of 0 or less mean unset.
        lostDate = target.getLostDate() > 0 ? new Date(target.getLostDate()) : null;
        foundDate = target.getFoundDate() > 0 ? new Date(target.getFoundDate()) : null;

        startButton = findViewById(R.id.bt_start);
        startButton.setText(target.getLostDate() > 0 ? DateFormat.getDateTimeInstance().format(target.getLostDate()) : "---");
        endButton = findViewById(R.id.bt_end);
        endButton.setText(target.getFoundDate() > 0 ? DateFormat.getDateTimeInstance().format(target.getFoundDate()) : "---");

        pictureList = findViewById(R.id.coverflow2);
        setupPictureList(pictureList, pictures);
        // The coordinate, name, description, date and add-picture controls are disabled or hidden.
        // The picture list keeps its click handler to view pictures; it neither swipes nor deletes.
        if (readOnly) {
            findViewById(R.id.ll_coord).setVisibility(View.GONE);
            findViewById(R.id.tv_coord).setVisibility(View.GONE);
            nameInput.setEnabled(false);
            descriptionInput.setEnabled(false);
            startButton.setEnabled(false);
            endButton.setEnabled(false);
            findViewById(R.id.bt_new_target).setVisibility(View.GONE);
        }
    }

    public final void setupPictureList(RecyclerView list, List<String> paths) {
        // A horizontal strip of thumbnails; the swipe flags below make items leave vertically.
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        list.setVisibility(View.VISIBLE);
        list.setNestedScrollingEnabled(true);
        PictureAdapter pictureAdapter = new PictureAdapter(this, paths);
        pictureAdapter.setClickListener((v, position) -> showPictureOptions(paths, pictureAdapter, v, position));
        list.setAdapter(pictureAdapter);

        // Drag flags are 0 and swipe flags are UP or DOWN, so items are swiped vertically off the
        // strip. onMove forwards to the adapter's onItemMoved, which has an empty body.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                pictureAdapter.onItemMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured when the swipe completes. The dialog cannot be
                // cancelled, so one of its two buttons runs: either the item is removed, or its
                // swiped-away view is redrawn.
                final int position = viewHolder.getBindingAdapterPosition();
                new AlertDialogBuilder.Builder(ActivitySarTargetProperties.this)
                        .setType(3)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.confirma_borrado)
                        .setPositiveButton(R.string.yes, (dialogInterface, which) -> removePictureConfirmed(paths, position, pictureAdapter, dialogInterface, which))
                        .setNegativeButton(R.string.no, (dialogInterface, which) -> refreshPictureItem(pictureAdapter, position, dialogInterface, which))
                        .setCancelable(false)
                        .create()
                        .show();

            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        // The helper is attached only when editable, so read-only lists cannot be swiped.
        if (!readOnly) {
            itemTouchHelper.attachToRecyclerView(list);
        }
    }


    private void refreshPictureItem(PictureAdapter adapter, int position, DialogInterface dialogInterface, int which) {
        // Rebinding the item brings back the view that the swipe moved out of sight.
        adapter.notifyItemChanged(position);
    }

    private void removePictureConfirmed(List<String> pictures, int position, PictureAdapter adapter, DialogInterface dialogInterface, int which) {
        modified = true;
        // Both the working list and the adapter's items are cut at the same index, then the
        // adapter is told so it animates the removal.
        pictures.remove(position);
        adapter.removePicture(position);
        adapter.notifyItemRemoved(position);
    }

    public final void showPictureOptions(List<String> pictures, PictureAdapter adapter, View view, int position) {
        new ListDialogBuilder.Builder(this)
                .setTitle(R.string.options)
                .setItems(new String[]{getString(R.string.delete), getString(R.string.view)}, (d, w) -> onPictureOptionSelected(pictures, position, adapter, d, w))
                .create()
                .show();

    }

    public final void onPictureOptionSelected(List<String> pictures, int index, PictureAdapter adapter, DialogInterface dialogInterface, int which) {
        // Index 0 is "delete" and any other index is "view", matching the array order in
        // showPictureOptions. A read-only target keeps its pictures.
        if (which == 0) {
            if (readOnly) return;
            modified = true;
            pictures.remove(index);
            adapter.removePicture(index);
            adapter.notifyItemRemoved(index);
        } else {
            MediaItem mediaItem = new MediaItem(MediaItem.MediaType.IMAGEN, pictures.get(index), 0);
            // View opens the picture file at the chosen index through MediaItem as an image.
            mediaItem.loadAsync(null, this);
        }
    }

    // ---------- Dates ----------
    private void pickDateTime(Button button) {
        // Only the date argument of the listener is used; the other parameters are ignored.
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {
            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendar, Date date, int field, String shortMessage, String message, int days, int seconds,
                          String totalShortMessage, String totalMessage, int reference, int azimuthFrom, int azimuthTo,
                          int totalSeconds, String segmentMessage) {
                if (date != null) {
                    if (button == startButton) {
                        lostDate = date;
                    } else {
                        // The found date is checked against the current value in lostDate. When
                        // it is unset, any date passes. A new lost date is not checked against
                        // the found date.
                        if (lostDate != null && date.getTime() < lostDate.getTime()) {
                            safeToast(R.string.err_time, 3);
                            return;
                        } else {
                            foundDate = date;
                        }
                    }
                    // Reached only when the date is accepted. A rejected found date returns
                    // earlier and leaves the label, field and modified flag unchanged.
                    button.setText(DateFormat.getDateTimeInstance().format(date));
                    modified = true;

                }
            }

            @Override
            public void onClear() {
                // Clearing prompts only when the matching date is set, so clearing an empty field
                // does nothing.
                if (button == startButton) {
                    if (lostDate != null) {
                        promptResetDate(startButton);
                    }
                } else {
                    if (foundDate != null) {
                        promptResetDate(endButton);
                    }
                }
            }
        }
        );
        dateTimePickerDialog.setShowTime(true);
        // The picker opens on the current value for this button, or on the current time when none
        // is set.
        Date date = startButton == button ? lostDate : foundDate;
        if (date != null) {
            dateTimePickerDialog.setDate(date);
        } else {
            dateTimePickerDialog.setCalendar(Calendar.getInstance());
        }
        dateTimePickerDialog.show();
    }

    private void promptResetDate(Button button) {
        new AlertDialogBuilder.Builder(this)
                .setTitle(R.string.reset_date)
                .setMessage(R.string.ask_reset_date)
                .setType(3)
                .setPositiveButton(R.string.yes, (d, w) -> resetDate(button, d, w))
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    public final void resetDate(Button button, DialogInterface dialogInterface, int which) {
        if (button == startButton) {
            // modified is set only if a date was actually cleared, so confirming a reset on an
            // empty field changes nothing.
            if (lostDate != null) modified = true;
            lostDate = null;
        } else {
            if (foundDate != null) modified = true;
            foundDate = null;
        }
        // "---" is the same placeholder bindTarget uses for an unset date.
        button.setText("---");
    }

    private void exit() {
        // target is null while the load is still running or after it failed, so there is nothing
        // to save.
        if (target == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Saves when modified is set or the name or description text differs. For example, editing
        // only the description leaves modified false, but the text no longer equals
        // target.getDescription(), so the save proceeds.
        if (!(modified || !nameInput.getText().toString().equals(target.getName()) || !descriptionInput.getText().toString().equals(target.getDescription()))) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        target.setName(nameInput.getText().toString());
        target.setDescription(descriptionInput.getText().toString());
        // Null dates are stored as 0, which bindTarget reads back as unset.
        target.setLostDate(lostDate != null ? lostDate.getTime() : 0);
        target.setFoundDate(foundDate != null ? foundDate.getTime() : 0);
        // Replaces the contents of the target's own picture list in place with the working copy,
        // including removals and additions.
        target.getPictures().clear();
        target.getPictures().addAll(pictures);

        saveInBackground();
    }

    private void saveInBackground() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // persistTarget runs on the app executor and then returns to the UI thread through
        // runOnUiThread to dismiss the dialog and finish.
        aplicacion.mainExecutor.submit(this::persistTarget);
    }

    public final void persistTarget() {
        SearchRepository.saveTarget(target);
        runOnUiThread(this::returnResult);
    }

    public final void returnResult() {
        dismissProgressDialog();
        Intent intent = new Intent();
        // The "uuid" extra carries the whole target object, not its uuid string.
        intent.putExtra("uuid", target);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void savePickedPicture(Intent data) {
        String pathFile = null;
        Uri uri = data.getData();
        if (uri != null) {
            String[] fileNameExtension = FileUtils.splitFileName(uri);
            // The numbering starts after the current picture count and moves on until the file
            // name is free. For example, a target with id T and 2 pictures, whose split name gives
            // ".jpg" as element 1, tries T-pic-3.jpg, then T-pic-4.jpg if that exists. Element 1
            // is appended as is, or nothing when it is null.
            int seq = pictures.size() + 1;
            File outputFile;
            while (true) {
                outputFile = new File(Aplicacion.instance.config.picturesDir, target.getId() + "-pic-" + seq + (fileNameExtension == null || fileNameExtension[1] == null ? "" : fileNameExtension[1]));
                if (outputFile.exists()) {
                    seq++;
                } else {
                    break;
                }
            }
            // pathFile stays null when the result has no uri or the copy fails; addPicture then
            // shows an error toast.
            if (SafFileUtils.copyUriToFile(this, uri, outputFile)) {
                pathFile = outputFile.getAbsolutePath();
            }
        }
        final String finalPath = pathFile;
        runOnUiThread(() -> addPicture(finalPath));
    }

    public final void addPicture(String path) {
        // The copy can finish after the activity has closed. In that case nothing is touched,
        // including the progress dialog.
        if (isDestroyed() || isFinishing()) return;
        if (path == null) {
            safeToast(R.string.error, 3);
        } else {
            modified = true;
            pictures.add(path);
            PictureAdapter pictureAdapter = (PictureAdapter) pictureList.getAdapter();
            if (pictureAdapter != null) {
                pictureAdapter.addPicturePath(path);
                // Both lists were appended to, so the new item's index is pictures.size() - 1 in
                // each.
                pictureAdapter.notifyItemInserted(pictures.size() - 1);
            }

        }
        dismissProgressDialog();

    }

    /**
     * Callback PictureViewHolder uses to report a tapped item with its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Implemented by PictureAdapter and called from the swipe helper's onMove.
     */
    public interface OnItemMoveListener {
        void onItemMoved(int fromPosition, int toPosition);
    }


    /**
     * Builds one PictureItem per path from the list passed in, holding its own items list apart
     * from that list. Callers update both lists through removePicture and addPicturePath.
     */
    public class PictureAdapter extends RecyclerView.Adapter implements OnItemMoveListener {

        public final List<PictureItem> items;
        public final LayoutInflater mInflater;
        public OnItemClickListener clickListener;

        public PictureAdapter(Context context, List<String> pictures) {
            this.mInflater = LayoutInflater.from(context);
            this.items = pictures.stream().map(this::createItem).collect(Collectors.toList());
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
        }

        public void addPicturePath(String path) {
            items.add(new PictureItem(path, null));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void removePicture(int position) {
            items.remove(position);
        }

        public class PictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView imageView;
            public PictureItem item;

            // constructor
            public PictureViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                int position = getBindingAdapterPosition();
                // Clicks on a holder without a position, such as one being removed, are ignored.
                if (clickListener != null && position != RecyclerView.NO_POSITION)
                    clickListener.onItemClick(view, position);
            }
        }

        public final PictureItem createItem(String path) {
            return new PictureItem(path, null);
        }

        /**
         * An item's cached bitmap is shown if it has one; otherwise Glide loads the file path.
         * Using the file's last-modified time as the signature makes a replaced file at the same
         * path reload instead of coming from cache. The image is sized to 100 density-scaled
         * pixels per side.
         */
        public void bindPicture(PictureViewHolder holder, int position) {
            PictureItem pictureItem = items.get(position);
            holder.item = pictureItem;
            if (pictureItem.bitmap != null) {
                holder.imageView.setImageBitmap(pictureItem.bitmap);
            } else {

                File file = new File(pictureItem.path);
                Glide.with(ActivitySarTargetProperties.this)
                        .load(pictureItem.path)
                        .signature(new LongKey(file.lastModified()))
                        .diskCacheStrategy(DiskCache.DEFAULT)
                        .apply((new ImageTransform()).override(((int) (Aplicacion.instance.config.density * 100f)), (int) (Aplicacion.instance.config.density * 100f)))
                        .placeholder(R.drawable.placeholder)
                        .into(holder.imageView);

            }
        }

        public void unbindPicture(PictureViewHolder holder) {
            // Detaching drops the item's bitmap, so the next bind loads the picture again through
            // Glide.
            holder.item.bitmap = null;
        }

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.recyclerview_item, parent, false);
            return new PictureViewHolder(view);
        }

        public void setClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public class PictureItem {
            public String path;
            public Bitmap bitmap;

            public PictureItem(String path, Bitmap bitmap) {
                this.path = path;
                this.bitmap = bitmap;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPicture((PictureViewHolder) holder, position);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            unbindPicture((PictureViewHolder) holder);
        }
    }

}
