package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmapsbeta.R;

/** The licence of the app, shown to the user. */
public class LicenceDialogs {

	/** Shows the licence; onDismiss (may be null) is told when the dialog goes. */
	public static void showLicence(Activity activity, DialogInterface.OnDismissListener onDismiss) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.licence)
				.setMessage(R.string.licence)
				.setPositiveButton(R.string.ok, null)
				.setOnDismissListener(onDismiss)
				.show();
	}
}
