/*
 * Builds property edit dialogs for tree nodes whose data is a NodeTree.Entry, chosen by the
 * entry's overlay type. A PolylineShape is edited in place. A SegmentItem is edited through its
 * segment shape, then name and style are copied back to the node and item. Any other overlay gets
 * only a name field, plus a description for MapOverlayItem. Picked colors stay in DepthCounter
 * holders until OK, and Cancel has a null listener, so it changes nothing.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

public abstract class PropertyDialogs {

    public static void showEditDialog(final Context context, final TreeNode node, final Callback callback) {
        // The cast assumes node.data is a NodeTree.Entry; any other type throws
        // ClassCastException.
        NodeTree.Entry data = (NodeTree.Entry) node.data;
        if (data.overlay instanceof PolylineShape) {
            PolylineShape shape = (PolylineShape) data.overlay;
            showPropertiesDialog(context, shape, () -> runCallback(callback));
        } else if (data.overlay instanceof OverlayLayerManager.SegmentItem) {
            OverlayLayerManager.SegmentItem segItm = (OverlayLayerManager.SegmentItem) data.overlay;
            PolylineShape polylineShapeShp = segItm.segment;
            // The segment's shape is edited first. After OK, applyStyleEdit copies its name,
            // stroke color, width and, for closed shapes, fill color onto the node and item.
            showPropertiesDialog(context, polylineShapeShp, () -> applyStyleEdit(node, polylineShapeShp, callback));
        } else {
            // Reuses the shape dialog layout with every style row hidden.
            View view = View.inflate(context, R.layout.et_seg_prop, null);
            EditText edValue = view.findViewById(R.id.et_value);
            TextInputLayout ti = view.findViewById(R.id.ti);
            ti.setHint(R.string.nombre);
            edValue.setText(node.name);
            EditText description = view.findViewById(R.id.et_descr);
            if (data.overlay instanceof MapOverlayItem) {
                MapOverlayItem item = (MapOverlayItem) data.overlay;
                description.setText(item.getDescription());
            } else {
                view.findViewById(R.id.ti_dsc).setVisibility(View.GONE);
            }
            View fillSwLayout = view.findViewById(R.id.ll_fill_sw);
            View fillLayout = view.findViewById(R.id.ll_fill);
            View colorLayout = view.findViewById(R.id.ll_color);
            View widthLayout = view.findViewById(R.id.ll_width);
            fillSwLayout.setVisibility(View.GONE);
            fillLayout.setVisibility(View.GONE);
            colorLayout.setVisibility(View.GONE);
            widthLayout.setVisibility(View.GONE);

            CustomDialog.Builder db = new CustomDialog.Builder(context).setTitle(R.string.edit_properties).setView(view)
                    .setPositiveButton(R.string.ok, (dialog, which) -> applyTextEdit(node, edValue, description, callback, dialog, which)).setNegativeButton(R.string.cancel, null);
            CustomDialog dialog = db.create();
            dialog.show();
        }
    }

    /**
     * Null-safe wrapper used as the callback after a direct shape edit.
     */
    public static void runCallback(Callback callback) {
        if (callback != null)
            callback.run();
    }


    public interface Callback {
        void run();
    }

    public static void showPropertiesDialog(final Context context, final PolylineShape shape, final Callback callback) {
        View view = View.inflate(context, R.layout.et_seg_prop, null);
        EditText name = view.findViewById(R.id.et_value);
        name.setText(shape.getNameOrEmpty());
        EditText description = view.findViewById(R.id.et_descr);
        description.setText(shape.getDescription());
        View fillSwLayout = view.findViewById(R.id.ll_fill_sw);
        View fillLayout = view.findViewById(R.id.ll_fill);
        SwitchCompat filledSwitch = view.findViewById(R.id.sw_fill);
        Button fillBtn = view.findViewById(R.id.color_picker_view_fill);
        Button colorBtn = view.findViewById(R.id.color_picker_view_stroke);
        FormatSpinnerAdapter spinnerAdapter = new FormatSpinnerAdapter((AmazingSpinner) view.findViewById(R.id.sp_p_w),
                context.getResources().getStringArray(R.array.entries_list_grueso),
                0);
        final String[] sizes = context.getResources().getStringArray(R.array.entries_list_grueso_val);
        // Both holders start at the shape's colors. The listeners overwrite them, and the shape
        // itself is touched only on OK.
        DepthCounter colorStroke = new DepthCounter();
        DepthCounter colorFill = new DepthCounter();
        colorStroke.value = shape.strokeColor;
        colorFill.value = shape.fillColor;
        // Open shapes hide the fill options; applyProperties likewise writes fill values only for
        // closed shapes.
        if (!shape.closed) {
            fillSwLayout.setVisibility(View.GONE);
            fillLayout.setVisibility(View.GONE);
        }
        // Width is stored multiplied by config.sizeScale, and applyProperties multiplies by it again. For
        // example, with sizeScale = 2 a width of 8.0 gives 4, which matches the entry "4". The int cast
        // truncates, so a width with no exact match falls back to index 3.
        int olw = (int) (shape.strokeWidth / Aplicacion.instance.config.sizeScale);
        // falls back to the fourth entry when the current width is not in the list
        int nlw = 3;
        // Each list value goes through Integer.parseInt, so every entry must be an integer string
        // or this throws NumberFormatException.
        for (int i = 0; i < sizes.length; i++) {
            if (olw == Integer.parseInt(sizes[i])) {
                nlw = i;
                break;
            }
        }
        spinnerAdapter.setSelectedIndex(nlw);
        filledSwitch.setChecked(shape.filled);
        colorBtn.setBackgroundColor(colorStroke.value);
        fillBtn.setBackgroundColor(colorFill.value);
        // Removing the tint lets the plain background color show as set.
        colorBtn.setBackgroundTintList(null);
        fillBtn.setBackgroundTintList(null);
        colorBtn.setOnClickListener(v -> pickStrokeColor(context, shape, colorBtn, colorStroke, v));
        fillBtn.setOnClickListener(v -> pickFillColor(context, shape, fillBtn, colorFill, v));

        CustomDialog.Builder db = new CustomDialog.Builder(context).setTitle(R.string.edit_properties).setView(view)
                .setPositiveButton(R.string.ok, new PropertiesClickListener(shape, description, name, colorStroke, sizes, spinnerAdapter, filledSwitch, colorFill, callback))
                .setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = db.create();
        dialog.show();
    }


    /**
     * The initial color passed to k is shape.fillColor, not colorFill.value, so a second pick in
     * one dialog starts from the saved color.
     */
    public static void pickFillColor(Context context, PolylineShape shape, Button colorBtn, DepthCounter colorFill, View v) {
        com.att.preference.colorpicker.a colorSelector = new com.att.preference.colorpicker.a();
        colorSelector.k(context, shape.fillColor, new FillColorListener(colorBtn, colorFill), false);
    }

    /**
     * Same as pickFillColor, but for the stroke color and its holder.
     */
    public static void pickStrokeColor(Context context, PolylineShape shape, Button colorBtn, DepthCounter colorStroke, View v) {
        com.att.preference.colorpicker.a colorSelector = new com.att.preference.colorpicker.a();
        colorSelector.k(context, shape.strokeColor, new StrokeColorListener(colorBtn, colorStroke), false);
    }

    public static void applyTextEdit(TreeNode node, EditText nameInput, EditText descriptionInput, Callback callback, DialogInterface dialogInterface, int i) {
        // The trimmed name goes on the tree node, not on the overlay.
        node.name = nameInput.getText().toString().trim();
        NodeTree.Entry data = (NodeTree.Entry) node.data;
        // The description is saved only for MapOverlayItem, the one case where its field was
        // shown.
        if (data.overlay instanceof MapOverlayItem) {
            ((MapOverlayItem) data.overlay).setDescription(descriptionInput.getText().toString().trim());
        }
        callback.run();
    }

    /**
     * node.data must hold a SegmentItem here, or the casts below throw.
     */
    public static void applyStyleEdit(TreeNode node, PolylineShape shape, Callback callback) {
        node.name = shape.getNameOrEmpty();
        ((OverlayLayerManager.SegmentItem) ((NodeTree.Entry) node.data).overlay).strokeColor = shape.strokeColor;
        ((OverlayLayerManager.SegmentItem) ((NodeTree.Entry) node.data).overlay).strokeWidth = shape.strokeWidth;
        if (shape.closed) {
            ((OverlayLayerManager.SegmentItem) ((NodeTree.Entry) node.data).overlay).fillColor = shape.fillColor;
        }
        if (callback != null)
            callback.run();
    }

    /**
     * Forwards the listener's arguments as they are. The DialogInterface and int are not used by
     * applyProperties.
     */
    public static void applyFromDialog(PolylineShape shape, EditText description, EditText name, DepthCounter colorStroke, String[] sizes, FormatSpinnerAdapter spinnerAdapter, SwitchCompat filledSwitch, DepthCounter colorFill, Callback callback, DialogInterface dialogInterface, int i) {
        applyProperties(shape, description, name, colorStroke, sizes, spinnerAdapter, filledSwitch, colorFill, callback, dialogInterface, i);
    }

    public static void applyProperties(PolylineShape shape, EditText description, EditText name, DepthCounter colorStroke, String[] sizes, FormatSpinnerAdapter spinnerAdapter, SwitchCompat filledSwitch, DepthCounter colorFill, Callback callback, DialogInterface dialogInterface, int i) {
        // The texts are trimmed, and the stroke color comes from the holder the picker listener
        // wrote to.
        shape.setDescription(description.getText().toString().trim());
        shape.setName(name.getText().toString().trim());
        shape.strokeColor = colorStroke.value;
        // Width is the list value times config.sizeScale; for example, "4" with sizeScale = 2 gives 8.0.
        shape.strokeWidth = Float.parseFloat(sizes[spinnerAdapter.getSelectedIndex()]) * Aplicacion.instance.config.sizeScale;
        // The fill switch and fill color apply only to closed shapes, whose fill rows were
        // visible.
        if (shape.closed) {
            shape.filled = filledSwitch.isChecked();
            shape.fillColor = colorFill.value;
        }
        // Called without a null check, so callers must pass a callback.
        callback.run();
    }


}
