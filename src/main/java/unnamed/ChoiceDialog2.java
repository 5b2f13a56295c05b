/*
 * Builds a fresh AlertDialog on each call and keeps no state between calls. The resource-id and
 * List forms turn their items into a CharSequence array and pass it to one of the two builder
 * forms, plain or checked. The named forms such as showList and showSingleChoice forward their
 * arguments unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * A titled list of choices. A tap tells the listener the index and closes the list. The forms
 * with a checked index show radio buttons with that entry checked.
 */
public class ChoiceDialog2 {

	public ChoiceDialog2() {
	}

	public void show(Context context, DialogInterface.OnClickListener listener, CharSequence[] items, String title) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(items, listener)
				.show();
	}

	public void show(Context context, DialogInterface.OnClickListener listener, int arrayRes, String title) {
		// The string-array resource is read through the given context, so arrayRes must belong to
		// that context's resources.
		show(context, listener, context.getResources().getTextArray(arrayRes), title);
	}

	public void show(Context context, DialogInterface.OnClickListener listener, List<? extends CharSequence> items, String title) {
		// toArray gives a new array sized to the list, so an empty list shows an empty choice
		// list.
		show(context, listener, items.toArray(new CharSequence[0]), title);
	}

	/**
	 * A checked index of -1 shows the radio buttons with none of them checked.
	 */
	public void show(Context context, final DialogInterface.OnClickListener listener, CharSequence[] items, String title, int checked) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(items, checked, (dialog, which) -> {
					if (listener != null) listener.onClick(dialog, which);
					// Single-choice lists stay open after a tap, so the dialog is dismissed here
					// even when the listener is null.
					dialog.dismiss();
				})
				.show();
	}

	/**
	 * Title comes before arrayRes here, the other way round from the unchecked resource form.
	 */
	public void show(Context context, DialogInterface.OnClickListener listener, String title, int arrayRes, int checked) {
		show(context, listener, context.getResources().getTextArray(arrayRes), title, checked);
	}

	public void showList(Context context, DialogInterface.OnClickListener listener, int arrayRes, String title) {
		show(context, listener, arrayRes, title);
	}

	public void showArrayChoices(Context context, DialogInterface.OnClickListener listener, int arrayRes, String title) {
		show(context, listener, arrayRes, title);
	}

	public void showChoices(Context context, DialogInterface.OnClickListener listener, CharSequence[] items, String title) {
		show(context, listener, items, title);
	}

	public void showSingleChoice(Context context, DialogInterface.OnClickListener listener, CharSequence[] items, String title, int checked) {
		show(context, listener, items, title, checked);
	}
}
