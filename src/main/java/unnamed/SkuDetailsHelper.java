package unnamed;

import android.app.Activity;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;

/**
 * Shows the purchase state of a product row and answers a tap on its button. With billing out of
 * reach every product shows as not purchased and buying only explains that.
 */
public class SkuDetailsHelper {
    public final Activity activity;
    public final BillingSession session;

    public SkuDetailsHelper(Activity activity, BillingSession session) {
        this.activity = activity;
        this.session = session;
    }

    public void bindDetails(SkuDetails details, SkuViewHolder holder) {
        boolean owned = session.isPurchased(details.sku);
        holder.stateView.setText(owned ? R.string.billing_owned : R.string.billing_not_owned);
        holder.button.setEnabled(!owned);
    }

    public void handleSelection(SkuDetails details) {
        if (!session.isAvailable()) {
            Toast.makeText(activity, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
