/*
 * Applies one set of edits to many waypoints at once. The ids arrive in the "ids" intent extra,
 * and the matching items are loaded on the app's executor together with a sorted, shortened list
 * of track names. Each value the user picks (type, description, folder, folder-tree path, date,
 * media, linked tracks) ticks its checkbox and is kept in the shared template item. On
 * confirmation, applyMassModification copies onto every loaded waypoint only the fields whose
 * checkbox is ticked, saves them through TrackRepository and closes. If no ids are passed, or none
 * match, the activity finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.api.format.RTFormat;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.DateTimePickerDialog;
import unnamed.FormatSpinnerAdapter;
import unnamed.CollectionUtils;
import unnamed.DrawableUtils;
import unnamed.WptTypeDialog;
import unnamed.TrackRepository;
import unnamed.IconEntry;
import unnamed.MediaItem;
import unnamed.TrackDbHelper;
import unnamed.MessageDialog;
import unnamed.MultiChoiceDialog;
import unnamed.PreferenceStore;
import unnamed.MediaNoteEditor;
import unnamed.Track;
import unnamed.RichTextEditors;
import unnamed.MapOverlayItem;
import unnamed.StringUtils2;
import unnamed.Waypoint;

public class ActivityWptMassMod extends MiSherlockFragmentActivity implements WptTypeDialog.OnTypeSelectedListener {
    /**
     * Request code that opens the track multi-choice dialog; 9898 opens the type dialog, 9999 the
     * confirmation and 898 the tree activity.
     */
    private static final int r_mapper = 12321;
    /**
     * Holds the values picked in the UI until they are applied: zoomLevel carries the type id, tag
     * the tree path, plus date and description.
     */
    public final MapOverlayItem template = new MapOverlayItem(null, 0, 0, 0d, 0d, 0, null, 0, null, null);
    /**
     * Track id to base name, with names cut to 25 characters; filled on the executor thread by
     * loadEntries.
     */
    public final HashMap<Long, String> nameById = new HashMap<>();
    /**
     * Sorted by name, ignoring case. Dialog row k maps back to entries.get(k), so this order must
     * not change between showing the dialog and reading the ids.
     */
    public final List<Map.Entry<Long, String>> entries = new ArrayList<>();

    public CheckBox typeCheck;
    public CheckBox descriptionCheck;
    public CheckBox folderCheck;
    public CheckBox treeFolderCheck;
    public CheckBox dateCheck;
    public CheckBox tracksCheck;
    public CheckBox extCheck;
    public Button typeButton;
    public Button layersButton;
    public EditText descriptionEdit;
    public RTEditText richDescriptionEdit;
    /**
     * Set from the "rt_desc_in" preference; only the matching description editor is created, and
     * the other field stays null.
     */
    public boolean useRichText = true;
    public FormatSpinnerAdapter folderSpinner;
    public MediaNoteEditor mediaHelper;
    /**
     * Stays null until the type dialog returns; applyMassModification then falls back to zoomLevel
     * 1.
     */
    public IconEntry selectedType;
    /**
     * Assigned on the UI thread by onEntriesLoaded once the background load finishes.
     */
    public List<MapOverlayItem> waypoints;
    /**
     * Ids picked in the track dialog; the first one becomes every waypoint's sourceId.
     */
    public Long[] trackIds;
    public FolderListener folderListener;

    public interface FolderListener {
        void onFolderPicked(final String path);
    }

    private void showHelp() {
        MessageDialog.fromResources(R.string.qa_orux_help, R.string.mass_mod_h, false).show(getSupportFragmentManager(), "creator", true);
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then runs the load off the UI thread;
     * loadEntries dismisses the dialog itself.
     */
    private void loadItems(final long[] changedSelection) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Runnable r = () -> loadEntries(changedSelection);
        aplicacion.mainExecutor.submit(r);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips all view setup below.
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.activity_mass_mod_wpt);
        SharedPreferences sp = PreferenceStore.getPreferences(aplicacion.config.prefsName);
        useRichText = sp.getBoolean("rt_desc_in", true);
        mediaHelper = new MediaNoteEditor(this);
        typeCheck = findViewById(R.id.Cb_tipo);
        descriptionCheck = findViewById(R.id.Cb_descr);
        folderCheck = findViewById(R.id.Cb_folder);
        treeFolderCheck = findViewById(R.id.Cb_tree_folder);
        dateCheck = findViewById(R.id.Cb_date);
        tracksCheck = findViewById(R.id.Cb_tracks);
        extCheck = findViewById(R.id.Cb_ext);
        setActionBarNoBack(getString(R.string.wpt_massmod2));
        // Whichever editor is active, giving it focus ticks the description checkbox.
        if (useRichText) {
            richDescriptionEdit = RichTextEditors.create(this);
            richDescriptionEdit.setOnFocusChangeListener((v, hasFocus) -> onDescriptionFocus(v, hasFocus));
        } else {
            descriptionEdit = findViewById(R.id.Et_descr);
            descriptionEdit.setOnFocusChangeListener((v, hasFocus) -> onEditDescriptionFocus(v, hasFocus));
            findViewById(R.id.Et_descrf).setVisibility(View.VISIBLE);
        }
        typeButton = findViewById(R.id.Sp_TipoWpt);
        typeButton.setOnClickListener(v -> onTypeClick(v));
        layersButton = findViewById(R.id.Bt_selelect_layers);
        layersButton.setOnClickListener(v -> onLayersClick(v));
        String[] folders = StringUtils2.getFolderLabels();
        AmazingSpinner spinner = findViewById(R.id.Sp_folder);
        folderSpinner = new FormatSpinnerAdapter(spinner, folders, 0);
        folderSpinner.setOnItemSelectedListener(position -> onFolderSelected(position));
        long[] changedSelection = getIntent().getLongArrayExtra("ids");
        // A missing or empty id array closes the screen. finish() does not stop the lines below,
        // so the listeners are still wired.
        if (changedSelection != null && changedSelection.length > 0) {
            loadItems(changedSelection);
        } else {
            finish();
        }
        // The pick button and the path text share one listener, and both open the tree activity.
        View.OnClickListener listener = v -> onPickTree(v);
        findViewById(R.id.bt_pick).setOnClickListener(listener);
        TextView tree = findViewById(R.id.Et_folder_tree);
        tree.setOnClickListener(listener);
        // The callback captures the tree TextView so the chosen path can be shown in it.
        folderListener = path -> applyFolderTree(tree, path);
    }

    private void onDescriptionFocus(View v, boolean hasFocus) {
        descriptionCheck.setChecked(true);
    }

    private void onEditDescriptionFocus(View v, boolean hasFocus) {
        descriptionCheck.setChecked(true);
    }

    private void onTypeClick(View v) {
        showRequestDialog(9898);
    }

    private void onLayersClick(View v) {
        showRequestDialog(r_mapper);
    }

    private void onFolderSelected(int position) {
        folderCheck.setChecked(true);
    }

    /**
     * Gathers the distinct non-null tags of the loaded waypoints and offers them to the tree
     * activity; its answer comes back in onActivityResult under 898.
     */
    private void onPickTree(View v) {
        HashSet<String> paths = new HashSet<>();
        if (waypoints != null) {
            for (final MapOverlayItem t : waypoints) {
                if (t.tag != null) {
                    paths.add(t.tag);
                }
            }
        }
        Intent i = new Intent(this, ActivityTreeDialog.class);
        i.putStringArrayListExtra("tree", new ArrayList<>(paths));
        startActivityForResult(i, 898);
    }

    private void showRequestDialog(final int reqCode) {
        if (reqCode == 9999) {
            MessageDialog nv = MessageDialog.fromText(null, getString(R.string.confirma_modificacion), true, 3);
            nv.setOnConfirm(() -> applyChanges());
            nv.show(getSupportFragmentManager(), "creator", true);

        } else if (reqCode == r_mapper) {
            // Every box starts unchecked, so an earlier pick is not pre-selected; onTracksSelected
            // replaces trackIds as a whole.
            boolean[] checked = new boolean[entries.size()];
            String[] items = entries.stream().map(entry -> entry.getValue()).collect(Collectors.toList()).toArray(new String[0]);
            MultiChoiceDialog.show(this, getString(R.string.selec_tracks), items, checked, true, true, (names, values) -> onTracksSelected(names, values));
        } else if (reqCode == 9898) {
            WptTypeDialog.show(getSupportFragmentManager(), "wpts", true);
        }
    }

    /**
     * applyMassModification runs on the executor and itself dismisses the dialog and finishes the
     * activity.
     */
    private void applyChanges() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.mainExecutor.submit(() -> applyMassModification());
    }

    /**
     * Runs on the UI thread. A result that arrives after the activity is gone is dropped; an empty
     * result closes the screen.
     */
    public final void onEntriesLoaded(ArrayList<MapOverlayItem> result) {
        if (!destroyed && !isFinishing()) {
            if (result.isEmpty()) {
                finish();
            } else {
                waypoints = result;
            }
        }
    }

    /**
     * Runs on the executor. It fetches the waypoints for the ids, then loads every track and
     * shortens long names; a 30-character name keeps its first 25. A repeated track id overwrites
     * the earlier name. The progress dialog is dismissed before the result is posted to the UI
     * thread.
     */
    public final void loadEntries(final long[] changedSelection) {
        List<Long> initSelection = new ArrayList<>(changedSelection.length);
        for (long k : changedSelection) {
            initSelection.add(k);
        }
        ArrayList<MapOverlayItem> result = TrackRepository.findTracks(initSelection, false);
        ArrayList<Track> allTracks = TrackDbHelper.loadAllTracks(false, false);
        for (Track track : allTracks) {
            if (track.getBaseName().length() > 25) {
                track.setBaseName(track.getBaseName().substring(0, 25));
            }
            nameById.put(track.trackId, track.getBaseName());
        }
        entries.addAll(nameById.entrySet());
        entries.sort((lhs, rhs) -> compareEntriesByValue(lhs, rhs));
        dismissProgressDialog();
        runOnUiThread(() -> onEntriesLoaded(result));
    }

    /**
     * Called through folderListener. It ticks the tree checkbox, shows the path and stores it in
     * template.tag for later copying.
     */
    public final void applyFolderTree(TextView tree, final String path) {
        treeFolderCheck.setChecked(true);
        tree.setText(path);
        template.tag = path;
    }

    /**
     * Example: options {true,false,true} gives the button text items[0] and items[2] on separate
     * lines, and trackIds holds the keys of entries 0 and 2. Choosing nothing still ticks the
     * checkbox, with an empty trackIds.
     */
    public final void onTracksSelected(String[] items, boolean[] options) {
        String names = IntStream.range(0, options.length).filter(k -> options[k]).mapToObj(k -> items[k]).collect(Collectors.joining("\n"));
        trackIds = IntStream.range(0, options.length).filter(k -> options[k]).mapToObj(k -> getTrackIdAt(k)).toArray(value -> new Long[value]);
        layersButton.setText(names);
        tracksCheck.setChecked(true);
    }

    public final Long getTrackIdAt(int k) {
        return entries.get(k).getKey();
    }

    /**
     * The description is read and trimmed even when its box is unticked, but it is copied only
     * when ticked. With no box ticked, nothing is saved; the dialog still closes and the activity
     * still finishes.
     */
    public final void applyMassModification() {
        if (useRichText) {
            template.setDescription(richDescriptionEdit.getText(RTFormat.HTML).trim());
        } else {
            template.setDescription(descriptionEdit.getText().toString().trim());
        }
        if (selectedType != null) {
            template.zoomLevel = selectedType.typeId;
        } else {
            template.zoomLevel = 1;
        }
        List<MapOverlayItem> items = new ArrayList<>();
        List<Long> tracksNew = new ArrayList<>();
        boolean fType = typeCheck.isChecked();
        boolean fDesc = descriptionCheck.isChecked();
        boolean fExt = extCheck.isChecked();
        boolean fTracks = tracksCheck.isChecked();
        boolean fFolder = folderCheck.isChecked();
        boolean fTree = treeFolderCheck.isChecked();
        boolean fDate = dateCheck.isChecked();
        if (fType || fDesc || fExt || fTracks || fFolder || fDate || fTree) {
            // Label and value arrays run in parallel, so the spinner position picks the stored
            // folder value. That value is written through setName.
            String folderName = StringUtils2.getFolderValues()[folderSpinner.getSelectedPosition()];
            for (MapOverlayItem w : waypoints) {
                // Clears the cached bitmap and, for a Waypoint, its customIcon; the type itself is
                // written as zoomLevel.
                if (fType) {
                    w.bitmap = null;
                    w.zoomLevel = template.zoomLevel;
                    if (w instanceof Waypoint) {
                        Waypoint wp = (Waypoint) w;
                        wp.customIcon = null;
                    }
                }
                // An empty description, an empty media list or a null date leaves the existing
                // value in place, so ticking a box alone clears nothing. The tree tag is copied as
                // it stands, even when null.
                if (fDesc && !template.getDescription().isEmpty()) w.setDescription(template.getDescription());
                if (fExt && !mediaHelper.getItems().isEmpty()) w.addItems(mediaHelper.getItems());
                if (fFolder) w.setName(folderName);
                if (fDate && template.date != null) w.date = template.date;
                if (fTree) w.tag = template.tag;
                items.add(w);
            }
            // Given tracks, every item points to the first id and all ids are linked afterwards.
            // Given none, sourceId becomes -1 and the items' track links are removed.
            if (fTracks) {
                if (trackIds != null && trackIds.length > 0) {
                    tracksNew.addAll(CollectionUtils.asList(trackIds));
                    for (MapOverlayItem item : items) {
                        item.sourceId = trackIds[0];
                    }
                } else {
                    for (MapOverlayItem item : items) {
                        item.sourceId = -1L;
                    }
                    TrackRepository.removeTrackIds(items);
                }
            }
            // Saves every item collected in the loop, whichever fields changed.
            TrackRepository.updateTracks(items);
            if (!tracksNew.isEmpty()) {
                TrackRepository.updateTrackLinks(items, tracksNew);
            }
        }
        dismissProgressDialog();
        finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing intent or missing "path" extra becomes "", which still reaches the listener
        // when the result is OK.
        if (requestCode == 898) {
            if (resultCode == RESULT_OK && folderListener != null) {
                String path = data != null ? data.getStringExtra("path") : "";
                folderListener.onFolderPicked(path != null ? path : "");
            }
        } else {
            mediaHelper.onActivityResult(requestCode, data, null);
            extCheck.setChecked(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item ids 3 (help), 1 (cancel) and 2 (confirm) are matched in onOptionsItemSelected.
        menu.add(0, 3, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every branch returns false.
        switch (item.getItemId()) {
            case 2:
                showRequestDialog(9999);
                return false;
            case 1:
                finish();
                return false;
            case 3:
                showHelp();
                return false;
            default:
                return false;
            case android.R.id.home:
                // finishes and still asks for the confirmation
                finish();
                showRequestDialog(9999);
                return false;
        }
    }

    /**
     * Callback from WptTypeDialog; the entry's typeId becomes zoomLevel when the changes are
     * applied.
     */
    @Override
    public void onWptTypeSelected(IconEntry entry) {
        selectedType = entry;
        typeButton.setText(entry.name);
        typeCheck.setChecked(true);
    }

    /**
     * Media picked here stays in mediaHelper and is added to the waypoints only if the media box
     * is ticked.
     */
    public void onClickAddPhoto(final View v) {
        mediaHelper.addImage();
    }

    public void onClickAddAudio(final View v) {
        mediaHelper.addAudio();
    }

    public void onClickAddVideo(final View v) {
        mediaHelper.addVideo();
    }

    public void onClickAddText(final View v) {
        // Starts the text dialog with an empty TEXT item.
        mediaHelper.showTextDialog(new MediaItem(MediaItem.MediaType.TEXTO, "", 0));
    }

    /**
     * The view passed in must be a Button, because the chosen date is written back as its label.
     */
    public void setTime(View view) {
        final DateTimePickerDialog ct = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendar, Date date, int year, String nowString, String lowString, int nowLowId, int nowId, String txtCustomNow, String txtCustomLow, int yStart, int monthStart, int dayStart, int hourStart, String currentSelect) {
                // Only a non-null date ticks the date box and is stored; it is shown in the
                // default locale's date-time format.
                if (date != null) {
                    dateCheck.setChecked(true);
                    template.date = date;
                    DateFormat formater = DateFormat.getDateTimeInstance();
                    ((Button) view).setText(formater.format(template.date));
                }
            }
        });
        ct.setShowTime(true);
        ct.setDate(Calendar.getInstance());
        ct.show();
    }

    /**
     * Sort order for entries: names compared ignoring case. List.sort is stable, so equal names
     * keep their HashMap iteration order.
     */
    private static int compareEntriesByValue(Map.Entry<Long, String> lhs, Map.Entry<Long, String> rhs) {
        return lhs.getValue().compareToIgnoreCase(rhs.getValue());
    }

}
