package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

/**
 * A list of check boxes. The checked array is updated as boxes change; OK hands the items and
 * the array to the listener. withSelectAll adds a button that checks or clears every box;
 * withCancel adds a Cancel button.
 */
public class MultiChoiceDialog {

	public interface Listener {
		void onSelected(String[] items, boolean[] checked);
	}

	public static void show(Context context, String title, final String[] items, final boolean[] checked,
			boolean withSelectAll, boolean withCancel, final Listener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onSelected(items, checked));
		if (withCancel) b.setNegativeButton(android.R.string.cancel, null);
		if (withSelectAll) b.setNeutralButton(android.R.string.selectAll, null);
		final AlertDialog dialog = b.create();
		if (withSelectAll) {
			dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
				boolean all = true;
				for (boolean c : checked) all &= c;
				Arrays.fill(checked, !all);
				for (int i = 0; i < checked.length; i++) dialog.getListView().setItemChecked(i, checked[i]);
			}));
		}
		dialog.show();
	}
}
