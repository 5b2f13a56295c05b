/*
 * Edits the look and the tags of one PolylineShape that the application hands over under
 * "segment_to_edit", and finishes at once if no such shape is there. onCreate takes the shape and
 * any extra folder names, then initViews copies the shape's colours, fill flag, width, name,
 * description, folder label, tag values and media items into the widgets. The colour listeners and
 * onActivityResult update the ColorValue holders and the folder label as the user picks values.
 * Apart from the folder label, which onActivityResult writes straight onto the shape, widget
 * values reach the shape only when the accept item runs saveSegment, which changes the same object
 * in place before finishing with RESULT_OK.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.att.preference.colorpicker.a;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.api.format.RTFormat;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import unnamed.DrawableUtils;
import unnamed.FormatSpinnerAdapter;
import unnamed.MapOverlayItem;
import unnamed.MediaItem;
import unnamed.MediaItem.MediaType;
import unnamed.MediaNoteEditor;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.RichTextEditors;
import unnamed.SegmentState;
import unnamed.SegmentState.HighwayTag;
import unnamed.SegmentState.SurfaceTag;
import unnamed.SegmentState.TrackTypeTag;

public class ActivityTrackSegmentCreation extends MiSherlockFragmentActivity {

    /**
     * The shape being edited. saveSegment and onActivityResult write into this same object, and no
     * copy is made here.
     */
    public PolylineShape segment;
    public EditText nameEdit, descriptionEdit;
    public TextView folderTreeView;
    public View strokeColorView, fillColorView;
    public SwitchCompat fillSwitch;
    public FormatSpinnerAdapter widthSpinner;
    /**
     * Working colours: initViews seeds them from the shape, the picker listeners overwrite them,
     * and only saveSegment copies them back, so a colour picked before cancelling is dropped.
     */
    public final ColorValue strokeColor = new ColorValue(), fillColor = new ColorValue();
    /**
     * Starts as filled && closed in initViews and is forced true by FillColorListener. saveSegment
     * reads the switch itself, not this flag.
     */
    public final ToggleState fillEnabled = new ToggleState();


    public MaterialButtonToggleGroup oneToggleGroup, footToggleGroup, bikeToggleGroup;
    public FormatSpinnerAdapter highwaySpinner, surfaceSpinner, trackTypeSpinner;
    public HighwayTag[] highwayValues;
    public SurfaceTag[] surfaceValues;
    public TrackTypeTag[] trackTypeValues;
    /**
     * Read from the rt_desc_in preference in onCreate before initViews, and decides which
     * description editor is created, filled and read back.
     */
    public boolean richTextEnabled = true;
    public RTEditText richDescriptionEdit;
    public MediaNoteEditor controller;
    /**
     * Folder names handed over under kml_folders, added to the choices that openTreeDialog offers.
     */
    public HashSet folderNames = new HashSet();
    /**
     * Widths as plain numbers, not yet scaled by density, in the same order as the entries shown
     * by widthSpinner, so spinner index i maps to widthValues[i].
     */
    public String[] widthValues;



    private void onPostInit() {

    }

    private void onExtraAction() {
    }

    public static class ColorValue {
        // Clase auxiliar para subclases anonimas para referirnos al colorpoint (ya que es final y podemos cambiarle el valor)
        public int value;
    }

    public static class ToggleState {
        // Ídem
        public boolean enabled;
    }

    /**
     * Copies every widget value onto segment. With a null segment it only finishes the activity.
     * The caller finishes the activity afterwards in the normal case.
     */
    private void saveSegment() {

        if (segment == null) {
            finish();
            return;
        }

        segment.setName(nameEdit.getText().toString());

        if (richTextEnabled) {
            segment.setDescription(richDescriptionEdit.getText(RTFormat.HTML));
        } else {
            segment.setDescription(descriptionEdit.getText().toString());
        }
        boolean fill = fillSwitch.isChecked();
        segment.filled = fill;
        segment.strokeColor = strokeColor.value;

        // With fill switched off only the filled flag is cleared, and the shape keeps its earlier
        // fillColor.
        if (fill) {
            segment.fillColor = fillColor.value;
        }
        // Example: the entry "4" at density 2.0 gives strokeWidth 8.0, and initViews divides by
        // density again to find that entry.
        int sel = widthSpinner.getSelection();
        segment.strokeWidth = (Float.parseFloat(widthValues[sel])) * aplicacion.config.density;

        // Implementamos OSM tags
        int one = 0, bike = 0, foot = 0;

        // Each toggle group is stored as 1 for yes, -1 for no and 0 when na or nothing is checked,
        // the reverse of checkToggleGroup.
        if (oneToggleGroup.getCheckedButtonId() == R.id.yes) {
            one = 1;
        } else if ((oneToggleGroup.getCheckedButtonId() == R.id.no)) {
            one = -1;
        }

        if (footToggleGroup.getCheckedButtonId() == R.id.yes) {
            foot = 1;
        } else if ((footToggleGroup.getCheckedButtonId() == R.id.no)) {
            foot = -1;
        }

        if (bikeToggleGroup.getCheckedButtonId() == R.id.yes) {
            bike = 1;
        } else if ((bikeToggleGroup.getCheckedButtonId() == R.id.no)) {
            bike = -1;
        }

        // The spinner selection index is used directly as an index into each enum's values()
        // array, matching the display-name lists the spinners were built from in initViews.
        final HighwayTag hw = highwayValues[highwaySpinner.getSelection()];
        final SurfaceTag surface = surfaceValues[surfaceSpinner.getSelection()];
        final TrackTypeTag trackType = trackTypeValues[trackTypeSpinner.getSelection()];


        // A SegmentState is attached only when at least one tag differs from its default. With
        // every toggle at na and every spinner on unclassified, any earlier state is removed, so a
        // null styleHolder means the shape has no tags.
        if (one != 0 || bike != 0 || foot != 0 || hw != HighwayTag.unclassified || trackType != TrackTypeTag.unclassified || surface != SurfaceTag.unclassified) {
            SegmentState ss = new SegmentState();
            ss.setBike(bike);
            ss.setFoot(foot);
            ss.setOne(one);
            ss.setHighway(hw);
            ss.setTrackType(trackType);
            ss.setSurface(surface);
            segment.styleHolder = ss;
        } else {
            segment.styleHolder = null;

        }

        // Hands the media items held by controller, which initViews loaded from the shape, to the
        // shape through setExcludedItems.
        segment.setExcludedItems(controller.getItems());
    }


    /**
     * Receives the chosen stroke colour, shows it on the swatch and keeps it in strokeColor until
     * saveSegment.
     */
    public class StrokeColorListener implements a.a_2 {
        @Override
        public void b() {
        }

        @Override
        public void a(int color) {
            strokeColorView.setBackgroundColor(color);
            strokeColor.value = color;
        }
    }

    /**
     * Picking a fill colour also turns the fill switch on, and onFillSwitchChanged then enables
     * the fill swatch.
     */
    public class FillColorListener implements a.a_2 {
        @Override
        public void b() {
        }

        @Override
        public void a(int color) {
            fillColorView.setBackgroundColor(color);
            fillColor.value = color;
            fillEnabled.enabled = true;
            fillSwitch.setChecked(true);
        }
    }

    /**
     * Selects the first index whose element is the very same object as value, which is enough for
     * enum constants. When nothing matches, the spinner keeps its current selection.
     */
    public final void selectSpinnerItem(FormatSpinnerAdapter spinner, Object[] list, Object value) {

        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Gathers the distinct folder labels used by the overlay's markers and segments, this
     * segment's own label and folderNames. The HashSet drops duplicates, so the list order is
     * unspecified. The chosen path comes back in onActivityResult under request code 898.
     */
    public final void openTreeDialog(View view) {
        if (segment == null || segment.overlay == null) return;

        HashSet set = new HashSet();

        Iterator<MapOverlayItem> ite = segment.overlay.getMarkers().iterator();
        Iterator<PolylineShape> teitor = segment.overlay.getSegments().iterator();

        while (ite.hasNext()) {
            final MapOverlayItem uo = ite.next();
            if (uo.tag != null) {
                set.add(uo.tag);
            }
        }

        while (teitor.hasNext()) {
            final PolylineShape uo = teitor.next();
            if (uo.label != null) {
                set.add(uo.label);
            }
        }

        if (segment.label != null) set.add(segment.label);

        set.addAll(folderNames);

        Intent i = new Intent(this, ActivityTreeDialog.class);
        i.putStringArrayListExtra("tree", new ArrayList(set));
        startActivityForResult(i, 898);
    }

    /**
     * Only enables or disables the fill swatch. Whether fill is on is read from the switch in
     * saveSegment.
     */
    public final void onFillSwitchChanged(CompoundButton compoundButton, boolean b) {
        fillColorView.setEnabled(b);
    }

    public final void onStrokeColorClick(View view) {
        // Launch dialog
        a cluez = new a();
        // The chosen colour comes back through StrokeColorListener.a.
        cluez.k(this, segment.strokeColor, new StrokeColorListener(), false);
    }

    public final void onFillColorClick(View view) {
        // Launch dialog
        a cluez = new a();
        cluez.k(this, segment.fillColor, new FillColorListener(), false);
    }

    /**
     * Reverse of the encoding in saveSegment: 1 checks yes, -1 checks no, and 0 or any other value
     * checks na.
     */
    public final void checkToggleGroup(MaterialButtonToggleGroup g, int value) {

        switch (value) {
            default:
            case 0:
                g.check(R.id.na);
                break;
            case 1:
                g.check(R.id.yes);
                break;
            case -1:
                g.check(R.id.no);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean handled = false;
        // 898 is the code openTreeDialog uses, and any other code goes to controller. A cancelled
        // tree dialog leaves the label as it was, while an OK result with no data sets it to an
        // empty string.
        if (requestCode == 898) {
            handled = true;
            if (resultCode == RESULT_OK) {
                segment.label = data == null ? "" : data.getStringExtra("path");
                folderTreeView.setText(segment.label != null ? segment.label : "");

            }
        }

        if (!handled) {
            // Probably come from controller
            if(segment == null) return;
            controller.onActivityResult(requestCode, data, null);
        }
    }

    public void onClickAddAudio(View v) {
        controller.addAudio();
    }

    public void onClickAddPhoto(View v) {
        controller.addImage();
    }

    public void onClickAddText(View v) {
        controller.showTextDialog(new MediaItem(MediaType.TEXTO, "", 0));
    }

    public void onClickAddVideo(View v) {
        controller.addVideo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.activity_trackseg_properties);
        richTextEnabled = PreferenceStore.getPreferences(aplicacion.config.preferencesName).getBoolean("rt_desc_in", true);
        controller = new MediaNoteEditor(this);
        setActionBarNoBack(getString(R.string.seg_prop));
        // If the object under segment_to_edit is missing or is not a PolylineShape, the activity
        // finishes without building any views.
        Object o = aplicacion.removeExtra("segment_to_edit");
        Object o_folder = aplicacion.removeExtra("kml_folders");

        if (o instanceof PolylineShape) {
            segment = (PolylineShape) o;
            if (o_folder instanceof HashSet) {
                folderNames.addAll((HashSet) o_folder);
            }
            onPostInit();
            initViews();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (cancel) and 2 (accept) are the ones matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.cancel).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.config.iconTint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.aceptar).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.iconTint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // handle button clicks
            case 2:
                // Accept saves before finishing. Cancel and home finish without saving, although a
                // folder label picked earlier is already on the shape.
                this.saveSegment();
                setResult(RESULT_OK);
                finish();
                break;

            case 1:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case 3:
                onExtraAction();
                break;

            case android.R.id.home: {
                finish();
                break;
            }
        }
        return false;
    }

    /**
     * Needs segment to be set. It binds every widget and fills it from the shape, and saveSegment
     * later reads the same widgets back.
     */
    public final void initViews() {

        strokeColorView = findViewById(R.id.color_picker_view_stroke);
        fillColorView = findViewById(R.id.color_picker_view_fill);
        fillColorView.setBackgroundTintList(null);
        strokeColorView.setBackgroundTintList(null);


        fillSwitch = (SwitchCompat) findViewById(R.id.Sw_fill);
        nameEdit = (EditText) findViewById(R.id.Et_name);
        descriptionEdit = (EditText) findViewById(R.id.Et_descr);
        // With rich text on, the description is edited in an RTEditText from RichTextEditors.
        // Otherwise the plain field container Et_descrf is made visible.
        if (richTextEnabled) {
            richDescriptionEdit = RichTextEditors.create(this);
        } else {
            findViewById(R.id.Et_descrf).setVisibility(View.VISIBLE);
        }

        View.OnClickListener ocl = this::openTreeDialog;
        findViewById(R.id.bt_pick).setOnClickListener(ocl);
        folderTreeView = (TextView) findViewById(R.id.Et_folder_tree);
        folderTreeView.setOnClickListener(ocl);
        widthSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_p_w), getResources().getStringArray(R.array.entries_list_grueso), 0);


        strokeColor.value = segment.strokeColor;
        fillColor.value = segment.fillColor;
        // Fill applies only to closed shapes. An open shape hides the fill row, disables the
        // switch and starts with fill off even if filled is set.
        boolean isv = segment.closed;
        fillEnabled.enabled = segment.filled && isv;

        fillSwitch.setEnabled(isv);
        findViewById(R.id.ll_fill).setVisibility(isv ? View.VISIBLE : View.GONE);
        nameEdit.setText(segment.getNameOrEmpty());

        if (richTextEnabled) {
            richDescriptionEdit.setRichTextEditing(true, segment.getDescription().trim());
        } else {
            descriptionEdit.setText(segment.getDescription().trim());
        }
        folderTreeView.setText(segment.label != null ? segment.label : "");

        // The switch is set before its listener is attached, so the initial state does not call
        // onFillSwitchChanged.
        fillSwitch.setChecked(fillEnabled.enabled);
        fillSwitch.setOnCheckedChangeListener(this::onFillSwitchChanged);

        strokeColorView.setBackgroundColor(strokeColor.value);
        // A zero fill colour leaves the swatch with its layout background.
        if (fillColor.value != 0) fillColorView.setBackgroundColor(fillColor.value);

        strokeColorView.setOnClickListener(v -> onStrokeColorClick(v));
        fillColorView.setOnClickListener(v -> onFillColorClick(v));

        widthValues = getResources().getStringArray(R.array.entries_list_grueso_val);
        // Reverses the density scaling done in saveSegment and truncates: 8.0 at density 2.0 gives
        // 4. If no entry equals the result, index 3 is preselected.
        int wi = (int) (segment.strokeWidth / aplicacion.config.density);
        int wis = 3;
        for (int i = 0; i < widthValues.length; i++) {
            if (wi == Integer.parseInt(widthValues[i])) {
                wis = i;
                break;
            }
        }
        widthSpinner.setSelection(wis);

        // OSM tags
        oneToggleGroup = (MaterialButtonToggleGroup) findViewById(R.id.mstb_one);
        footToggleGroup = (MaterialButtonToggleGroup) findViewById(R.id.mstb_foot);
        bikeToggleGroup = (MaterialButtonToggleGroup) findViewById(R.id.mstb_bike);

        highwayValues = unnamed.SegmentState.HighwayTag.values();
        String[] adapHw = unnamed.SegmentState.HighwayTag.unclassified.getDisplayNames();
        highwaySpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_highway), adapHw, 0);
        surfaceValues = unnamed.SegmentState.SurfaceTag.values();
        String[] surAdap = unnamed.SegmentState.SurfaceTag.unclassified.getDisplayNames();
        surfaceSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_surface), surAdap, 0);
        trackTypeValues = unnamed.SegmentState.TrackTypeTag.values();
        String[] trktypeAdap = unnamed.SegmentState.TrackTypeTag.unclassified.getDisplayNames();
        trackTypeSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_tracktype), trktypeAdap, 0);

        // Without a SegmentState, the toggle groups and tag spinners keep their initial state.
        final SegmentState ss = segment.styleHolder;
        if (ss != null) {
            checkToggleGroup(oneToggleGroup, ss.getOne());
            checkToggleGroup(footToggleGroup, ss.getFoot());
            checkToggleGroup(bikeToggleGroup, ss.getBike());
            selectSpinnerItem(highwaySpinner, highwayValues, ss.getHighway());
            selectSpinnerItem(surfaceSpinner, surfaceValues, ss.getSurface());
            selectSpinnerItem(trackTypeSpinner, trackTypeValues, ss.getTrackType());
        }

        findViewById(R.id.Ll_extensions).setVisibility(View.VISIBLE);
        // Loads the shape's media items into controller. The add buttons extend them, and
        // saveSegment reads them back.
        controller.replaceAll(segment.getMediaItems());

    }

}
