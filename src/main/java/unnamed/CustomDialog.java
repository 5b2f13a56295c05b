/*
 * Wraps an AlertDialog built by Builder, which records the settings that AlertDialog.Builder
 * cannot hold itself: the positive listener, auto-dismiss, the OnPositiveClick action and
 * touch-outside cancelling. create applies these to the built dialog. When a custom positive
 * behaviour is wanted, it replaces the positive button's click handler once the dialog is shown.
 * Most setters come under several alias names that all call the same method.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog around a custom view (title, optional message, up to three buttons), built with
 * {@link Builder}; the framework dialog is in {@link #dialog}. A button closes the dialog after
 * its listener, except the positive one when auto-dismiss is off: then only its click listener
 * runs and closing is up to it.
 */
public class CustomDialog {

	/** Positive button action of a dialog that stays open. */
	public interface OnPositiveClick {
		/**
		 * Called after the positive button's own listener and before any closing.
		 */
		void onClick(DialogInterface dialog);
	}

	public final AlertDialog dialog;

	public CustomDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	/**
	 * display and showDialog both simply call show.
	 */
	public void display() {
		show();
	}

	public void showDialog() {
		show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void dismissDialog() {
		dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public Window getWindow() {
		return dialog.getWindow();
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
	}

	public static class Builder {
		public final Context context;
		private final AlertDialog.Builder builder;
		/**
		 * Starts true; setNoAutoDismiss(true) turns it off, which makes create take over the
		 * positive button.
		 */
		private boolean autoDismiss = true;
		private OnPositiveClick onPositiveClick;
		/**
		 * Kept as well as passed to the builder, because once the button's click handler is
		 * replaced, the builder's copy is no longer called; the replacement calls this one
		 * instead.
		 */
		private DialogInterface.OnClickListener positiveListener;
		/**
		 * Kept here and set on the built dialog in create, because it is a setting of the dialog
		 * rather than of AlertDialog.Builder; the default true means a touch outside cancels.
		 */
		private boolean canceledOnTouchOutside = true;

		public Builder(Context context) {
			this.context = context;
			this.builder = new AlertDialog.Builder(context);
		}

		public Builder setView(View view) {
			builder.setView(view);
			return this;
		}

		public Builder view(View view) {
			return setView(view);
		}

		public Builder setTitle(int resId) {
			builder.setTitle(resId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		public Builder setTitleRes(int resId) {
			return setTitle(resId);
		}

		public Builder title(int resId) {
			return setTitle(resId);
		}

		public Builder setMessage(int resId) {
			builder.setMessage(resId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			// Resolves the text through the context so that both overloads record positiveListener
			// in the same place.
			return setPositiveButton(context.getString(resId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			builder.setPositiveButton(text, listener);
			return this;
		}

		public Builder setPositiveText(CharSequence text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(text, listener);
		}

		public Builder positive(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(resId, listener);
		}

		public Builder positiveButton(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(resId, listener);
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(resId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		public Builder setNegativeText(CharSequence text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(text, listener);
		}

		public Builder negative(int resId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(resId, listener);
		}

		public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
			return setNeutralButton(context.getString(resId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setNeutralButton(text, listener);
			return this;
		}

		public Builder neutral(int resId, DialogInterface.OnClickListener listener) {
			return setNeutralButton(resId, listener);
		}

		public Builder setCancelable(boolean cancelable) {
			builder.setCancelable(cancelable);
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			return setCancelable(cancelable);
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			canceledOnTouchOutside = cancel;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			builder.setOnDismissListener(listener);
			return this;
		}

		/** With true the positive button does not close the dialog. */
		public Builder setNoAutoDismiss(boolean noAutoDismiss) {
			autoDismiss = !noAutoDismiss;
			return this;
		}

		/** Dialog kind; 3 (warning) shows the alert icon. */
		public Builder setStyle(int type) {
			// Any other type leaves the dialog without an icon.
			if (type == 3) builder.setIcon(android.R.drawable.ic_dialog_alert);
			return this;
		}

		public Builder setType(int type) {
			return setStyle(type);
		}

		public Builder setOnPositiveClick(OnPositiveClick listener) {
			onPositiveClick = listener;
			return this;
		}

		public CustomDialog create() {
			final AlertDialog d = builder.create();
			d.setCanceledOnTouchOutside(canceledOnTouchOutside);
			// Without auto-dismiss off or an OnPositiveClick, the builder's listener is left alone
			// and the button closes the dialog in the usual way.
			if (!autoDismiss || onPositiveClick != null) {
				final boolean dismissAfter = autoDismiss;
				final OnPositiveClick click = onPositiveClick;
				final DialogInterface.OnClickListener listener = positiveListener;
				// The button view only exists once the dialog is shown, so the new handler is
				// installed from the show listener.
				d.setOnShowListener(di -> {
					View button = d.getButton(DialogInterface.BUTTON_POSITIVE);
					// getButton gives null when no positive button was set, and then there is
					// nothing to take over.
					if (button == null) return;
					// A handler set this way stops the framework from closing the dialog on its
					// own. Example: with onPositiveClick set and auto-dismiss on, the listener
					// runs, then click, then dismiss; with setNoAutoDismiss(true) the dialog stays
					// open.
					button.setOnClickListener(v -> {
						if (listener != null) listener.onClick(d, DialogInterface.BUTTON_POSITIVE);
						if (click != null) click.onClick(d);
						if (dismissAfter) d.dismiss();
					});
				});
			}
			return new CustomDialog(d);
		}

		public CustomDialog build() {
			return create();
		}
	}
}
