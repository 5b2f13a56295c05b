package unnamed;

/**
 * Layout resource IDs of the POI screens.
 */
public abstract class PoiLayouts {
    /**
     * Blank finals, each assigned exactly once in the static block.
     */
    public static final int dialog_poi_details;
    public static final int fragment_poi_search;
    public static final int item_poi;

    static {
        dialog_poi_details = 2131493078;
        fragment_poi_search = 2131493149;
        item_poi = 2131493194;
    }
}
