package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Lets the user pick a waypoint type from the type table; the activity showing it (an
 * OnTypeSelectedListener) is told the chosen type.
 */
public class WptTypeDialog extends DialogFragment {

    /**
     * Told the chosen type. An activity overrides the one of the two calls it uses: the dialog
     * calls onTypeSelected, which by default passes it on to onWptTypeSelected.
     */
    public interface OnTypeSelectedListener {
        default void onTypeSelected(IconEntry entry) {
            onWptTypeSelected(entry);
        }

        default void onWptTypeSelected(IconEntry entry) {
        }
    }

    public static void show(FragmentManager fm, String tag, boolean cancelable) {
        WptTypeDialog d = new WptTypeDialog();
        d.setCancelable(cancelable);
        d.show(fm, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<IconEntry> types = MapOverlayItem.getTypeTable().getTypes();
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) names[i] = types.get(i).name;
        return new AlertDialog.Builder(requireContext())
                .setItems(names, (dialog, which) -> {
                    if (getActivity() instanceof OnTypeSelectedListener) {
                        ((OnTypeSelectedListener) getActivity()).onTypeSelected(types.get(which));
                    }
                })
                .create();
    }
}
