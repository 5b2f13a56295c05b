/*
 * Bottom-sheet map tool that draws shapes into the overlay held in item and saves the result as a
 * track. show2 builds the panel, restores stroke width, stroke colour and fill colour from
 * preferences, and wires each button to a handler. The tool picker's index is kept in shapeType
 * and passed to the overlay with setMode. Touch callbacks project screen positions through host
 * and forward them to the overlay, except mode 7, which opens a property editor for the objects
 * under the touch. Saving runs on the application's mainExecutor and returns to the UI thread
 * before the panel closes.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.misviews.MyImageButtonView;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

public class RegularPolygonTool extends BottomSheetPanel
        implements MapToolListener,
        MapEventListener {
    public RegularPolygonTool(ActivityMap2 activity, MapHost host, MapContext ctx) {
        super(host, ctx);
        this.activity = activity;
    }

    public final ActivityMap2 activity;

    /**
     * Assigned in show2, so onLocationChanged needs show2 to have run first.
     */
    public TextView coordinatesView;
    /**
     * Index picked in the tool dialog, used to index both the icon array and the label array built
     * in show2. It starts at 0, matching the title set there.
     */
    public int shapeType;
    public ImageButton typeButton;
    /**
     * Mirrors the current fill colour so the fill picker opens on it; applyFillColor keeps it up
     * to date.
     */
    public int fillColor;

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public boolean isZoomable() {
        return true;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public void onMove(float x, float y) {
        // The host projects screen coordinates into map coordinates before the overlay sees them.
        final int[] loc = host.projectPoints((int) x, (int) y, null);
        ((TrackOverlay) item).onTouchStart(loc);
    }

    @Override
    public void onDrag(float oldx, float oldy, float newx, float newy) {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public int getPeekHeight() {
        // 76 dp converted to pixels, e.g. 152 px at density 2.
        return (int) (76 * Aplicacion.instance.config.density);
    }

    @Override
    public boolean canDraw() {
        // Drawing is blocked while the overlay is measuring.
        return !((TrackOverlay) item).isMeasuring();
    }

    @Override
    public boolean onTouchUp(boolean wasDragging, float x1, float y1, float xVel, float yVel) {
        // Only a plain tap during measuring is consumed (true). Drags, and any tap outside
        // measuring, return false to the caller.
        if (!wasDragging && ((TrackOverlay) item).isMeasuring()) {
            final int[] loc = host.projectPoints((int) x1, (int) y1, null);
            ((TrackOverlay) item).onTouchMove(loc);
            return true;
        }
        return false;
    }

    @Override
    public void onSelectionChanged(MapOverlayItem msi) {
        ((TrackOverlay) item).selectWaypoint(msi);
    }

    @Override
    public void onPointAdded(MapOverlayItem msi, double pixx, double pixy, float meterPx, int[] loc, boolean wasDragging) {
        // tool 7 edits the properties of the objects under the touched point
        if (shapeType == 7) {
            // item.onItemsChanged fills this list with the objects matched at the touch. The
            // listener carries the touch position, pixel coordinates, speed, bearing and the
            // resolution of the current map mode's level at that pixel.
            List touchedItems = new ArrayList<>();
            MapContext.OverlayListener ovlListener = new MapContext.OverlayListener(loc[0], loc[1], pixx, pixy,
                    host.getSpeed(), host.getBearing(),
                    host.getRecorder().levels[host.getMapMode()].getResolution(pixx, pixy));
            item.onItemsChanged(touchedItems, ovlListener);
            // The editor opens only when something was hit; clearTool is passed to it as its
            // callback.
            if (!touchedItems.isEmpty()) {
                ObjectEditor.editProperties(activity, touchedItems,
                        this::clearTool);
            }
        } else ((TrackOverlay) item).onTouchDown(loc);
    }

    @Override
    public void onLocationChanged(Location location) {
        // formatLocation returns an array, and element 2 is the text shown.
        coordinatesView.setText(CoordinateFormatter.formatLocation(location, Aplicacion.instance.config.coordinateFormat,
                MapSource.getCurrent(), null)[2]);
    }

    @Override
    public void onReset() {
        ((TrackOverlay) item).finishSegment();
    }

    @Override
    public void show2(ViewGroup rootView, int posx, int posy) {
        super.show2(rootView, R.layout.maptool_pinta, posy);
        coordinatesView = sheetView.findViewById(R.id.coordinates);
        TextView toolTitle = sheetView.findViewById(R.id.tool);
        MyImageButtonView selector_color = sheetView.findViewById(R.id.iv_color);
        AppCompatImageButton ib_stroke = sheetView.findViewById(R.id.iv_stroke);
        AppCompatImageButton ib_fill = sheetView.findViewById(R.id.iv_fill);
        AppCompatImageButton tool_icon = sheetView.findViewById(R.id.iv_tool);
        typeButton = sheetView.findViewById(R.id.ib_tipo);
        AppCompatImageButton bt_shape = sheetView.findViewById(R.id.Bt_circle);
        AppCompatImageButton stroke_help = sheetView.findViewById(R.id.ib_help);
        // Tapping the title acts as a tap on the tool icon.
        toolTitle.setOnClickListener(v -> clickButton(tool_icon, v));

        // Width values kept as strings and indexed by the saved width choice, which defaults to
        // index 4 when nothing is stored under def_323.
        final String[] entHiddens = activity.getResources().getStringArray(R.array.entries_list_grueso_val);
        int current_grueso = Prefs.get().getInt("def_323", 4);
        int current_stroke_color = Prefs.get().getInt("def_444", 0xFFFFFFFF);
        int current_fill_color = Prefs.get().getInt("def_555", 0xFFFFFFFF);
        // The same pixel width (value times density) goes to the preview button and to the
        // overlay, so both start in step with the stored preferences.
        selector_color.setStrokeW(Float.parseFloat(entHiddens[current_grueso]) * Aplicacion.instance.config.density);
        selector_color.setColorW(current_stroke_color);
        fillColor = current_fill_color;
        androidx.core.widget.ImageViewCompat.setImageTintList(ib_fill, ColorStateList.valueOf(current_fill_color));
        ((TrackOverlay) item).setStrokeColor(current_stroke_color);
        ((TrackOverlay) item).setFillColor(current_fill_color);
        ((TrackOverlay) item).setStrokeWidth(Float.parseFloat(entHiddens[current_grueso]) * Aplicacion.instance.config.density);


        ImageButton bt_add = sheetView.findViewById(R.id.Bt_add);
        bt_add.setOnClickListener(this::onAddClicked);

        // Eight icons, one for each tool index 0 to 7, in the same order as the labels in ent.
        int[] entd = new int[]{R.drawable.botones_cubic, R.drawable.botones_ellipse, R.drawable.botones_bar_wpt,
                R.drawable.botones_new_seg, R.drawable.botones_square, R.drawable.botones_new_segw, R.drawable.botones_squarew, R.drawable.botones_mover};
        String[] ent = new String[8];
        // Only the first seven labels come from the resource array, which must hold at least
        // seven. Slot 7 gets the edit-properties label used by mode 7.
        System.arraycopy(activity.getResources().getStringArray(R.array.entries_list_tool), 0, ent, 0, 7);
        ent[7] = activity.getString(R.string.edit_obj_properties);

        // Accent tint reapplied to the tool icon each time a tool is picked.
        final ColorStateList ctl = ColorStateList.valueOf(Aplicacion.instance.config.accentColor);
        tool_icon.setOnClickListener(
                v -> showShapeTypeDialog(tool_icon, entd, ctl, toolTitle, ent, bt_add, v));
        toolTitle.setText(ent[0]);


        ib_stroke.setOnClickListener(
                v -> showStrokePicker(selector_color, entHiddens, current_grueso, v));

        selector_color.setOnClickListener(
                v -> showColorPicker(selector_color, v));

        ib_fill.setOnClickListener(
                v -> showFillPicker(ib_fill, v));
        typeButton.setOnClickListener(
                v -> showWaypointPicker(v)
        );
        stroke_help.setOnClickListener(
                v -> showHelp(v)
        );
        ((ImageButton) sheetView.findViewById(R.id.Bt_ok)).setOnClickListener(
                v -> onOkClicked(v)
        );

        ((ImageButton) sheetView.findViewById(R.id.Bt_cancel)).setOnClickListener(
                v -> onCancelClicked(v)
        );
        ((ImageButton) sheetView.findViewById(R.id.Bt_del)).setOnClickListener(
                v -> onDeleteClicked(v)
        );
        // Opens the dialog that builds a circle or regular polygon at the host's last location.
        bt_shape.setOnClickListener(v -> showCreateDialog(v));
    }

    public final void showWaypointPicker(View v) {
        WptTypeDialog.show(activity.getSupportFragmentManager(), "wpts", true);
    }

    public final void showHelp(View v) {
        new CustomDialog.Builder(activity)
                .setMessage(R.string.pinta_tool2)
                .setCancelable(true)
                .setTitle(R.string.qa_orux_help)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    public final void showColorPicker(MyImageButtonView selector_color, View v) {
        new com.att.preference.colorpicker.a().k(activity, selector_color.getColorW(), new ColorPickerCallback(this,
                selector_color), false);
    }

    public final void showFillPicker(AppCompatImageButton ib_fill, View v) {
        new com.att.preference.colorpicker.a().k(
                activity, fillColor, new FillColorPickerCallback(this,
                        ib_fill), false);
    }

    public final void showStrokePicker(MyImageButtonView selector_color, String[] entHiddens, int current_grueso, View v) {
        new ChoiceDialog2().show(activity, (dialog, witch) ->
                applyStrokeWidth(selector_color, entHiddens, dialog, witch), Aplicacion.instance.getString(R.string.path_w2), R.array.entries_list_grueso, current_grueso);

    }

    public final void applyStrokeWidth(MyImageButtonView selector_color, String[] entHiddens, DialogInterface dialog, int witch) {
        // The chosen index is applied in pixels and stored under def_323, so the next show2
        // restores it.
        selector_color.setStrokeW(Float.parseFloat(entHiddens[witch]) * Aplicacion.instance.config.density);
        ((TrackOverlay) item).setStrokeWidth(Float.parseFloat(entHiddens[witch]) * Aplicacion.instance.config.density);
        Prefs.get().edit().putInt("def_323", witch).apply();
    }

    public final void showShapeTypeDialog(AppCompatImageButton tool_icon, int[] entd, ColorStateList ctl,
                                          TextView toolTitle, String[] ent, ImageButton bt_add, View v) {
        // The picker opens with the current shapeType selected and hands the choice to
        // applyShapeType.
        ToolPickerDialog.show(activity, (dialog, witch) ->
                applyShapeType(tool_icon, entd, ctl, toolTitle, ent, bt_add, dialog, witch), shapeType, true);
    }

    /** The click on the tool icon, as ButtonClickListener2 forwards it. */
    public static void handleShapeTypeClick(RegularPolygonTool owner, AppCompatImageButton tool_icon, int[] entd, ColorStateList ctl,
                                            TextView toolTitle, String[] ent, ImageButton bt_add, View v) {
        owner.showShapeTypeDialog(tool_icon, entd, ctl, toolTitle, ent, bt_add, v);
    }

    public final void applyShapeType(AppCompatImageButton tool_icon, int[] entd, ColorStateList ctl, TextView toolTitle,
                                     String[] ent, ImageButton bt_add, DialogInterface dialog, int witch) {
        // shapeType, icon, tint, overlay mode and title all change together, so they stay keyed to
        // the same index.
        shapeType = witch;
        tool_icon.setImageResource(entd[witch]);
        androidx.core.widget.ImageViewCompat.setImageTintList(tool_icon, ctl);
        ((TrackOverlay) item).setMode(witch);
        toolTitle.setText(ent[witch]);
        // The add button shows only for tools 3 to 6: for example 4 shows it, while 2 and 7 hide
        // it.
        bt_add.setVisibility(witch >= 3 && witch != 7 ? View.VISIBLE : View.GONE);
        activity.updateToolState();
    }

    private void onAddClicked(View v) {
        clearSelection();
    }

    public final void clearSelection() {
        // The overlay gets a touch-down at the host's conversion of the point (0, 0), not at a
        // real touch position.
        final int[] loc = host.convertPoints(new int[2]);
        ((TrackOverlay) item).onTouchDown(loc);
        activity.updateToolState();
    }

    public void showItemDetails(IconEntry se) {
        ((TrackOverlay) item).setElevation(se.id);
        typeButton.setImageDrawable(new BitmapDrawable(activity.getResources(), se.getBitmap()));
    }

    public boolean handleTapOnAction(float x, float y) {
        // Only tools 3 and 5 take this tap: the overlay mode is set again and true is returned.
        // Every other tool returns false, so the caller handles the tap.
        int mode = shapeType;
        if (mode != 3 && mode != 5) {
            return false;
        }
        ((TrackOverlay) item).setMode(mode);
        return true;
    }

    /**
     * Passes the int given to a on to applyStrokeColor together with the preview button; b does
     * nothing.
     */
    private static class ColorPickerCallback implements com.att.preference.colorpicker.a.a_2 {
        private final RegularPolygonTool owner;
        private final MyImageButtonView selector_color;

        public ColorPickerCallback(RegularPolygonTool owner, MyImageButtonView selector_color) {
            this.owner = owner;
            this.selector_color = selector_color;
        }

        @Override
        public void a(int colorPicked) {
            owner.applyStrokeColor(colorPicked, selector_color);
        }

        @Override
        public void b() {

        }
    }

    /**
     * Passes the int given to a on to applyFillColor together with the fill button; b does
     * nothing.
     */
    private static class FillColorPickerCallback implements com.att.preference.colorpicker.a.a_2 {
        private final RegularPolygonTool owner;
        private final AppCompatImageButton ib_fill;

        public FillColorPickerCallback(
                RegularPolygonTool owner,
                AppCompatImageButton ib_fill) {
            this.owner = owner;
            this.ib_fill = ib_fill;
        }

        @Override
        public void a(int fillColorPicked) {
            owner.applyFillColor(fillColorPicked, ib_fill);
        }

        @Override
        public void b() {

        }
    }

    public final void applyStrokeColor(int track_color, MyImageButtonView selector_color) {
        ((TrackOverlay) item).setStrokeColor(track_color);
        selector_color.setColorW(track_color);
        // Stored under def_444 so the next show2 restores it.
        Prefs.get().edit().putInt("def_444", track_color).apply();

    }

    public final void applyFillColor(int track_color, AppCompatImageButton ib_stroke) {
        ((TrackOverlay) item).setFillColor(track_color);
        // Kept in fillColor so the fill picker reopens on it, and stored under def_555 for the
        // next show2.
        fillColor = track_color;
        androidx.core.widget.ImageViewCompat.setImageTintList(ib_stroke, ColorStateList.valueOf(track_color));
        Prefs.get().edit().putInt("def_555", track_color).apply();
    }

    public static void clickButton(AppCompatImageButton tool_icon, View v) {
        tool_icon.callOnClick();
    }

    public final void onOkClicked(View v) {
        saveShapeAsync();
    }

    public final void saveShapeAsync() {

        // The track is read on the calling thread before the work goes to mainExecutor. saveShape
        // then reports back through runOnUiThread.
        final Track trk = ((TrackOverlay) item).getTrack();
        // The progress dialog stays up until onSaveDone hides it.
        activity.displayProgressDialog(activity.getString(R.string.proceso_largo), null, false);
        Aplicacion.instance
                .mainExecutor
                .execute(() -> saveShape(trk));
    }

    public final void clearTool() {
        item.rebuildPathAsync(null, -1);
    }

    public final void onSaveDone(boolean result, Track track) {
        // The overlay layer is added only for a saved track. The toast, menu refresh and panel
        // close happen either way.
        activity.hideProgressDialog(null);
        if (result) {
            OverlayLayerManager.getInstance()
                    .addOverlay(track, true, true, true);
        }
        activity.safeToast(R.string.over_saved);
        activity.supportInvalidateOptionsMenu();
        destroy();
        activity.onToolClosed();
    }

    public final void saveShape(Track track) {
        // A track with neither a first point nor a first marker is not written, and false makes
        // onSaveDone skip adding the overlay.
        boolean result = track.getFirstPoint() != null || track.getFirstMarker() != null;
        if (result) {
            track.save();
            track.setSimplifiedPoints(null);
            TrackDbHelper.insertTrack(track);
        }
        // Returns to the UI thread for the dialog and view work in onSaveDone.
        activity.runOnUiThread(() -> onSaveDone(result, track));
    }

    public final void onCancelClicked(View v) {
        // Closes the panel without saving the track.
        destroy();
        activity.onToolClosed();
    }

    public final void onDeleteClicked(View v) {
        ((TrackOverlay) item).undo();
        host.refreshMap();
    }

    public final void showCreateDialog(View v) {
        final View view = activity.getLayoutInflater().inflate(R.layout.radius, null);
        final TextInputLayout radiusLayout = view.findViewById(R.id.radio_t);
        // The hint starts as a radius; the edge switch swaps it through updateRadiusHint.
        radiusLayout.setHint(activity.getString(R.string.radius_shape, Aplicacion.instance.config.distanceUnit));
        final SwitchCompat swe = view.findViewById(R.id.sw_edge);
        swe.setOnCheckedChangeListener(
                (bt, b) -> updateRadiusHint(radiusLayout, bt, b)
        );
        new CustomDialog.Builder(activity)
                .setView(view)
                .setTitle(R.string.create_shape)
                .setPositiveButton(R.string.aceptar, (d, i) -> confirmShape(view, d, i))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();

    }

    public final void updateRadiusHint(TextInputLayout radiusLayout, CompoundButton bt, boolean b) {
        // When checked, the entered value is a side length, otherwise a radius; the configured
        // distance unit fills either string.
        radiusLayout.setHint(activity.getString(b ? R.string.side_shape : R.string.radius_shape, Aplicacion.instance.config.distanceUnit));
    }

    public final void confirmShape(View view, DialogInterface d, int which) {
        createShapeFromRadius(view);
    }

    public final void createShapeFromRadius(View view) {
        // r starts at 1, so an empty or unreadable radius field gives 1. lados stays 0, meaning a
        // circle, when the sides field cannot be read.
        double radem, r = 1;
        int lados = 0;
        EditText edit_radius_m = view.findViewById(R.id.radio);
        EditText edit_num_sides = view.findViewById(R.id.sides_t);
        EditText edit_rotation = view.findViewById(R.id.rotation_t);
        boolean fill;
        SwitchCompat chkbox_fill = view.findViewById(R.id.fill);
        SwitchCompat chkbox_edge = view.findViewById(R.id.sw_edge);
        try {
            try {
                r = Double.parseDouble(edit_radius_m.getText().toString());
            } catch (NumberFormatException ignore) {
            }
            // Converts the entered number from the display unit by dividing by distanceFactor.
            radem = r / Aplicacion.instance.config.distanceFactor;
            try {
                lados = Integer.parseInt(edit_num_sides.getText().toString());
            } catch (NumberFormatException ignore) {
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_radius, 1, 3);
            return;
        }
        double grados = 0;
        try {
            try {
                grados = Double.parseDouble(edit_rotation.getText().toString());
                // Java's % keeps the sign: 450 becomes 90, while -30 stays -30.
                grados = grados % 360;
            } catch (NumberFormatException ignore) {
            }
            // One or two sides, or more than 360, are refused; 0 goes on to be drawn as a circle.
            if (lados == 1 || lados == 2 || lados > 360) {
                Aplicacion.instance.showMessage(R.string.not_allowed, 1, 3);
                return;
            }
            // With the edge switch on, the value is taken as a side length and turned into the
            // circumradius. For example, 6 sides of 100 give 100 / (2·sin 30°) = 100. A circle
            // ignores the switch.
            if (lados > 0 && chkbox_edge.isChecked()) {
                radem = computeSideLength(lados, radem);
            }

            // After conversion the radius must be above 0 and below 1,000,000, otherwise
            // err_radius is shown.
            if (radem > 0 && radem < 1000000) {
                fill = chkbox_fill.isChecked();

                Location loc = host.getLastLocation();
                // Zero sides means a circle, drawn as 360 vertices with no rotation.
                if (lados == 0)
                    ((TrackOverlay) item).addCircle(radem, 360, 0, loc.getLatitude(), loc
                            .getLongitude(), fill);
                else
                    ((TrackOverlay) item).addCircle(radem, lados, grados, loc.getLatitude(), loc
                            .getLongitude(), fill);

                try {
                    // Rebuilds the overlay path so the new shape appears; a failure here only
                    // shows err_radius.
                    item.rebuildPathAsync(null, 0);
                } catch (Exception e) {
                    Aplicacion.instance.showMessage(R.string.err_radius, 1, 3);
                }
            } else
                Aplicacion.instance.showMessage(R.string.err_radius, 1, 3);
        } catch (Exception e) {
            // Any other exception, including the IllegalArgumentException from computeSideLength,
            // also ends in err_radius.
            Aplicacion.instance.showMessage(R.string.err_radius, 1, 3);
        }
    }

    /**
     * Returns radio / (2·sin(π/n)), the circumradius of a regular polygon whose side is radio. For
     * example, a square with side 10 gives 10 / (2·0.7071) ≈ 7.07. Fewer than 3 sides, or a value
     * of 0 or less, throws IllegalArgumentException.
     */
    public final double computeSideLength(int numLados, double radio) {
        if (numLados < 3) {
            throw new IllegalArgumentException("El número de lados debe ser al menos 3.");
        }
        if (radio <= 0) {
            throw new IllegalArgumentException("La longitud del lado debe ser mayor que 0.");
        }
        double radianes = Math.PI / numLados; // Mitad del ángulo central de cada lado del polígono regular
        return radio / (2 * Math.sin(radianes));
    }
}
