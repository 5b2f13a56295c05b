/*
 * Copies the ids of three POI layouts from the application's generated R class into constants
 * once, when the class is first loaded.
 */
package unnamed;

import com.obdera.oruxmapsbeta.R;

/**
 * Layout resource IDs of the POI screens.
 */
public abstract class PoiLayouts {
    public static final int dialog_poi_details;
    public static final int fragment_poi_search;
    public static final int item_poi;

    static {
        dialog_poi_details = R.layout.dialog_poi_details;
        fragment_poi_search = R.layout.fragment_poi_search;
        item_poi = R.layout.item_poi;
    }
}
