/*
 * Chains two dialogs: a list of item titles, then an editor for the chosen item. Edits are written
 * straight onto that item before onChanged runs.
 */
package unnamed;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmapsbeta.R;

import java.util.List;

/**
 * The map items picked under a tap (MapOverlayItem), by title. Choosing one lets its title and
 * description be edited; onChanged runs after an edit is accepted.
 */
public class ItemsDialog {

    /**
     * Every element must be a MapOverlayItem, or the cast throws ClassCastException.
     */
    public static void show(Activity activity, List items, Runnable onChanged) {
        if (items == null || items.isEmpty()) return;
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            MapOverlayItem item = (MapOverlayItem) items.get(i);
            String title = item.getTitle();
            // Untitled items still get a visible row.
            titles[i] = title == null || title.isEmpty() ? "---" : title;
        }
        // The click handler maps the row index back into items, so the list must not change while
        // the dialog is open.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.edit_obj_properties)
                .setItems(titles, (dialog, which) -> edit(activity, (MapOverlayItem) items.get(which), onChanged))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Opens a vertical form with the title field above the description field, both prefilled with
     * the current values.
     */
    private static void edit(Activity activity, MapOverlayItem item, Runnable onChanged) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(activity);
        title.setText(item.getTitle());
        final EditText description = new EditText(activity);
        description.setText(item.description);
        layout.addView(title);
        layout.addView(description);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.edit_obj_properties)
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The title is assigned directly and the description goes through
                    // setDescription. Both happen before onChanged, so the callback sees the new
                    // values.
                    item.title = title.getText().toString();
                    item.setDescription(description.getText().toString());
                    if (onChanged != null) onChanged.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
