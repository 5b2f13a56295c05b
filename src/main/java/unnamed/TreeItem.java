package unnamed;

import java.util.List;

/**
 * A node of a displayed tree; the same node as {@link TreeNode}, typed by the data it holds.
 */
public class TreeItem<T> extends TreeNode {

    public TreeItem(TreeNode parent, List children, String name, String type, Object data, String path) {
        super(parent, children, name, type, data, path);
    }

    public TreeItem(TreeNode parent, List children, String name, String type, Object data, String path, boolean hasData) {
        super(parent, children, name, type, data, path, hasData);
    }

    @Override
    public TreeItem<T> getParent() {
        return (TreeItem<T>) parent;
    }

    @Override
    public List<TreeItem<T>> getChildren() {
        return (List<TreeItem<T>>) super.getChildren();
    }

    @Override
    public T getData() {
        return (T) data;
    }
}
