package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of a folder path tree: its own name and its sub-folders. Paths are split with the
 * separator set by setSeparator (shared by all nodes).
 */
public class FolderNode {
    private static String separator = "/";

    private final String name;
    private final List<FolderNode> children = new ArrayList<>();

    public FolderNode(String name) {
        this.name = name;
    }

    public static void setSeparator(String sep) {
        separator = sep;
    }

    public static String getSeparator() {
        return separator;
    }

    public String getName() {
        return name;
    }

    /** Text shown for the folder: its own name. */
    public String getLabel() {
        return name;
    }

    public List<FolderNode> getChildren() {
        return children;
    }

    /** The child with that name, created (at the end) when missing. */
    FolderNode child(String childName) {
        for (FolderNode c : children) {
            if (c.name.equals(childName)) return c;
        }
        FolderNode c = new FolderNode(childName);
        children.add(c);
        return c;
    }
}
