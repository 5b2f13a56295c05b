/*
 * Dialog fragment over a tree of map overlays, where each TreeNode's data is a NodeData holding
 * the overlay feature. Recursive walks over that tree collect a branch's markers and shapes,
 * average its center, spread a visibility change down to descendants and up through ancestors, and
 * wrap a branch as a Track. Actions the user confirms are sent to the host activity by id through
 * onAction.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

public class TrackTreeFragment extends BaseDialogFragment {

    public TreeAdapter adapter;
    public RecyclerView recyclerView;
    public final List<Track> items  = new ArrayList<>();




    /**
     * On yes, onDeleteConfirmed sends id to the host activity and, when closeView is set,
     * dismisses this dialog.
     */
    public void showDeleteDialog(int message, int id, boolean closeView) {
        new AlertDialogBuilder.Builder(getContext()).setType(3)
                .setMessage(message).setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(id, closeView, dialog, which))
                .setNegativeButton(R.string.no, null).create().show();
    }

    public final void onDeleteConfirmed(int id, boolean closeView, DialogInterface dialog, int which) {
        // The action goes out only when the host is a MiSherlockFragmentActivity, but dismissal
        // happens either way.
        if (getActivity() instanceof MiSherlockFragmentActivity) {
            ((MiSherlockFragmentActivity) getActivity()).onAction(id, null);
        }
        if (closeView)
            dismiss();
    }

    /**
     * Walks depth-first, the node before its children. A segment item adds its inner segment to
     * shapes, while other overlay types and null data add nothing, and children are still visited.
     * getChildren must not return null here.
     */
    public void collectItems(List<MapOverlayItem> markers, List<PolylineShape> shapes, TreeNode node) {
        NodeData root = (NodeData) node.data;

        if (root != null) {
            Feature2 item = root.overlay;
            if (item instanceof MapOverlayItem) {
                markers.add((MapOverlayItem) item);
            } else if (item instanceof PolylineShape) {
                shapes.add((PolylineShape) item);
            } else if (item instanceof OverlayLayerManager.SegmentItem) {
                OverlayLayerManager.SegmentItem segment = (OverlayLayerManager.SegmentItem) item;
                shapes.add(segment.segment);
            }
        }

        for (TreeNode child : (List<TreeNode>) node.getChildren()) {
            collectItems(markers, shapes, child);
        }
    }

    /**
     * Shows a toast only when the overlay is null or not persisted; the node data must be a
     * non-null NodeData.
     */
    public void ensurePermanent(TreeNode node) {
        Feature2 item = ((NodeData) node.getData()).overlay;
        if (item != null && item.isPersisted()) {
            // permanent, nothing to report
        } else {
            Aplicacion.instance.showToastMessage("Not permanent!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Closes the options menu, then opens the property editor for node; the editor's callback runs
     * refreshNode to recheck persistence and redraw that row.
     */
    public void deleteNode(OptionsDialogMenu controller, TreeNode node, int position) {
        controller.dismiss();
        PropertyDialogs.showEditDialog(getContext(), node, () -> refreshNode(node, position));

    }

    public final void refreshNode(TreeNode node, int position) {
        ensurePermanent(node);
        adapter.notifyItemChanged(position);


    }


    /**
     * A node with an overlay gives that overlay's center; otherwise its children's centers are
     * averaged, each child counting once however many items it holds. E.g. children at (10,20) and
     * (30,40) give (20,30), and no children give (0,0).
     */
    public double[] computeCenter(TreeNode root) {
        NodeData node = (NodeData) root.getData();
        if (node != null && node.overlay != null) {
            return node.overlay.getCenter();
        }
        double[] sum = new double[2];
        for (TreeNode child : (List<TreeNode>) root.getChildren()) {
            double[] c = computeCenter(child);
            sum[0] = sum[0] + c[0];
            sum[1] = sum[1] + c[1];
        }
        int n = root.getChildren().size();
        if (n > 0) {
            sum[0] = sum[0] / n;
            sum[1] = sum[1] / n;
        }
        return sum;
    }

    public void moveMapToNode(OptionsDialogMenu controller, TreeNode node) {
        controller.dismiss();
        double[] C = computeCenter(node);
        // A center with a zero in either coordinate is not sent, which covers the (0,0) of an
        // empty branch.
        if (C[0] != 0 && C[1] != 0 && getActivity() instanceof MiSherlockFragmentActivity) {
            ((MiSherlockFragmentActivity) getActivity()).onAction(R.id.nav_move_map_direct, new double[]{C[0], C[1]});
        }


    }

    /**
     * Walks up from node. When all siblings now share node's state, the parent takes that state
     * and the walk goes on; when they differ, a hidden parent is shown and the walk goes on. E.g.
     * hiding the last shown child hides its group, and showing one child of a hidden group shows
     * the group. The node's own flag must be set before the call, as it is among the children
     * checked.
     */
    public void updateAncestors(TreeNode node, boolean visible) {
        TreeNode parent = node.getParent();
        if (parent != null) {
            boolean parentActive = parent.isExpanded();
            boolean nodeActive = !visible; // an active node is a hidden one
            boolean update = false;
            for (TreeNode child : (List<TreeNode>) parent.getChildren()) {
                if (child.isExpanded() != nodeActive) { // a child differs from the new state
                    update = true;
                    break;
                }
            }

            if (!update) {
                // all children share the state: the parent takes it too
                if (nodeActive == parentActive)
                    return;
                parent.setExpanded(!visible);
                if (((NodeData) parent.data).overlay != null)
                    ((NodeData) parent.data).overlay.setVisible(visible);
                updateAncestors(parent, visible);


            } else {
                // children differ: the parent is shown
                if (!parentActive)
                    return;
                parent.setExpanded(false);
                if (((NodeData) parent.data).overlay != null)
                    ((NodeData) parent.data).overlay.setVisible(true);
                updateAncestors(parent, visible);

            }

        }

    }

    /**
     * The parameter is stored in the expanded flag and its negation goes to the overlays; e.g.
     * passing true marks every node in the branch expanded and hides every overlay, matching the
     * expanded-means-hidden use in updateAncestors.
     */
    public void setVisibilityRecursive(TreeNode node, boolean visible) {
        node.setExpanded(visible);
        if (((NodeData) node.data).overlay != null)
            ((NodeData) node.data).overlay.setVisible(!visible);
        List children = node.getChildren();
        if (children != null) {
            for (TreeNode child : (List<TreeNode>) children) {
                setVisibilityRecursive(child, visible);
            }
        }

    }

    /**
     * A track group holding a track, or a track itself, is returned as is. Anything else,
     * including a group whose track is null, gets a new Track built from every marker and shape
     * under the node and named after it.
     */
    public Track toGroup(TreeNode node) {
        final NodeData root = (NodeData) node.data;
        // a track group or a track: return the track itself
        if (root != null) {
            if (root.overlay instanceof OverlayLayerManager.TrackGroup) {
                if (((OverlayLayerManager.TrackGroup) root.overlay).overlay != null)
                    return ((OverlayLayerManager.TrackGroup) root.overlay).overlay;
            }
            if (root.overlay instanceof Track) {
                return (Track) root.overlay;
            }
        }
        // else return a temporal group with the items
        Track newtrk = new Track();
        List<MapOverlayItem> markers = new ArrayList<>();
        List<PolylineShape> segments = new ArrayList<>();
        collectItems(markers, segments, node);
        newtrk.setMarkers(markers);
        newtrk.setSegments(segments);
        newtrk.setBaseName(node.getName());
        return newtrk;
    }


    public static class NodeData {
        public Feature2 overlay;
        public boolean visible = true;
        public boolean checked;
        public String title;

        public String toString() {
            return title;
        }

        /**
         * Two NodeData are equal when their titles match, whatever their overlays or flags; a null
         * title on the receiver makes equals throw.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof NodeData))
                return false;
            NodeData node = (NodeData) obj;
            return title.equals(node.title);
        }
    }



    public static class NodeViewHolder extends TreeBinder.ViewHolder {
        public final View visibilityIcon;
        public final View deleteIcon;
        public final View geoExclIcon;
        public final View nameView;

        /**
         * Looks up the row's four views once, when the holder is created.
         */
        public NodeViewHolder(View itemView) {
            super(itemView);
            visibilityIcon = itemView.findViewById(R.id.iv_visible);
            geoExclIcon = itemView.findViewById(R.id.iv_geo_excl);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
            nameView = itemView.findViewById(R.id.tvName);
        }
    }
}
