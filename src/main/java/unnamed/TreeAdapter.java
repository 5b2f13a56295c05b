/*
 * Keeps the caller's top nodes in roots and a flattened, depth-first copy of the visible tree in
 * rows, which is what the RecyclerView positions index. Every change (new items, tree mode,
 * expandability, or a folder tap) rebuilds rows from roots and then refreshes the whole list. The
 * open set records expanded folders and is not cleared by setItems, so a node that appears again
 * keeps its state.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a tree of {@link TreeItem}s as an indented list. In tree mode every node is listed;
 * otherwise a folder shows its children once opened with its folder icon (when folders may be
 * opened). A tap on the row (or its R.id.iv_visible view) calls the toggle action, a tap on
 * R.id.iv_more the options action. Subclasses create the rows and finish binding them.
 */
public abstract class TreeAdapter extends RecyclerView.Adapter<TreeViewHolder> {

    public interface NodeAction {
        void apply(RecyclerView.ViewHolder holder, TreeItem item, int position);
    }

    public final Context context;
    public final NodeAction toggleAction;
    public final NodeAction optionsAction;
    public final int closedIcon, openIcon, lockedIcon, backgroundColor;
    /**
     * Replaced, never edited in place, by setItems.
     */
    public List<TreeItem> roots = new ArrayList<>();
    public final List<TreeItem> rows = new ArrayList<>();
    public final Set<TreeItem> open = new HashSet<>();
    public boolean treeMode;
    public boolean expandable = true;

    public TreeAdapter(Context context, List items, NodeAction toggleAction, NodeAction optionsAction,
                       int closedIcon, int openIcon, int lockedIcon, int backgroundColor) {
        this.context = context;
        this.toggleAction = toggleAction;
        this.optionsAction = optionsAction;
        this.closedIcon = closedIcon;
        this.openIcon = openIcon;
        this.lockedIcon = lockedIcon;
        this.backgroundColor = backgroundColor;
        if (items != null) setItems(items);
    }

    public void setItems(List items) {
        // A copy, so later changes to the caller's list do not reach the rows until setItems is
        // called again.
        roots = items == null ? new ArrayList<>() : new ArrayList<TreeItem>(items);
        rebuild();
    }

    public void setTreeMode(boolean treeMode) {
        this.treeMode = treeMode;
        rebuild();
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        rebuild();
    }

    private void rebuild() {
        rows.clear();
        for (TreeItem root : roots) add(root);
        notifyDataSetChanged();
    }

    /**
     * Adds the node, then its children straight after it; with A open over B and C, the rows are
     * A, B, C.
     */
    private void add(TreeItem item) {
        rows.add(item);
        if (treeMode || open.contains(item)) {
            for (Object child : item.getChildren()) add((TreeItem) child);
        }
    }

    /** The node shown at a row. */
    public TreeItem getItem(int position) {
        return rows.get(position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onBindViewHolder(@NonNull TreeViewHolder holder, int position) {
        final TreeItem item = rows.get(position);
        float density = context.getResources().getDisplayMetrics().density;
        // Indents 16 dp per level; at level 2 with density 2 the start padding is 64 px.
        holder.itemView.setPaddingRelative((int) (item.getLevel() * 16 * density), 0, 0, 0);
        // Zero means keep the layout's own background.
        if (backgroundColor != 0) holder.itemView.setBackgroundColor(backgroundColor);
        if (holder.name instanceof TextView) ((TextView) holder.name).setText(item.name);
        boolean folder = !item.getChildren().isEmpty();
        if (holder.expandIcon != null) {
            holder.expandIcon.setVisibility(folder ? View.VISIBLE : View.INVISIBLE);
            // The locked icon marks folders that a tap cannot open or close.
            holder.expandIcon.setImageResource(!expandable || treeMode ? lockedIcon : open.contains(item) ? openIcon : closedIcon);
            holder.expandIcon.setOnClickListener(v -> {
                // Reads the flags at tap time, so a row bound before setTreeMode or setExpandable
                // obeys the new setting.
                if (!expandable || treeMode || !folder) return;
                // remove returns false when the folder was closed, so it is then added: a toggle.
                if (!open.remove(item)) open.add(item);
                rebuild();
            });
        }
        View visible = holder.itemView.findViewById(R.id.iv_visible);
        View.OnClickListener toggle = v -> {
            // The bound position may be stale after a rebuild, so the current one is read and rows
            // no longer in the adapter are skipped.
            int pos = holder.getBindingAdapterPosition();
            if (toggleAction != null && pos != RecyclerView.NO_POSITION) toggleAction.apply(holder, item, pos);
        };
        holder.itemView.setOnClickListener(toggle);
        if (visible != null) visible.setOnClickListener(toggle);
        View more = holder.itemView.findViewById(R.id.iv_more);
        if (more != null) {
            more.setOnClickListener(v -> {
                int pos = holder.getBindingAdapterPosition();
                if (optionsAction != null && pos != RecyclerView.NO_POSITION) optionsAction.apply(holder, item, pos);
            });
        }
        // Called last, so a subclass can override anything set above.
        bindNode(holder, item, position);
    }

    /** Finishes binding a row after the common parts. */
    public abstract void bindNode(TreeViewHolder holder, TreeItem item, int position);
}
