package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** The app's plain dialogs, built with {@link Builder}. */
public class AppDialog {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
