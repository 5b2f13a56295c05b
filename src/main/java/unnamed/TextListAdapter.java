package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.Arrays;

/**
 * Plain one-line text rows for a drop-down. It never filters, so the drop-down always lists every
 * entry whatever text the field shows.
 */
public class TextListAdapter extends ArrayAdapter<String> {
    public final String[] entries;

    public TextListAdapter(Context context, String[] entries) {
        super(context, android.R.layout.simple_list_item_1, Arrays.asList(entries));
        this.entries = entries;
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
