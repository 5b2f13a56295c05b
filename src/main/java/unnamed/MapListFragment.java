package unnamed;

import androidx.fragment.app.Fragment;

/**
 * A page of the map selector listing maps.
 */
public abstract class MapListFragment extends Fragment {

    /** Reads the maps again (e.g. after a rescan) and shows them. */
    public abstract void refreshMaps();

    /** Shows the list again from what is loaded. */
    public abstract void reloadList();
}
