package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of a tree whose nodes carry a {@link TrackTreeFragment.NodeData} (the overlay tree): a
 * tap on a row runs the click action, the row's visibility view the toggle action and its "more"
 * view the options action. Subclasses make the rows and finish binding them.
 */
public abstract class MultiLevelTreeAdapter extends TreeAdapter {

	public final NodeAction clickAction;

	public MultiLevelTreeAdapter(Context context, NodeAction clickAction, NodeAction toggleAction, NodeAction optionsAction,
			int closedIcon, int openIcon, int lockedIcon, int backgroundColor) {
		super(context, null, toggleAction, optionsAction, closedIcon, openIcon, lockedIcon, backgroundColor);
		this.clickAction = clickAction;
	}

	@Override
	public void onBindViewHolder(@NonNull TreeViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		if (clickAction != null) {
			final TreeItem item = getItem(position);
			holder.itemView.setOnClickListener(v -> {
				int pos = holder.getBindingAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) clickAction.apply(holder, item, pos);
			});
		}
	}

	@Override
	public final void bindNode(TreeViewHolder holder, TreeItem item, int position) {
		bindNode((TreeBinder.ViewHolder) holder, (TreeItem<TrackTreeFragment.NodeData>) item, position);
	}

	/** Finishes binding a row (made by onCreateViewHolder as a TreeBinder.ViewHolder). */
	public abstract void bindNode(TreeBinder.ViewHolder holder, TreeItem<TrackTreeFragment.NodeData> item, int position);
}
