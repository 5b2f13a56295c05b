/*
 * Extends the AppCompat alert builder so that setItems only stores the entry list, and create
 * hands it to the dialog. There a checked index picks a radio list and no index a plain list. The
 * overridden setters return this subtype, so a chain can still reach setCheckedItem.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** Builder of list dialogs; with a checked item the list shows radio buttons. */
public class ListDialogBuilder {

	public static class Builder extends AlertDialog.Builder {
		/**
		 * -1 means no entry is checked, so create builds a plain list.
		 */
		private int checkedItem = -1;

		public Builder(Context context) {
			super(context);
		}

		private CharSequence[] items;
		private DialogInterface.OnClickListener itemListener;

		/** Entry shown checked. */
		public Builder setCheckedItem(int checkedItem) {
			this.checkedItem = checkedItem;
			return this;
		}

		public Builder setSelectedItem(int checkedItem) {
			return setCheckedItem(checkedItem);
		}

		@Override
		public AlertDialog create() {
			if (items != null) {
				// Held in a final local so the lambda uses the listener stored when create runs.
				final DialogInterface.OnClickListener listener = itemListener;
				if (checkedItem >= 0) {
					// A single-choice list does not close on a click, so the wrapper calls the
					// item listener and then dismisses. For example, checkedItem 2 shows the third
					// radio button selected.
					super.setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
						if (listener != null) listener.onClick(dialog, which);
						dialog.dismiss();
					});
				} else {
					super.setItems(items, listener);
				}
			}
			return super.create();
		}

		@Override
		public Builder setTitle(int titleId) {
			super.setTitle(titleId);
			return this;
		}

		@Override
		public Builder setTitle(CharSequence title) {
			super.setTitle(title);
			return this;
		}

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(textId, listener);
			return this;
		}

		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(text, listener);
			return this;
		}

		@Override
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			super.setNegativeButton(textId, listener);
			return this;
		}

		@Override
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setNegativeButton(text, listener);
			return this;
		}

		@Override
		public Builder setCancelable(boolean cancelable) {
			super.setCancelable(cancelable);
			return this;
		}

		@Override
		public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
			// Only stored here; the list reaches the dialog in create, once the checked item is
			// known, whatever order the setters were called in.
			this.items = items;
			this.itemListener = listener;
			return this;
		}

		/** The entries as radio buttons; the checked one is set with setCheckedItem. */
		public Builder setSingleChoiceItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			return setItems(items, listener);
		}

		@Override
		public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
			// Reads the string array resource through the context and stores it like a directly
			// passed array.
			return setItems(getContext().getResources().getTextArray(itemsId), listener);
		}
	}
}
