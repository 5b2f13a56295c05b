/*
 * Represents a node in a mutable tree. Each node holds a parent link, a list of children, a name
 * that serves as both its label and its value, a payload with a hasData flag, and display state
 * such as level, visible and expanded. The parent and children links are set independently: the
 * child methods never set the child's parent, and setParent never touches any children list, so
 * callers keep both sides consistent. getPath(separator) builds a path by walking parent links,
 * while the path field is a separate value given at construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {
    public final String type;
    public final String path;
    public boolean hasData;
    public int level;
    public boolean visible = true;
    public boolean expanded = false;
    public String name;
    public Object data;
    public TreeNode parent;
    public List children;

    public TreeNode(TreeNode parent, List children, String name, String type, Object data, String path) {
        // hasData follows from data being non-null; the seven-argument form sets the flag
        // independently.
        this(parent, children, name, type, data, path, data != null);
    }

    public TreeNode(TreeNode parent, List children, String name, String type, Object data, String path, boolean hasData) {
        this.parent = parent;
        this.children = children;
        this.data = data;
        this.hasData = hasData;
        this.name = name;
        this.type = type;
        this.path = path;
    }

    /** A folder node named label under parent (null for a root); the label is also its value. */
    public TreeNode(TreeNode parent, Object label) {
        // A non-null label makes hasData true; type and path are left null.
        this(parent, new ArrayList(), label != null ? label.toString() : null, null, label, null);
    }

    public Object getLabel() {
        return name;
    }

    public void setLabel(Object label) {
        this.name = label != null ? label.toString() : null;
    }

    public Object getValue() {
        // Returns name, not data, so it gives the same result as getLabel.
        return name;
    }

    /** The labels from the root down to this node, joined by separator. */
    public String getPath(String separator) {
        // Each ancestor's name is prepended with the separator: for root A, child B, node C and
        // "/", the result is "A/B/C". A null name adds an empty segment.
        StringBuilder sb = new StringBuilder(name != null ? name : "");
        for (TreeNode p = parent; p != null; p = p.parent) {
            sb.insert(0, (p.name != null ? p.name : "") + separator);
        }
        return sb.toString();
    }

    /** Calls visitor for this node and then for every node below it, depth first. */
    public void visitAll(java.util.function.Consumer<TreeNode> visitor) {
        visitor.accept(this);
        // Children are cast to TreeNode, so the list must hold only TreeNode elements.
        for (Object c : children) ((TreeNode) c).visitAll(visitor);
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    /** Whether this node is node's parent, grandparent... */
    public boolean isAncestorOf(TreeNode node) {
        // The walk starts at node's parent, so a node is not its own ancestor, and a null node
        // gives false.
        for (TreeNode p = node == null ? null : node.parent; p != null; p = p.parent) {
            if (p == this) return true;
        }
        return false;
    }

    public Object getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public TreeNode getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public List getChildren() {
        return children;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean hasData() {
        return hasData;
    }

    public void addChild(TreeNode child) {
        if (child != null) {
            // Adds to the existing list in place, so a list handed out earlier sees the change;
            // List.add throws on an unmodifiable list.
            this.children.add(child);
        }
    }

    public void appendChild(TreeNode child) {
        if (child != null) {
            // Copy-on-write: a new ArrayList replaces children, so a list obtained earlier from
            // getChildren is not changed.
            ArrayList list = new ArrayList(this.children);
            list.add(child);
            this.children = list;
        }
    }

    public void removeChild(TreeNode child) {
        if (child != null) {
            ArrayList list = new ArrayList(this.children);
            // remove(Object) deletes only the first element equal to child; TreeNode does not
            // override equals, so elements are matched by identity.
            list.remove(child);
            this.children = list;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setChildren(List children) {
        this.children = children;
    }
}
