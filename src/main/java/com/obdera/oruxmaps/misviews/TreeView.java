/*
 * Shows an editable folder tree as a flat RecyclerView list that the user can expand, collapse and
 * reorder by dragging. NodeAdapter keeps the tree in roots, flattens its expanded part into
 * visibleNodes, and rebuilds that list after each change. A drag reorders only visibleNodes and
 * remembers the dragged node. When the finger lifts, TreeView's onTouchEvent asks the adapter to
 * put the node back into the tree, either at the top level directly or through a dialog as a
 * sibling or child of the node above it. Removals through removeNode and route changes from moves
 * are logged in extraEntries.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.MapStringEntry;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.TreeNode;

public class TreeView<T> extends RecyclerView {

    /**
     * Holds the tree, its flattened visible form, the drag selection and the change log; TreeView
     * uses it for both binding and drag handling.
     */
    public static class NodeAdapter extends RecyclerView.Adapter {

        public NodeAdapter.OnNodeClickListener itemClickListener;
        public NodeAdapter.OnNodeClickListener moreClickListener;
        /**
         * Top-level TreeNode list; replaced whole by setRoots and edited in place by removals and
         * moves.
         */
        public List roots = new ArrayList();
        /**
         * Rows shown, in display order; refilled from roots by rebuildVisible, but reordered
         * directly by moveItem during a drag.
         */
        public final List visibleNodes = new ArrayList();
        public final Context context;
        /**
         * Change log of MapStringEntry pairs: a removal adds (route, null), a move adds (old
         * route, new route), and callers can add their own through addEntry or addEntryPair.
         */
        public final ArrayList extraEntries = new ArrayList();
        /**
         * -1 together with a null selectedNode means no drag is pending.
         */
        public int selectedPosition = -1;
        public TreeNode selectedNode;
        /**
         * Set by moveItem and cleared by showOptionsDialog, so a plain tap that ends in ACTION_UP
         * does nothing.
         */
        public boolean moved;

        public NodeAdapter(Context context) {
            this.context = context;
        }

        public static void toggleAt(NodeAdapter adapter, int position) {
            adapter.toggleExpanded(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindNode((NodeAdapter.NodeViewHolder) holder, position);
        }

        public void addEntry(MapStringEntry e) {
            extraEntries.add(e);
        }

        public void addEntryPair(Object key, Object value) {
            // Both arguments go through toString, so neither may be null.
            extraEntries.add(new MapStringEntry(key.toString(), value.toString()));
        }

        public void removeNode(TreeNode node) {
            // Logs the whole subtree, the node and all its descendants, before detaching it, so
            // each route is built while the parent links still exist.
            node.visitAll(n -> recordNodeRemoved((TreeNode) n));
            // A node with no parent is a root and lives in roots, not in a children list.
            if (node.getParent() == null) {
                roots.remove(node);
            } else {
                node.getParent().getChildren().remove(node);
            }
            rebuildVisible();
        }

        public void showOptionsDialog() {
            // Runs on every ACTION_UP but only proceeds after a drag that left a selection; every
            // exit path clears moved.
            if (!moved || selectedPosition < 0 || selectedNode == null) {
                moved = false;
                return;
            }
            // The route is taken before detaching so finishMove can compare it with the route
            // after re-insertion.
            String previousRoute = selectedNode.getPath(" | ");
            if (selectedNode.getParent() == null)
                roots.remove(selectedNode);
            else selectedNode.getParent().getChildren().remove(selectedNode);

            // Dropped on the first row: the node becomes the first root, with no dialog and no
            // sorting.
            if (selectedPosition == 0) {
                selectedNode.setParent(null);
                roots.add(0, selectedNode);
                finishMove(previousRoute, null);
                moved = false;
                return;
            }
            // visibleNodes already reflects the drag, so the row just above the drop position is
            // the anchor; for example, dropping at row 3 anchors on the node now at row 2.
            TreeNode node = (TreeNode) visibleNodes.get(selectedPosition - 1);
            DialogInterface.OnClickListener asSibling = (dialog, which) -> insertAsSibling(node, dialog, which);

            DialogInterface.OnClickListener asChild = (dialog, which) -> insertAsChild(node, dialog, which);

            // Route logging and the list rebuild are left to the dismiss listener, which runs
            // finishMove once the dialog goes away.
            DialogInterface.OnDismissListener dismiss = l -> finishMove(previousRoute, l);

            new AlertDialogBuilder.Builder(context)
                    .setTitle(Aplicacion.instance.getString(R.string.options))
                    .setMessage(Aplicacion.instance.getString(R.string.to_level_of, node.getValue().toString()))
                    .setPositiveButton(R.string.level, asSibling)
                    .setNegativeButton(R.string.as_soon, asChild)
                    .setOnDismissListener(dismiss)
                    .setCancelable(false)
                    .create()
                    .show();
            // Cleared while the dialog is still open; selectedNode stays set for the button
            // handlers and for finishMove.
            moved = false;
        }

        public void rebuildVisible() {
            // Refills from roots, then signals a full data change so every row is rebound with
            // fresh positions.
            visibleNodes.clear();
            flattenVisible(roots, 0);
            notifyDataSetChanged();
        }

        // Aplana el arbol en la lista visible, bajando solo por los nodos expandidos
        public final void flattenVisible(List nodes, int level) {
            // Pre-order: a node comes before its children, and a collapsed node hides its whole
            // subtree. Example: root A expanded with children B and C, B collapsed, gives [A at
            // level 0, B at 1, C at 1].
            for (TreeNode node : (List<TreeNode>) nodes) {
                // Levels are reassigned on each rebuild, so a moved node picks up its new depth
                // here.
                node.setLevel(level);
                visibleNodes.add(node);
                if (node.isExpanded()) {
                    flattenVisible(node.getChildren(), level + 1);
                }
            }
        }

        @Override
        public int getItemCount() {
            return visibleNodes.size();
        }

        public ArrayList getEntries() {
            return extraEntries;
        }

        public List getVisibleNodes() {
            return visibleNodes;
        }

        public List getRoots() {
            return roots;
        }

        public void setRoots(List roots) {
            this.roots = roots;
            rebuildVisible();
        }

        @Override
        public NodeAdapter.NodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.tree_node_item, parent, false);
            return new NodeAdapter.NodeViewHolder(v);
        }

        public interface OnNodeClickListener {
            void onNodeClick(View v, TreeNode node, int position);
        }

        public static int compareByLabel(TreeNode a, TreeNode b) {
            // Case-insensitive comparison of the values' toString labels, used to sort children
            // after an insert.
            return a.getValue().toString().compareToIgnoreCase(b.getValue().toString());
        }

        public final void recordNodeRemoved(TreeNode node) {
            String route = node.getPath(" | ");
            // A null second value marks the route as removed.
            addEntry(new MapStringEntry(route, null));
        }

        public void setOnItemClickListener(NodeAdapter.OnNodeClickListener l) {
            itemClickListener = l;
        }

        public void setOnMoreClickListener(NodeAdapter.OnNodeClickListener l) {
            moreClickListener = l;
        }

        public final void toggleExpanded(int position) {
            // position indexes visibleNodes; the full rebuild afterwards makes the node's
            // descendants appear or vanish.
            TreeNode node = (TreeNode) visibleNodes.get(position);
            node.setExpanded(!node.isExpanded());
            rebuildVisible();
        }

        public final void setSelected(TreeNode node, int position) {
            selectedNode = node;
            selectedPosition = position;
        }

        private void onExpandClicked(int position, View v) {
            toggleExpanded(position);
        }

        public final void dispatchItemClick(NodeAdapter.NodeViewHolder holder, TreeNode node, int position, View v) {
            if (itemClickListener != null) itemClickListener.onNodeClick(holder.itemView, node, position);
        }

        public final void dispatchMoreClick(NodeAdapter.NodeViewHolder holder, TreeNode node, int position, View v) {
            if (moreClickListener != null) moreClickListener.onNodeClick(holder.moreButton, node, position);
        }

        //drag and drop
        public boolean moveItem(int fromPosition, int toPosition) {
            // Set even when the move is refused, so the drop still reaches showOptionsDialog.
            moved = true;
            TreeNode from = (TreeNode) visibleNodes.get(fromPosition);
            TreeNode to = (TreeNode) visibleNodes.get(toPosition);
            // Blocks pushing a node down onto one of its own descendants; for example, a folder at
            // row 2 with a child at row 3 cannot move to row 3, since that would nest it inside
            // itself.
            if (fromPosition <= toPosition && from.isAncestorOf(to)) return false;
            // Only the flat list changes here; the tree itself is edited on drop, in
            // showOptionsDialog.
            visibleNodes.remove(fromPosition);
            visibleNodes.add(toPosition, from);
            notifyItemMoved(fromPosition, toPosition);
            // The last accepted step wins, so selectedPosition ends as the row where the drag
            // stopped.
            setSelected(from, toPosition);
            return true;
        }

        public final void finishMove(String previousRoute, DialogInterface l) {
            String newRoute = selectedNode.getPath(" | ");
            // Nothing is logged when the node keeps the route it had, such as when it lands back
            // under its old parent.
            if (!newRoute.equals(previousRoute)) {
                extraEntries.add(new MapStringEntry(previousRoute, newRoute));
            }
            selectedPosition = -1;
            selectedNode = null;
            rebuildVisible();
        }

        public final void insertAsChild(TreeNode node, DialogInterface dialog, int which) {
            // Appended and then sorted by label, so the node's final place among the children does
            // not depend on where it was dropped.
            node.getChildren().add(selectedNode);
            ((List<TreeNode>) node.getChildren()).sort( NodeAdapter::compareByLabel );
            selectedNode.setParent(node);
        }

        public final void insertAsSibling(TreeNode node, DialogInterface dialog, int which) {
            // The anchor is a root, so the moved node becomes a root too.
            if (node.getParent() == null) {
                int nodePos = roots.indexOf(node);
                // Placed right after the anchor, though the sort that follows decides the final
                // order.
                roots.add(nodePos + 1, selectedNode);
                selectedNode.setParent(null);
                roots.sort( (Comparator<TreeNode>) NodeAdapter::compareRootsByLabel );
            } else {
                int nodePos = node.getParent().getChildren().indexOf(node);
                node.getParent().getChildren().add(nodePos + 1, selectedNode);
                selectedNode.setParent(node.getParent());
                ((List<TreeNode>) node.getParent().getChildren()).sort( NodeAdapter::compareChildrenByLabel );
            }
        }

        /**
         * The click listeners capture the position at bind time; rebuildVisible signals a full
         * change, so rows are rebound after each tree change.
         */
        public void bindNode(NodeAdapter.NodeViewHolder holder, int position) {
            TreeNode node = (TreeNode) visibleNodes.get(position);

            holder.nodeText.setOnClickListener(v -> dispatchItemClick(holder, node, position, v));

            ViewGroup.LayoutParams lp = holder.indentSpace.getLayoutParams();
            // Indent is 20 density-scaled units per level; for example, level 2 at density 1.5
            // gives 2 × 20 × 1.5 = 60 px.
            lp.width = (int) (node.getLevel() * 20 * Aplicacion.instance.config.density);
            holder.indentSpace.setLayoutParams(lp);

            holder.indentSpace.setLayoutParams(lp);
            holder.nodeText.setText(node.getValue().toString());
            // Leaves get no expand button, so toggling is offered only for nodes with children.
            holder.expandButton.setVisibility(node.getChildren().isEmpty() ? View.GONE : View.VISIBLE);
            holder.expandButton.setImageResource(node.isExpanded() ? R.drawable.carpeta_abierta : R.drawable.carpeta_cerrada);

            holder.expandButton.setOnClickListener(v -> onExpandClicked(position, v));

            holder.moreButton.setOnClickListener(v -> dispatchMoreClick(holder, node, position, v));
        }

        /**
         * Same ordering as compareByLabel, used when sorting roots after a sibling insert.
         */
        public static int compareRootsByLabel(TreeNode o1, TreeNode o2) {
            return o1.getValue().toString().compareToIgnoreCase(o2.getValue().toString());
        }

        /**
         * Same ordering again, used when sorting a parent's children after a sibling insert.
         */
        public static int compareChildrenByLabel(TreeNode o1, TreeNode o2) {
            return o1.getValue().toString().compareToIgnoreCase(o2.getValue().toString());
        }


        /**
         * Caches the four child views of tree_node_item so binding avoids repeated lookups.
         */
        public static class NodeViewHolder extends RecyclerView.ViewHolder {
            public TextView nodeText;
            public ImageButton expandButton;
            public View indentSpace;
            public View moreButton;

            public NodeViewHolder(View v) {
                super(v);
                nodeText = v.findViewById(R.id.nodeContent);
                expandButton = v.findViewById(R.id.expandButton);
                indentSpace = v.findViewById(R.id.indentSpace);
                moreButton = v.findViewById(R.id.moreButton);
            }
        }
    }

    /**
     * Typed reference kept beside RecyclerView's own, so the touch and drag code can call
     * NodeAdapter methods.
     */
    public NodeAdapter adapter;

    public void toggleNode(int position) {
        NodeAdapter.toggleAt(adapter, position);
    }

    public static NodeAdapter adapterOf(TreeView t) {
        return t.adapter;
    }

    public TreeView(Context context) {
        super(context);
        setup(context);
    }

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * All three constructors end here: a vertical list layout plus drag support.
     */
    public final void setup(Context context) {
        setLayoutManager(new LinearLayoutManager(context));

        enableDrag();
    }

    public final void enableDrag() {
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
                // Adapter positions, which match indices in visibleNodes.
                int fromPosition = source.getBindingAdapterPosition();
                int toPosition = target.getBindingAdapterPosition();
                // Returning false, as moveItem does for a descendant target, tells ItemTouchHelper
                // that the move did not happen.
                return adapterOf(TreeView.this).moveItem(fromPosition, toPosition);
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only vertical drags are allowed and swiping is off, which is why onSwiped is
                // empty.
                return ItemTouchHelper.Callback.makeMovementFlags(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN,  // hacia arriba y hacia abajo
                        0                         // sin swipe
                );
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The end of any touch, drag or not, is when a pending move is committed to the tree.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            adapter.showOptionsDialog();
        }
        // The event is still passed on, so normal scrolling and drag handling continue.
        return super.onTouchEvent(e);
    }

    public void setAdapter(NodeAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }
}
