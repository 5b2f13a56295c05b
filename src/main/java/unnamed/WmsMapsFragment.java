/*
 * Fits the shared map selector to WMS sources: listItems keeps only data store items that are
 * MapSource of kind WMS, rebuilding the database only refreshes the list, and an item's menu shows
 * its info.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * Map selector page of the WMS maps of the map list.
 */
public class WmsMapsFragment extends BaseMapsFragment {

    public WmsMapsFragment() {
        super("prf_nm_wms");
    }

    @Override
    public List<Object> listItems() {
        ArrayList<Object> rows = new ArrayList<>();
        // Scans all store items on every call; the instanceof test runs before the cast, so items
        // that are not MapSource are skipped safely.
        for (Object o : Aplicacion.instance.dataStore.getAllItems()) {
            if (o instanceof MapSource && accepts(((MapSource) o).getKind())) {
                rows.add(o);
            }
        }
        return rows;
    }

    private static boolean accepts(MapSource.LayerKind kind) {
        return kind == MapSource.LayerKind.WMS;
    }

    @Override
    public void createMapDatabase() {
        refreshMapList();
    }

    @Override
    public MapDatabase getDatabase() {
        return MapDatabase.getInstance();
    }

    @Override
    public void showItemMenu(MapSource map, int position) {
        showMapInfo(map);
    }

    /**
     * Left empty, so folder toggling does nothing on this page.
     */
    @Override
    public void showToggleFolderDialog(RecyclerView.ViewHolder holder, TreeNode folder, int position) {
    }
}
