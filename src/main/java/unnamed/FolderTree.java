package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder tree built from path names ("A | B | C" with the FolderNode separator), keeping the order
 * in which folders first appear. walk visits it depth first, parents before children.
 */
public class FolderTree {

    /** Called for each folder with its parent's full path (null for a root) and its depth (0 for a root). */
    public interface Visitor {
        void visit(FolderNode node, String parentPath, int depth);
    }

    private final List<FolderNode> roots = new ArrayList<>();

    public FolderTree() {
    }

    public void setNames(List names) {
        roots.clear();
        String sep = FolderNode.getSeparator();
        for (Object o : names) {
            if (o == null) continue;
            String[] parts = ((String) o).split(java.util.regex.Pattern.quote(sep));
            FolderNode node = null;
            for (String p : parts) {
                if (p.isEmpty()) continue;
                if (node == null) {
                    node = null;
                    for (FolderNode r : roots) {
                        if (r.getName().equals(p)) node = r;
                    }
                    if (node == null) {
                        node = new FolderNode(p);
                        roots.add(node);
                    }
                } else {
                    node = node.child(p);
                }
            }
        }
    }

    public List<FolderNode> getRoots() {
        return roots;
    }

    public void walk(Visitor visitor) {
        for (FolderNode r : roots) walk(r, null, 0, visitor);
    }

    private void walk(FolderNode node, String parentPath, int depth, Visitor visitor) {
        visitor.visit(node, parentPath, depth);
        String path = parentPath == null ? node.getName() : parentPath + FolderNode.getSeparator() + node.getName();
        for (FolderNode c : node.getChildren()) walk(c, path, depth + 1, visitor);
    }
}
