package unnamed;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/** Base of the app's button-menu dialogs. */
public class BaseDialogFragment extends DialogFragment {

	public BaseDialogFragment() {
	}

	/** Tags the button of root with the action code and sets its click listener; a missing id is skipped. */
	public void bindButton(View root, int id, int actionCode, View.OnClickListener listener) {
		View button = root.findViewById(id);
		if (button == null) return;
		button.setTag(actionCode);
		button.setOnClickListener(listener);
	}
}
