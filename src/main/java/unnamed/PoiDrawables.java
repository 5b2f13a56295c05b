package unnamed;

import com.obdera.oruxmapsbeta.R;

/**
 * Drawables of the POI search: one icon per category group and the search icon.
 */
public final class PoiDrawables {
    public static final int ic_poi_historic = R.drawable.ic_poi_historic;
    public static final int ic_poi_hotel = R.drawable.ic_poi_hotel;
    public static final int ic_poi_nature = R.drawable.ic_poi_nature;
    public static final int ic_poi_restaurant = R.drawable.ic_poi_restaurant;
    public static final int ic_poi_shop = R.drawable.ic_poi_shop;
    public static final int ic_poi_transport = R.drawable.ic_poi_transport;
    public static final int ic_search = R.drawable.ic_search;
}
