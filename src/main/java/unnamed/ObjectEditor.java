package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.obdera.oruxmapsbeta.R;

import java.util.List;

/**
 * Edits the properties of the map objects under a touch (the markers a track gives for its
 * waypoints and, with polyline set, for its segments). With several objects the user picks one
 * first. A segment gets the style dialog of PropertyDialogs; a waypoint gets its name and
 * description. callback runs after OK.
 */
public final class ObjectEditor {

    private ObjectEditor() {
    }

    public static void editProperties(final Context context, final List items, final PropertyDialogs.Callback callback) {
        if (items.size() == 1) {
            edit(context, (MapOverlayItem) items.get(0), callback);
            return;
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((MapOverlayItem) items.get(i)).getTitle();
        }
        new ChoiceDialog2().show(context, (dialog, which) -> edit(context, (MapOverlayItem) items.get(which), callback),
                titles, context.getString(R.string.edit_obj_properties));
    }

    public static void edit(Context context, final MapOverlayItem item, final PropertyDialogs.Callback callback) {
        if (item.polyline != null) {
            PropertyDialogs.showPropertiesDialog(context, item.polyline, callback);
            return;
        }
        View view = View.inflate(context, R.layout.et_seg_prop, null);
        final EditText name = view.findViewById(R.id.et_value);
        final EditText description = view.findViewById(R.id.et_descr);
        name.setText(item.getTitle());
        description.setText(item.getDescription());
        // Only the texts of a waypoint can be edited here.
        view.findViewById(R.id.ll_color).setVisibility(View.GONE);
        view.findViewById(R.id.ll_width).setVisibility(View.GONE);
        view.findViewById(R.id.ll_fill_sw).setVisibility(View.GONE);
        view.findViewById(R.id.ll_fill).setVisibility(View.GONE);
        new CustomDialog.Builder(context).setTitle(R.string.edit_properties).setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    item.setTitle(name.getText().toString());
                    item.setDescription(description.getText().toString());
                    PropertyDialogs.runCallback(callback);
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
