package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a tree: the root items, and below each expanded item its sub-items, one row
 * each with its TreeItemInfo. Subclasses say how the tree is made and draw the rows.
 */
public abstract class TreeListAdapter extends BaseAdapter {

    private List rootItems = new ArrayList();
    private final ArrayList<Object> rows = new ArrayList<>();
    private final ArrayList<TreeItemInfo> infos = new ArrayList<>();
    public boolean alwaysExpanded;

    public TreeListAdapter() {
    }

    public abstract List getSubItems(Object item);

    public abstract boolean isItemExpandable(Object item);

    public abstract boolean isItemExpanded(Object item);

    public abstract void setItemExpanded(Object item, boolean expanded);

    public abstract View getItemView(int position, Object item, View convertView, TreeItemInfo itemInfo);

    public void setItems(List items) {
        rootItems = items == null ? new ArrayList() : items;
        refresh();
    }

    /** Rebuilds the rows from the tree (after expanding or collapsing). */
    public void refresh() {
        rows.clear();
        infos.clear();
        add(rootItems, 0);
        notifyDataSetChanged();
    }

    private void add(List items, int level) {
        for (Object item : items) {
            boolean expandable = isItemExpandable(item);
            boolean expanded = expandable && (alwaysExpanded || isItemExpanded(item));
            rows.add(item);
            infos.add(new TreeItemInfo(level, expandable, expanded));
            if (expanded) {
                add(getSubItems(item), level + 1);
            }
        }
    }

    public TreeItemInfo getItemInfo(int position) {
        return infos.get(position);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, rows.get(position), convertView, infos.get(position));
    }
}
