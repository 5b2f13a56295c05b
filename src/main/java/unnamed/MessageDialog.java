/*
 * Builds a message box whose texts, type and button choices are kept in the fragment's arguments
 * Bundle. That Bundle is what survives when the framework recreates the fragment. The many factory
 * methods all lead into the four-argument newInstance. A caller sets the positive and negative
 * Runnables, then calls show. onCreateDialog reads the Bundle back and makes each button run its
 * Runnable when one is set.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A message box as a DialogFragment: optional title, message, an OK button (or a given positive
 * text) and, when asked, a cancel button (or a given negative text). type 1 or 3 adds the alert
 * icon. The actions run on the buttons: positive (accept, confirm, ok) and negative (decline).
 */
public class MessageDialog extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_CANCEL = "cancel";
	private static final String ARG_TYPE = "type";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";

	private Runnable onAccept;
	private Runnable onDecline;

	/**
	 * The fragment framework recreates the dialog through this no-argument constructor; the
	 * content comes from the arguments instead.
	 */
	public MessageDialog() {
	}

	/**
	 * Every other factory ends here; type 0 gives no icon, and 1 or 3 gives the alert icon.
	 */
	public static MessageDialog newInstance(String title, String message, boolean withCancel, int type) {
		MessageDialog d = new MessageDialog();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putBoolean(ARG_CANCEL, withCancel);
		args.putInt(ARG_TYPE, type);
		d.setArguments(args);
		return d;
	}

	public static MessageDialog newInstance(String title, String message, boolean withCancel) {
		return newInstance(title, message, withCancel, 0);
	}

	public static MessageDialog newInstance(int titleRes, int messageRes, boolean withCancel) {
		return newInstance(text(titleRes), text(messageRes), withCancel, 0);
	}

	/**
	 * Resource id 0 yields null, so onCreateDialog leaves the title out; e.g. newInstance(0,
	 * messageRes, false) shows only the message.
	 */
	private static String text(int resId) {
		return resId != 0 ? com.obdera.oruxmaps.Aplicacion.instance.getString(resId) : null;
	}

	/**
	 * Gives the same result as newInstance(titleRes, messageRes, withCancel); like the factories
	 * below it, only the name differs.
	 */
	public static MessageDialog create(int titleRes, int messageRes, boolean withCancel) {
		return newInstance(titleRes, messageRes, withCancel);
	}

	public static MessageDialog create(String title, String message, boolean withCancel) {
		return newInstance(title, message, withCancel, 0);
	}

	public static MessageDialog createFromResources(int titleRes, int messageRes, boolean withCancel) {
		return newInstance(titleRes, messageRes, withCancel);
	}

	public static MessageDialog fromResources(int titleRes, int messageRes, boolean withCancel) {
		return newInstance(titleRes, messageRes, withCancel);
	}

	public static MessageDialog fromText(String title, String message, boolean withCancel, int type) {
		return newInstance(title, message, withCancel, type);
	}

	public static MessageDialog createWithMessage(String title, String message, boolean withCancel, int type) {
		return newInstance(title, message, withCancel, type);
	}

	public static MessageDialog createInfo(String title, String message, boolean withCancel) {
		return newInstance(title, message, withCancel, 0);
	}

	/** With the given texts on the positive and negative buttons. */
	public static MessageDialog createWithButtons(String title, String message, boolean withCancel, int positiveRes, int negativeRes) {
		// newInstance has already set the arguments, so getArguments is not null here.
		MessageDialog d = newInstance(title, message, withCancel, 0);
		// A 0 in either one keeps the default OK or Cancel text; a non-zero negative adds the
		// negative button even when withCancel is false.
		d.getArguments().putInt(ARG_POSITIVE, positiveRes);
		d.getArguments().putInt(ARG_NEGATIVE, negativeRes);
		return d;
	}

	/**
	 * This setter and the next four all store into onAccept, so the last one called wins.
	 */
	public void setOnAccept(Runnable action) {
		onAccept = action;
	}

	public void setOnConfirm(Runnable action) {
		onAccept = action;
	}

	public void setOnOk(Runnable action) {
		onAccept = action;
	}

	public void setPositiveAction(Runnable action) {
		onAccept = action;
	}

	public void setPositiveListener(Runnable action) {
		onAccept = action;
	}

	public void setOnDecline(Runnable action) {
		onDecline = action;
	}

	/** Shows the dialog; allowStateLoss lets it be shown after the activity saved its state. */
	public void show(FragmentManager manager, String tag, boolean allowStateLoss) {
		// DialogFragment.show commits normally, which fails once the activity has saved its state;
		// this path commits with state loss allowed instead.
		if (allowStateLoss) {
			manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
		} else {
			show(manager, tag);
		}
	}

	public void showDialog(FragmentManager manager, String tag, boolean allowStateLoss) {
		show(manager, tag, allowStateLoss);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments, an empty Bundle gives no title, a null message, type 0 and only the
		// OK button.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
		String title = args.getString(ARG_TITLE);
		if (title != null) b.setTitle(title);
		b.setMessage(args.getString(ARG_MESSAGE));
		int type = args.getInt(ARG_TYPE);
		if (type == 1 || type == 3) b.setIcon(android.R.drawable.ic_dialog_alert);
		int positive = args.getInt(ARG_POSITIVE, 0);
		b.setPositiveButton(positive != 0 ? positive : android.R.string.ok, (d, w) -> {
			if (onAccept != null) onAccept.run();
		});
		int negative = args.getInt(ARG_NEGATIVE, 0);
		// E.g. createWithButtons(t, m, false, yesRes, noRes) still gets a negative button labelled
		// with noRes.
		if (args.getBoolean(ARG_CANCEL) || negative != 0) {
			b.setNegativeButton(negative != 0 ? negative : android.R.string.cancel, (d, w) -> {
				if (onDecline != null) onDecline.run();
			});
		}
		return b.create();
	}
}
