package unnamed;

import android.view.View;

import pl.openrnd.multilevellistview.MultiLevelListView;

/**
 * Taps on the rows of a tree list: a leaf (onItemClicked) or a group (onGroupItemClicked).
 */
public interface TreeItemClickListener {

    void onItemClicked(MultiLevelListView parent, View view, Object item, TreeItemInfo itemInfo);

    void onGroupItemClicked(MultiLevelListView parent, View view, Object item, TreeItemInfo itemInfo);
}
