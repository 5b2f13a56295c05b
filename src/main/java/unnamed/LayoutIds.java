package unnamed;

import com.obdera.oruxmapsbeta.R;

/**
 * Layouts of the purchase screen's rows.
 */
public final class LayoutIds {
    public static final int sku_details_row = R.layout.sku_details_row;
    public static final int sku_details_row_header = R.layout.sku_details_row_header;
}
