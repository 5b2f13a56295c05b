/*
 * Re-exports seven generated R.id values under the same names, so row code can reach them through
 * this one class; each field holds exactly its view's id.
 */
package unnamed;

import com.obdera.oruxmapsbeta.R;

/**
 * View ids of a POI result row (layout item_poi).
 */
public final class IdRes {
    public static final int btnPoiDetails = R.id.btnPoiDetails;
    public static final int cbPoiSelection = R.id.cbPoiSelection;
    public static final int ivPoiIcon = R.id.ivPoiIcon;
    public static final int tvPoiCategory = R.id.tvPoiCategory;
    public static final int tvPoiCoordinates = R.id.tvPoiCoordinates;
    public static final int tvPoiDistance = R.id.tvPoiDistance;
    public static final int tvPoiName = R.id.tvPoiName;
}
