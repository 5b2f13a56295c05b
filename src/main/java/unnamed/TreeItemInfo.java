package unnamed;

/**
 * The place of a row in a tree list: its depth, and whether it has children and shows them.
 */
public class TreeItemInfo {

    private final int level;
    private final boolean expandable;
    private final boolean expanded;

    public TreeItemInfo(int level, boolean expandable, boolean expanded) {
        this.level = level;
        this.expandable = expandable;
        this.expanded = expanded;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
