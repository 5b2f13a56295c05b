package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binds SKU rows and forwards row selections to a {@link SkuDetailsHelper}.
 */
public class SkuDetailsAdapter implements SkuViewHolder.SkuRowListener {

    public final ItemAdapter skuDetailsList;
    public final SkuDetailsHelper skuDetailsHelper;

    /**
     * Instantiates an adapter to show the entries.
     * @param activity The currently visible Activity.
     * @param skuDetailsList The list containing the SKU details to be rendered.
     * @param session The billing session for this controller.
     */
    public SkuDetailsAdapter(Activity activity, ItemAdapter skuDetailsList, BillingSession session) {
        this.skuDetailsList = skuDetailsList;
        skuDetailsHelper = new SkuDetailsHelper(activity, session);
    }

    @Override
    public void onSkuSelected(int position) {
        // A position with no item is ignored.
        SkuDetails details = skuDetailsList.getItem(position);
        if (details != null) {
            skuDetailsHelper.handleSelection(details);
        }
    }

    /**
     * Gets the SkuDetailsHelper instance.
     * @return The {@link SkuDetailsHelper}
     */
    public SkuDetailsHelper getSkuDetailsHelper() {
        return skuDetailsHelper;
    }

    /**
     * Every non-null row gets its title. Rows of type 0 get nothing more, and other types are also
     * bound by the helper. A null entry leaves the holder unchanged.
     */
    public void bindSkuRow(SkuDetails skuDetails, SkuViewHolder holder) {
        if (skuDetails != null) {
            holder.titleView.setText(skuDetails.getTitle());

            if (skuDetails.getType() != 0) {
                skuDetailsHelper.bindDetails(skuDetails, holder);
            }
        }
    }

    /**
     * View type 0 inflates the header layout and every other type the regular row. Passing false
     * keeps the row detached, with the parent supplying only layout params. The adapter is passed
     * as the row listener.
     */
    public final SkuViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.sku_details_row_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.sku_details_row, parent, false);
        }
        return new SkuViewHolder(view, this);
    }
}
