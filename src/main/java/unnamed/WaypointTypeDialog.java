/*
 * Offers the waypoint type table as a list dialog and posts the tapped entry's id to the parent
 * fragment manager under key "type"; show() sets cancelability before the dialog appears.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Picks a waypoint type from the type table. The chosen id comes back as fragment result
 * "type" with the int "type".
 */
public class WaypointTypeDialog extends DialogFragment {

    public static void show(FragmentManager fm, String tag, boolean cancelable) {
        WaypointTypeDialog d = new WaypointTypeDialog();
        d.setCancelable(cancelable);
        d.show(fm, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // names is filled in table order and the click handler reads this same captured list, so
        // position which picks the entry whose name was shown.
        final ArrayList<IconEntry> types = MapOverlayItem.getTypeTable().getTypes();
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) names[i] = types.get(i).name;
        return new AlertDialog.Builder(requireContext())
                .setItems(names, (dialog, which) -> {
                    Bundle result = new Bundle();
                    result.putInt("type", types.get(which).id);
                    getParentFragmentManager().setFragmentResult("type", result);
                })
                .create();
    }
}
