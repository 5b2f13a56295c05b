/*
 * Builder keeps every setting in plain fields, and create copies them into a new dialog in one
 * pass, wrapping each button listener through buttonListener. The custom view is only stored by
 * create and is attached later, in onCreate. Each alias setter forwards to one main setter, and
 * TextInputDialogBuilder adds with* names over the same fields, so every chain ends in create.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's message dialog (an {@link AlertDialog2}) built through {@link Builder}: a type
 * (0 plain, 1 error, 2 success, 3 warning), title, message, an optional custom view and up to two
 * buttons whose listeners get the dialog and DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 * A button closes the dialog after its listener unless auto-dismiss was turned off.
 */
public class AlertDialogBuilder extends AlertDialog2 {

	/**
	 * Set by create. It is added to the dialog's container only in onCreate, not when it is set.
	 */
	public View customView;

	public AlertDialogBuilder(Context context, int type) {
		super(context, type, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The container is checked after the superclass onCreate has run. If it is still null, the
		// custom view is not shown and no error is raised.
		if (customView != null && customViewContainer != null) {
			// An Android view can have only one parent, and adding a view that already has one
			// throws IllegalStateException. So the view is first detached, for example when the
			// same view object is reused for a later dialog.
			if (customView.getParent() instanceof ViewGroup) {
				((ViewGroup) customView.getParent()).removeView(customView);
			}
			customViewContainer.addView(customView);
			customViewContainer.setVisibility(View.VISIBLE);
		}
	}

	/** Shows the dialog. */
	public void display() {
		show();
	}

	/**
	 * The listener runs first, getting the dialog and the button constant. The dialog then closes
	 * only if autoDismiss is on and it is still showing, so a listener that already dismissed it
	 * is not dismissed twice. With autoDismiss off, the listener must close the dialog itself, for
	 * example to keep it open after rejected input.
	 */
	public static OnButtonClickListener buttonListener(final DialogInterface.OnClickListener listener,
			final int which, final boolean autoDismiss) {
		return dialog -> {
			if (listener != null) listener.onClick(dialog, which);
			if (autoDismiss && dialog.isShowing()) dialog.dismissAnimated();
		};
	}

	public static class Builder {
		public final Context context;
		/**
		 * Left at 0, a plain dialog.
		 */
		public int type;
		public CharSequence title;
		public CharSequence message;
		public View view;
		public CharSequence positiveText;
		public DialogInterface.OnClickListener positiveListener;
		public CharSequence negativeText;
		public DialogInterface.OnClickListener negativeListener;
		/**
		 * A new Builder gives a dialog that can be cancelled and that closes on either button.
		 */
		public boolean cancelable = true;
		public boolean autoDismiss = true;
		public DialogInterface.OnDismissListener dismissListener;
		public DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setType(int type) {
			this.type = type;
			return this;
		}

		public Builder setStyle(int style) {
			return setType(style);
		}

		public Builder setIconType(int type) {
			return setType(type);
		}

		public Builder setDialogType(int type) {
			return setType(type);
		}

		public Builder setTitle(int resId) {
			this.title = context.getString(resId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitleRes(int resId) {
			return setTitle(resId);
		}

		public Builder setMessage(int resId) {
			this.message = context.getString(resId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessageRes(int resId) {
			return setMessage(resId);
		}

		public Builder setMessageText(CharSequence message) {
			return setMessage(message);
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(resId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveText(CharSequence text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(text, listener);
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(resId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeText(CharSequence text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(text, listener);
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setAutoDismiss(boolean autoDismiss) {
			this.autoDismiss = autoDismiss;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			this.dismissListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		public AlertDialogBuilder create() {
			// The type is fixed here at construction. Calling setType on the builder afterwards
			// does not change a dialog already created.
			AlertDialogBuilder dialog = new AlertDialogBuilder(context, type);
			if (title != null) dialog.setTitle(title.toString());
			if (message != null) dialog.setMessage(message.toString());
			dialog.customView = view;
			// Without a positive button the confirm button still closes the dialog.
			dialog.setConfirmButton(positiveText != null ? positiveText.toString() : context.getString(android.R.string.ok),
					buttonListener(positiveListener, DialogInterface.BUTTON_POSITIVE, autoDismiss));
			// With no negative text there is no cancel button, even if a negative listener was
			// given.
			if (negativeText != null) {
				dialog.setCancelButton(negativeText.toString(),
						buttonListener(negativeListener, DialogInterface.BUTTON_NEGATIVE, autoDismiss));
			}
			dialog.setCancelable(cancelable);
			// A null listener is skipped, not set, so the dialog keeps whatever listener it had.
			if (dismissListener != null) dialog.setOnDismissListener(dismissListener);
			if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		public AlertDialogBuilder build() {
			return create();
		}
	}

	/** Builder for a dialog around an input view, with the with*() names its callers use. */
	public static class TextInputDialogBuilder extends Builder {

		public TextInputDialogBuilder(Context context) {
			super(context);
		}

		/**
		 * The with* methods return TextInputDialogBuilder so chains can keep using with* names.
		 * Calling an inherited set* method returns the Builder type, after which only Builder
		 * methods can follow in the chain.
		 */
		public TextInputDialogBuilder withView(View view) {
			setView(view);
			return this;
		}

		public TextInputDialogBuilder withTitle(int resId) {
			setTitle(resId);
			return this;
		}

		public TextInputDialogBuilder withPositive(int resId, DialogInterface.OnClickListener listener) {
			setPositiveButton(resId, listener);
			return this;
		}

		public TextInputDialogBuilder withNegative(int resId, DialogInterface.OnClickListener listener) {
			setNegativeButton(resId, listener);
			return this;
		}

		public TextInputDialogBuilder cancelable(boolean cancelable) {
			setCancelable(cancelable);
			return this;
		}
	}
}
