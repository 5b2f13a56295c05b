/*
 * Keeps a tree of map sources grouped by directory, plus a flat list of items. addItem stores the
 * source in MapDatabase, hangs it under the node for its folder and notifies listeners, while
 * removeItem changes only the list and the tree. Both methods need root, which subclasses build in
 * rebuild, and both synchronize on the manager.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TreeManager {
    public TreeItem root;
    public ArrayList items;
    public boolean refreshing;
    public TreeManager(){
        items = new ArrayList<>();
    }
    public synchronized void addItem(MapSource gs){
        if (root == null) throw new RuntimeException(Aplicacion.instance.getString(R.string.not_init));
        MapDatabase md = MapDatabase.getInstance();
        // Database errors are swallowed and close always runs, so the tree is updated even when
        // the insert fails.
        try{
            md.open();
            md.insert(gs);
        }catch(Exception e){
        }finally{
            md.close();
        }
        insertItem(root, gs);
        Aplicacion.instance.eventNotifier.notifyChanged();
    }
    /**
     * Only nodes without data are directories. A node whose path equals the source's directory
     * gets a new leaf one level deeper. Otherwise the search descends into the children only when
     * the directory string contains the node's path; for example, from /maps it descends toward
     * /maps/topo. When no folder matches, the call returns false and nothing is added.
     */
    public final boolean insertItem(TreeItem rootNode, MapSource gs) {
        MapSource itemGs = (MapSource) rootNode.getData();
        File itemGsFile = new File (gs.getDirectory());
        if (itemGs == null) {
            File nodeDir = new File(rootNode.getPath());
            if (nodeDir.equals(itemGsFile)) {
                TreeItem newGridNode = new TreeItem(rootNode, Collections.emptyList(), gs.getLabel(), gs.getDetails(), gs, gs.getIcon());
                newGridNode.setLevel(rootNode.getLevel() + 1);
                rootNode.appendChild(newGridNode);
                items.add(gs);
                return true;
            } else if (gs.getDirectory().contains(nodeDir.getAbsolutePath())) {
                for (TreeItem childNode : (List<TreeItem>) rootNode.getChildren()) {
                    if (insertItem(childNode, gs)) return true;
                }
            }
        }
        return false;
    }
    public synchronized void removeItem(MapSource gs){
        if (root == null) throw new RuntimeException(Aplicacion.instance.getString(R.string.not_init));
        items.remove(gs);
        removeItemFrom(root, gs);
    }

    /**
     * Matches the leaf by identity rather than equals and detaches it from its parent; the first
     * match ends the search.
     */
    public final boolean removeItemFrom(TreeItem gridTreeItem, MapSource gs) {
        MapSource itemGs = (MapSource) gridTreeItem.getData();
        if (itemGs == null) {
            for (TreeItem childNode : (List<TreeItem>) gridTreeItem.getChildren()) {
                if (removeItemFrom(childNode, gs)) return true;
            }
            return false;
        } else if (itemGs == gs) {
            gridTreeItem.getParent().removeChild(gridTreeItem);
            return true;
        } else return false;
    }

    public ArrayList getItems() {
        return items;
    }

    public synchronized TreeItem getRoot(){
        return root;
    }
    public synchronized void refresh(){
        refreshing = false;
        rebuild();
        refreshing = true;
    }
    /**
     * Reads the tree again (as refresh).
     */
    public void reload() {
        refresh();
    }
    public abstract void rebuild();
}
