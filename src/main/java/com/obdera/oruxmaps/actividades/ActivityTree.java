/*
 * Shows a hierarchy of folder names, passed in as " | "-separated path strings, as an expandable
 * tree that the user can edit or pick from. onCreate reads the selector flag and calls setupTree,
 * which turns the sorted path list into TreeNode roots through FolderTree and buildNode, and wires
 * taps to onNodeClick and showNodeMenu. Popup choices go through handlePopupItem to rename,
 * delete, add or select. Each rename records old-to-new path pairs in the adapter. The done action
 * returns those pairs plus every current path in tree order, while select returns a single path.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.TreeView;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.FolderNode;
import unnamed.PopupMenuHelper;
import unnamed.FolderTree;
import unnamed.TreeNode;

public class ActivityTree extends MiSherlockFragmentActivity {

    /**
     * treeView and adapter are assigned in setupTree, so any method that touches them needs
     * setupTree to have run first; selectorMode must be set before a menu opens, since
     * showNodeMenu reads it.
     */
    public TreeView treeView;
    public TreeView.NodeAdapter adapter;
    public boolean selectorMode;


    /**
     * Case-insensitive label order, used for the children built in buildNode, so "apple" sorts
     * before "Banana"; labels are cast to String, so a label of another type throws
     * ClassCastException.
     */
    public static int compareImported(TreeNode a, TreeNode b) {
        return ((String) a.getLabel()).compareToIgnoreCase((String) b.getLabel());
    }

    /**
     * Same comparison, used to keep siblings in order after addNode inserts a child.
     */
    public static int compareChildNames(TreeNode n1, TreeNode n2) {
        return ((String) n1.getLabel()).compareToIgnoreCase((String) n2.getLabel());
    }

    /**
     * Same comparison, applied to the root list when a top-level folder is added.
     */
    public static int compareRootNames(TreeNode n1, TreeNode n2) {
        return ((String) n1.getLabel()).compareToIgnoreCase((String) n2.getLabel());
    }


    /**
     * Must run after a content view holding R.id.treeView is set; the "tree" extra is expected to
     * hold " | "-joined paths such as "Maps | Europe".
     */
    public void setupTree() {
        treeView = findViewById(R.id.treeView);
        adapter = new TreeView.NodeAdapter(this);
        treeView.setAdapter(adapter);

        // build nodes from input
        final List roots = buildNodes(getIntent().getStringArrayListExtra("tree"));
        adapter.setRoots(roots);
        // Both listeners receive the clicked view, the node and its position; a tap goes through
        // onNodeClick, while the more button always opens the menu.
        adapter.setOnItemClickListener((v, n, p) -> onNodeClick(v, n, p));
        adapter.setOnMoreClickListener((v, n, p) -> showNodeMenu(v, n, p));
    }

    /**
     * A node with no children counts as a leaf even if it is an empty folder, so tapping it opens
     * the menu instead of toggling.
     */
    public final void onNodeClick(View v, final TreeNode node, final int position) {
        // only open menu on leaves or toggle expand on groups
        if (node.getChildren().isEmpty()) {
            showNodeMenu(v, node, position);
        } else {
            // expand/collapse
            treeView.toggleNode(position);
        }
    }

    /**
     * Returns false for any item id not handled here, so the popup treats that click as not
     * consumed.
     */
    public final boolean handlePopupItem(final TreeNode node, final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_rename) {
            showRenameDialog(node);
            return true;
        } else if (itemId == R.id.menu_delete) {
            // delete clicked
            adapter.removeNode(node);
            return true;
        } else if (itemId == R.id.menu_add_subfolder) {
            showAddFolderDialog(node);
            return true;
        } else if (itemId == R.id.menu_select) {
            // select clicked
            returnSelection(node);
            return true;
        }
        return false;
    }

    /**
     * A null node puts the new folder at root level, as addRootFolder does; the name is read in
     * addNode when OK is pressed, not when the dialog is built.
     */
    public void showAddFolderDialog(final TreeNode node) {
        View dialogView = View.inflate(this, R.layout.et_name, null);
        ((TextInputLayout) dialogView.findViewById(R.id.ti)).setHint(R.string.nombre);
        final EditText nameInput = dialogView.findViewById(R.id.et_value);
        dialogView.findViewById(R.id.intro).setVisibility(View.GONE);

        new CustomDialog.Builder(this)
            .setView(dialogView)
            .setTitle(R.string.folder)
            .setPositiveButton(R.string.ok, (d,p) -> addNode(nameInput,node,d,p))
            .setNegativeButton(R.string.cancel, null)
                .create()
            .show();
    }


    public final void addNode(EditText nameInput,TreeNode node, DialogInterface i,int p) {
        // Surrounding spaces are trimmed, so a name made only of spaces counts as empty and is
        // rejected with a message, and nothing is added.
        final String newName = nameInput.getText().toString().trim();
        if (newName.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.empty_name, 0, 3);
            return;
        }

        // The parent is passed to the constructor as well as being given the child, so getPath and
        // collectPaths can later walk up through getParent.
        TreeNode newNode = new TreeNode(node, newName);

        if (node != null) {

            node.getChildren().add(newNode);

            // sort children
            ((List<TreeNode>) node.getChildren()).sort((n1, n2) -> compareChildNames(n1, n2));

        } else {

            adapter.getRoots().add(newNode);

            // sort root nodes
            ((List<TreeNode>) adapter.getRoots()).sort((a, b) -> compareRootNames(a, b));
        }

        // The visible rows must be rebuilt for the inserted node to appear.
        adapter.rebuildVisible();
    }

    /**
     * Prefills the field with the current label; the change is applied in renameNode when OK is
     * pressed.
     */
    public final void showRenameDialog(final TreeNode node) {
        View root = View.inflate(this, R.layout.et_name, null);
        ((TextInputLayout) root.findViewById(R.id.ti)).setHint(R.string.nombre);
        final EditText input = root.findViewById(R.id.et_value);
        input.setText((CharSequence) node.getLabel());
        root.findViewById(R.id.intro).setVisibility(View.GONE);
        new CustomDialog.Builder(this).setView(root).setTitle(R.string.folder)
                .setPositiveButton(R.string.ok, (dialog, p) -> renameNode(input,node,dialog,p))
                .setNegativeButton(R.string.cancel, null).create().show();
    }


    public final void renameNode(EditText input ,TreeNode node,DialogInterface i,int p) {
        final String newName = input.getText().toString().trim();
        if (newName.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.empty_name, 0, 3);
            return;
        }

        // 1) capture old full path
        String oldPath = node.getPath(" | ");

        // 2) rename and compute new full path
        node.setLabel(newName);
        // getPath is built from the labels, so it has to be read both before and after setLabel:
        // renaming B under A to C gives "A | B" and then "A | C".
        String newPath = node.getPath(" | ");

        // 3) update all affected groups
        adapter.addEntryPair(oldPath, newPath);
        // Every descendant's path changes too, so each one gets its own pair; a child D yields "A
        // | B | D" → "A | C | D".
        addDescendantPairs(node, oldPath, newPath);

        // 4) refresh UI
        adapter.rebuildVisible();
    }

    /**
     * Walks depth-first, building each descendant's old and new paths by appending its unchanged
     * label to its parent's paths with the same " | " separator that getPath uses; a node with no
     * children adds nothing.
     */
    private void addDescendantPairs(TreeNode parent, String oldPath, String newPath) {
        for (TreeNode child : (List<TreeNode>) parent.getChildren()) {
            String label = (String) child.getLabel();
            String childOld = oldPath + " | " + label;
            String childNew = newPath + " | " + label;
            adapter.addEntryPair(childOld, childNew);
            addDescendantPairs(child, childOld, childNew);
        }
    }

    /**
     * Returns RESULT_OK with the node's path in the "path" extra; the "changes" and "all_nodes"
     * extras of the done action are not sent on this route.
     */
    public final void returnSelection(final TreeNode node) {
        // no dialog, finish immediately
        final String path = node.getPath(" | ");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("path", path);
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    /**
     * Preorder walk: each node's path is added before its children's paths, so a parent always
     * comes before its descendants in out. Each path is rebuilt by prepending ancestor labels, so
     * root A with child B gives "A" and then "A | B".
     */
    public final void collectPaths(List nodes, List out) {
        // walk tree, preserving order
        for (Object obj : nodes) {
            TreeNode n = (TreeNode) obj;

            StringBuilder sb = new StringBuilder();
            TreeNode cur = n.getParent();
            while (cur != null) {
                sb.insert(0, (String) cur.getLabel() + " | ");
                cur = cur.getParent();
            }
            sb.append((String) n.getLabel());
            out.add(sb.toString());

            // recurse into children
            if (n.getChildren() != null) {
                collectPaths(n.getChildren(), out);
            }
        }
    }

    // Vista
    public final void showNodeMenu(View anchor, final TreeNode node, int position) {
        // Selector mode hides rename and delete; edit mode hides add-subfolder and select, so in
        // the editor new folders come from the plus action instead.
        PopupMenu popupMenu = unnamed.PopupMenuHelper.create(this, anchor, R.menu.mi_popup, Aplicacion.instance.config.popupTheme);
        if (selectorMode) {
            popupMenu.getMenu().findItem(R.id.menu_rename).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.menu_add_subfolder).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_select).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(item -> handlePopupItem(node, item));

        popupMenu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tree_view);
        setActionBarNoBack();
        // A missing "selector" extra means edit mode; the flag is read before setupTree, so any
        // menu opened afterwards sees the right mode.
        selectorMode = getIntent().getBooleanExtra("selector", false);
        setupTree();
    }




    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The ids given here (4 help, 5 add, 0 cancel, 1 done) are the cases switched on in
        // onOptionsItemSelected; help sits in the overflow while the three tinted icons are always
        // shown.
        menu.add(4, 4, 0, "").setTitle(R.string.qa_orux_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(5, 5, 0, "").setIcon(DrawableUtils.getTintedDrawable( R.drawable.botones_mas, Aplicacion.instance.config.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 0, 0, "").setIcon(DrawableUtils.getTintedDrawable( R.drawable.botones_ko, Aplicacion.instance.config.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, 1, 0, "").setIcon(DrawableUtils.getTintedDrawable( R.drawable.botones_ok, Aplicacion.instance.config.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 1: // done
                // changes holds the old/new path pairs recorded by renames; all_nodes lists every
                // path left in the tree after adds and deletes, in collectPaths order.
                final ArrayList changes = adapter.getEntries();
                // collect all ordered paths
                final List roots = adapter.getRoots();
                final ArrayList<String> allPaths = new ArrayList<>();
                collectPaths(roots, allPaths);

                Intent returnIntent = new Intent();
                returnIntent.putParcelableArrayListExtra("changes", changes);
                returnIntent.putStringArrayListExtra("all_nodes", allPaths);
                setResult(RESULT_OK, returnIntent);
                finish();
                return true;
            case 0: // cancel
                // No extras are returned on cancel, so the caller receives none of this session's
                // edits.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case 5:
                addRootFolder();
                return true;

            case 4:
                showHelp();
                return true;

        }
        // Ids with no case are also reported as handled.
        return true;
    }

    public final void addRootFolder() {

        showAddFolderDialog(null);

    }

    /**
     * Creates the TreeNode for fnode under parent and recurses into its children, then sorts the
     * new node's children once all of them exist.
     */
    public final void buildNode(TreeNode parent, FolderNode fnode) {
        TreeNode node = new TreeNode(parent, fnode.getLabel());
        parent.addChild(node);

        for (FolderNode child : fnode.getChildren()) {
            buildNode(node, child);
        }
        ((List<TreeNode>) node.getChildren()).sort((n1, n2) -> compareImported(n1, n2));
    }


    /**
     * The incoming list is sorted in place, case-insensitively; a missing "tree" extra gives null
     * here and the sort throws NullPointerException. The separator is set on FolderNode before
     * setNames, matching the " | " that getPath uses.
     */
    public final List buildNodes(List input) {
        List nodes = new ArrayList();
        // sort input list
        input.sort((a, b) -> ((String) a).compareToIgnoreCase((String) b));

        FolderTree builder = new FolderTree();
        FolderNode.setSeparator(" | ");
        builder.setNames(input);

        for (final FolderNode r : builder.getRoots()) {
            // Roots get a null parent, which is what ends the parent walk in collectPaths.
            TreeNode node = new TreeNode(null, r.getLabel());
            nodes.add(node);
            // recurse
            for (FolderNode child : r.getChildren()) {
                buildNode(node, child);
            }
        }

        return nodes;
    }

    /**
     * Shows the tree help text in a dialog with a single OK button.
     */
    public void showHelp() {
        new AlertDialogBuilder.Builder(this).setMessage(R.string.h_tree_nodes).setTitle(R.string.qa_orux_help).setPositiveButton(R.string.ok, null)
                .create().show();
    }

}
