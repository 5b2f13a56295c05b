package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Walks a folder and its subfolders and builds the tree shown for it: one node per folder (no
 * data) and one leaf per file that reads as a map, with the list of every map read. Hidden
 * entries (names starting with ".") are skipped unless asked for.
 */
public class TrackLoader {
    public ArrayList items = new ArrayList();
    public TreeItem root;

    public TrackLoader() {
    }

    public void scan(String directory, boolean includeHidden) {
        File dir = new File(directory);
        root = new TreeItem(null, new ArrayList(), dir.getName(), null, null, dir.getAbsolutePath(), false);
        root.setExpanded(true);
        scanFolder(dir, root, includeHidden);
    }

    private void scanFolder(File dir, TreeItem node, boolean includeHidden) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (!includeHidden && f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                TreeItem folder = new TreeItem(node, new ArrayList(), f.getName(), null, null, f.getAbsolutePath(), false);
                folder.setLevel(node.getLevel() + 1);
                node.addChild(folder);
                scanFolder(f, folder, includeHidden);
            } else {
                MapSource map = null;
                try (FileInputStream in = new FileInputStream(f)) {
                    map = MapFileReader.read(f.getName(), f.getAbsolutePath(), in);
                } catch (Exception ignored) {
                }
                if (map == null) continue;
                TreeItem leaf = new TreeItem(node, new ArrayList(), map.getName(), map.getDescription(), map, map.getPath());
                leaf.setLevel(node.getLevel() + 1);
                node.addChild(leaf);
                items.add(map);
            }
        }
    }

    public ArrayList getItems() {
        return items;
    }

    public TreeItem getRoot() {
        return root;
    }
}
