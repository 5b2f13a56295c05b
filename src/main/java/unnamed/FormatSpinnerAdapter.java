package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.util.Arrays;

/**
 * Drives an AmazingSpinner drop-down: fills it with the texts (and, with a TextInputLayout, shows
 * the icon of the chosen entry as the layout's start icon), keeps the selected index and tells the
 * listener on each pick.
 */
public class FormatSpinnerAdapter {

	/** Told the index of each entry the user picks. */
	public interface SelectionListener {
		void onSelected(int index);
	}

	/** The listener type some callers keep in a field. */
	public interface SpinnerListener extends SelectionListener {
	}

	public final AmazingSpinner spinner;
	public final TextInputLayout layout;
	public String[] items;
	public final int[] icons;
	private int selected;
	private SelectionListener listener;

	public FormatSpinnerAdapter(AmazingSpinner spinner, String[] items, int selected) {
		this(spinner, null, items, null, selected);
	}

	public FormatSpinnerAdapter(AmazingSpinner spinner, TextInputLayout layout, String[] items, int[] icons, int selected) {
		this.spinner = spinner;
		this.layout = layout;
		this.items = items != null ? items : new String[0];
		this.icons = icons;
		spinner.setAdapter(new NoFilterAdapter(spinner.getContext(), this.items, icons));
		spinner.setOnItemClickListener((parent, view, position, id) -> onPicked(position));
		setSelection(selected);
	}

	private void onPicked(int position) {
		setSelection(position);
		if (listener != null) listener.onSelected(position);
	}

	/** Shows the entry without telling the listener; an index out of range clears the text. */
	public void setSelection(int index) {
		selected = index;
		boolean valid = index >= 0 && index < items.length;
		spinner.setText(valid ? items[index] : "", false);
		if (layout != null && icons != null) {
			if (valid && index < icons.length && icons[index] != 0) layout.setStartIconDrawable(icons[index]);
			else layout.setStartIconDrawable(null);
		}
	}

	public void setSelectedIndex(int index) {
		setSelection(index);
	}

	public int getSelection() {
		return selected;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public int getSelectedPosition() {
		return selected;
	}

	/** Shows the adapter's entries instead; the selected index is kept when still in range. */
	public void setAdapter(TextListAdapter adapter) {
		items = adapter.entries;
		spinner.setAdapter(adapter);
		setSelection(selected);
	}

	/** The text of the selected entry, or null when none is selected. */
	public String getSelectedText() {
		return selected >= 0 && selected < items.length ? items[selected] : null;
	}

	public void setEnabled(boolean enabled) {
		spinner.setEnabled(enabled);
		if (layout != null) layout.setEnabled(enabled);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public void setOnItemSelected(SelectionListener listener) {
		setListener(listener);
	}

	public void setOnItemSelectedListener(SelectionListener listener) {
		setListener(listener);
	}

	public void setOnSelectionListener(SelectionListener listener) {
		setListener(listener);
	}

	public FormatSpinnerAdapter setOnItemPickedListener(SelectionListener listener) {
		setListener(listener);
		return this;
	}

	/** Lists every entry whatever the field shows, each with its icon when there are icons. */
	private static final class NoFilterAdapter extends ArrayAdapter<String> {
		private final String[] entries;
		private final int[] icons;

		NoFilterAdapter(Context context, String[] entries, int[] icons) {
			super(context, android.R.layout.simple_list_item_1, Arrays.asList(entries));
			this.entries = entries;
			this.icons = icons;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (icons != null && v instanceof TextView) {
				int icon = position < icons.length ? icons[position] : 0;
				((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
				((TextView) v).setCompoundDrawablePadding(16);
			}
			return v;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults r = new FilterResults();
					r.values = entries;
					r.count = entries.length;
					return r;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					notifyDataSetChanged();
				}
			};
		}
	}
}
