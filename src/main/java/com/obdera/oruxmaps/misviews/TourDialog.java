package com.obdera.oruxmaps.misviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obdera.oruxmapsbeta.R;

/**
 * The introduction shown the first time a screen opens: page 0 for the main menu, page 1 for
 * the map. Closing it calls the cancel listener, if any.
 */
public class TourDialog extends AlertDialog {

	public TourDialog(Context context, int pagina, final DialogInterface.OnCancelListener listener) {
		super(context);
		setTitle(R.string.tour);
		setIcon(R.drawable.logoorux48);
		setMessage(context.getString(pagina == 0 ? R.string.app_name : R.string.tour));
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		setOnCancelListener(listener);
	}
}
