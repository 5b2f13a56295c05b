package unnamed;

import android.view.View;

/**
 * Rows of the track and route trees.
 */
public abstract class TreeBinder {

    /** A tree row (see {@link TreeViewHolder}). */
    public static class ViewHolder extends TreeViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
