package pl.openrnd.multilevellistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListView;

import unnamed.TreeItemClickListener;
import unnamed.TreeItemInfo;
import unnamed.TreeListAdapter;

/**
 * Stand-in for MultiLevelListView: a ListView over a TreeListAdapter. Tapping a group row
 * expands or collapses it (unless always expanded) and tells onGroupItemClicked; tapping a leaf
 * tells onItemClicked.
 */
public class MultiLevelListView extends ListView {

    private TreeListAdapter treeAdapter;
    private TreeItemClickListener treeListener;
    private boolean alwaysExpanded;

    private final AdapterView.OnItemClickListener proxy = (parent, view, position, id) -> {
        if (treeAdapter == null || position < 0 || position >= treeAdapter.getCount()) {
            return;
        }
        Object item = treeAdapter.getItem(position);
        TreeItemInfo info = treeAdapter.getItemInfo(position);
        if (info.isExpandable()) {
            if (!alwaysExpanded) {
                treeAdapter.setItemExpanded(item, !info.isExpanded());
                treeAdapter.refresh();
            }
            if (treeListener != null) treeListener.onGroupItemClicked(this, view, item, info);
        } else if (treeListener != null) {
            treeListener.onItemClicked(this, view, item, info);
        }
    };

    public MultiLevelListView(Context context) {
        super(context);
        super.setOnItemClickListener(proxy);
    }

    public MultiLevelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(proxy);
    }

    public void setAdapter(TreeListAdapter adapter) {
        this.treeAdapter = adapter;
        adapter.alwaysExpanded = alwaysExpanded;
        super.setAdapter(adapter);
    }

    public void setOnItemClickListener(TreeItemClickListener listener) {
        this.treeListener = listener;
    }

    public void setAlwaysExpanded(boolean alwaysExpanded) {
        this.alwaysExpanded = alwaysExpanded;
        if (treeAdapter != null) {
            treeAdapter.alwaysExpanded = alwaysExpanded;
            treeAdapter.refresh();
        }
    }

    /** The click handling of the rows, for rows' own buttons to call. */
    public AdapterView.OnItemClickListener getOnProxyItemClickListener() {
        return proxy;
    }
}
