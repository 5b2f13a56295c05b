package com.obdera.oruxmaps.misviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obdera.oruxmapsbeta.R;

import java.util.List;

/**
 * Tells which datum names found in the map files are not known; those maps were left out.
 * Closing it cancels the dialog, so the caller's cancel listener runs.
 */
public class DatumDialog extends AlertDialog {

	public DatumDialog(Context context, List<String> datumsMal) {
		super(context);
		setTitle(R.string.select_datum);
		setIcon(android.R.drawable.ic_dialog_alert);
		StringBuilder sb = new StringBuilder();
		for (String d : datumsMal) {
			sb.append(d).append('\n');
		}
		setMessage(sb.toString());
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
}
