package unnamed;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

/**
 * Sort dialog: the sort modes, and the two directions of the chosen mode (orders[0][mode] for
 * the normal order, orders[1][mode] for the reversed one). OK hands the mode and direction to
 * the listener.
 */
public class ChoiceDialog {

	public interface SortListener {
		void onSort(int mode, boolean reversed);
	}

	public static void show(Context context, String title, String[] modes, final String[][] orders, int mode,
			boolean reversed, final SortListener listener) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad / 2, pad, 0);
		final RadioGroup modeGroup = new RadioGroup(context);
		for (int i = 0; i < modes.length; i++) {
			RadioButton rb = new RadioButton(context);
			rb.setId(i + 1);
			rb.setText(modes[i]);
			modeGroup.addView(rb);
		}
		final RadioGroup orderGroup = new RadioGroup(context);
		orderGroup.setOrientation(RadioGroup.HORIZONTAL);
		final RadioButton normal = new RadioButton(context);
		normal.setId(1001);
		final RadioButton reverse = new RadioButton(context);
		reverse.setId(1002);
		orderGroup.addView(normal);
		orderGroup.addView(reverse);
		content.addView(modeGroup);
		content.addView(orderGroup);

		final int start = mode >= 0 && mode < modes.length ? mode : 0;
		modeGroup.setOnCheckedChangeListener((group, checkedId) -> label(orders, checkedId - 1, normal, reverse));
		modeGroup.check(start + 1);
		label(orders, start, normal, reverse);
		orderGroup.check(reversed ? 1002 : 1001);

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(content)
				.setPositiveButton(android.R.string.ok, (d, w) -> listener.onSort(
						modeGroup.getCheckedRadioButtonId() - 1, orderGroup.getCheckedRadioButtonId() == 1002))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static void label(String[][] orders, int mode, RadioButton normal, RadioButton reverse) {
		normal.setText(mode >= 0 && mode < orders[0].length ? orders[0][mode] : "");
		reverse.setText(mode >= 0 && mode < orders[1].length ? orders[1][mode] : "");
	}

	public static void showSortDialog(Context context, String title, String[] modes, String[][] orders, int mode,
			boolean reversed, SortListener listener) {
		show(context, title, modes, orders, mode, reversed, listener);
	}
}
