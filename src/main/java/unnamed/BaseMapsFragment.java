/*
 * Subclasses supply the database, its rebuild and the menus; this class flattens the database's
 * tree into rows and binds each row to a clickable TextView. listItems walks the tree, or falls
 * back to the plain map list, and the adapter keeps a copy of those rows. refreshMapList rebuilds
 * that copy whenever the maps change, for example after deleteMap. Taps select a map; long taps
 * reach the subclass's menus only while the adapter is editable.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * A map selector page showing the maps of its database as a list (folders and maps). A tap on a
 * map returns it to the map screen (result 99, extra "mapaName"); a long tap opens the map's
 * options (showItemMenu) or a folder's enable/disable dialog.
 */
public abstract class BaseMapsFragment extends MapListFragment {

    /**
     * Result code set in selectMap just before the activity finishes.
     */
    public static final int RESULT_MAP_SELECTED = 99;

    /** Preferences key of this page's settings. */
    public final String prefKey;
    /**
     * Created in onCreateView; it is null before the view exists, which refreshMapList checks.
     */
    public MapsAdapter adapter;

    public BaseMapsFragment(String prefKey) {
        this.prefKey = prefKey;
    }

    /** Builds (rescans) the map database of this page. */
    public abstract void createMapDatabase();

    public abstract MapDatabase getDatabase();

    public abstract void showItemMenu(MapSource map, int position);

    public abstract void showToggleFolderDialog(RecyclerView.ViewHolder holder, TreeNode folder, int position);

    /** The rows of the list: the maps of this page's database (folders first, as the tree has them). */
    public List<Object> listItems() {
        ArrayList<Object> rows = new ArrayList<>();
        MapDatabase db = getDatabase();
        // A database without a tree root falls back to its flat map list; with no database the
        // list is empty.
        TreeNode root = db == null ? null : db.getRoot();
        if (root != null) {
            addRows(rows, root);
        } else if (db != null) {
            rows.addAll(db.getMaps());
        }
        return rows;
    }

    /**
     * Depth-first: each child is added before its own children, so a folder row comes before the
     * rows inside it. It descends only into children that hold no data and whose isExpanded() is
     * false; nodes holding data are treated as leaves.
     */
    private static void addRows(List<Object> rows, TreeNode node) {
        List children = node.getChildren();
        if (children == null) {
            return;
        }
        for (Object o : children) {
            TreeNode child = (TreeNode) o;
            rows.add(child);
            if (!child.hasData() && !child.isExpanded()) {
                addRows(rows, child);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new MapsAdapter();
        list.setAdapter(adapter);
        adapter.setItems(listItems());
        if (adapter.getItemCount() == 0) {
            // Nothing known yet: read the maps now (the first time the page is shown).
            createMapDatabase();
        }
        return list;
    }

    @Override
    public void refreshMaps() {
        createMapDatabase();
    }

    @Override
    public void reloadList() {
        refreshMapList();
    }

    public void refreshMapList() {
        if (adapter != null) {
            adapter.setItems(listItems());
        }
    }

    public void showMessage(int text, int type) {
        Aplicacion.instance.showMessage(text, 0, type);
    }

    /** Returns the map to the map screen. */
    public void selectMap(MapSource map) {
        Activity a = getActivity();
        // The fragment may already be detached when the tap arrives; then nothing happens.
        if (a == null) {
            return;
        }
        a.setResult(RESULT_MAP_SELECTED, new Intent().putExtra("mapaName", map.getName()));
        a.finish();
    }

    /** Deletes the map's file and forgets it. */
    public void deleteMap(MapSource map, int position) {
        // Only maps with a file path are removed from disk and from the database; the list is
        // refreshed in every case.
        String path = map.getPath();
        if (path != null) {
            new java.io.File(path).delete();
            // The database is opened for this one deletion and closed in finally, even if
            // deleteMap throws.
            MapDatabase db = MapDatabase.getInstance().open();
            try {
                db.deleteMap(path);
            } finally {
                db.close();
            }
        }
        refreshMapList();
    }

    /** Shows name, kind, file and attribution of the map. */
    public void showMapInfo(MapSource map) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        // Maps without a file show their URL instead; String.valueOf prints "null" if that is
        // missing too.
        String text = map.getDisplayName() + "\n" + map.getKind() + "\n" + (map.getPath() != null ? map.getPath() : String.valueOf(map.getUrl()));
        Toast.makeText(a, text, Toast.LENGTH_LONG).show();
    }

    /** Rows of folders (TreeNode without data) and maps (MapSource, or a TreeNode holding one). */
    public class MapsAdapter extends RecyclerView.Adapter<MapsAdapter.Holder> {

        private final ArrayList<Object> items = new ArrayList<>();
        /**
         * When false, long taps return false and no menu opens.
         */
        private boolean editable = true;

        public class Holder extends RecyclerView.ViewHolder {
            public final TextView text;

            Holder(TextView v) {
                super(v);
                text = v;
            }
        }

        public void setItems(List<Object> rows) {
            items.clear();
            items.addAll(rows);
            notifyDataSetChanged();
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        /** The folder's state changed: redraw its row. */
        public void updateNode(RecyclerView.ViewHolder holder, TreeNode node, int position) {
            notifyItemChanged(position);
        }

        /**
         * A row counts as a map if it is a MapSource or a TreeNode holding one; anything else is
         * treated as a folder in onBindViewHolder.
         */
        private MapSource mapOf(Object item) {
            if (item instanceof MapSource) return (MapSource) item;
            if (item instanceof TreeNode && ((TreeNode) item).getData() instanceof MapSource) {
                return (MapSource) ((TreeNode) item).getData();
            }
            return null;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView v = new TextView(parent.getContext());
            // 12 dp converted to pixels for the screen density, e.g. 36 px at density 3.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
            v.setPadding(pad, pad, pad, pad);
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Object item = items.get(position);
            MapSource map = mapOf(item);
            if (map != null) {
                holder.text.setText(map.getDisplayName());
                // Listeners are set on every bind because holders are recycled between map and
                // folder rows; the folder branch clears the click listener for the same reason.
                holder.itemView.setOnClickListener(v -> selectMap(map));
                holder.itemView.setOnLongClickListener(v -> {
                    // The position is read at the time of the tap, not captured at bind, so it
                    // stays right after rows are inserted or removed.
                    if (editable) showItemMenu(map, holder.getBindingAdapterPosition());
                    return editable;
                });
            } else {
                TreeNode folder = (TreeNode) item;
                // Two spaces per level below the first: a level-3 folder gets 4 spaces before
                // "[name]", while levels 0 and 1 get none.
                int level = Math.max(0, folder.getLevel() - 1);
                holder.text.setText(new String(new char[level * 2]).replace('\0', ' ') + "[" + folder.getName() + "]");
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnLongClickListener(v -> {
                    if (editable) showToggleFolderDialog(holder, folder, holder.getBindingAdapterPosition());
                    return editable;
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
