package unnamed;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsbeta.R;

/**
 * A row of a {@link TreeAdapter}: the node's icon (R.id.icon), its folder arrow (R.id.iv_expand)
 * and name (R.id.tvName), when the row layout has them.
 */
public class TreeViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final ImageView expandIcon;
    public final View name;

    public TreeViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        expandIcon = itemView.findViewById(R.id.iv_expand);
        name = itemView.findViewById(R.id.tvName);
    }
}
