package unnamed;

import com.android.billingclient.api.Purchase;
import com.obdera.oruxmaps.Aplicacion;

/**
 * The purchase screen's view of Google Play billing. Billing cannot be reached in this build: the
 * owned purchases are the (empty) list loaded at start, and buying is not possible.
 */
public class BillingSession {

    public boolean isAvailable() {
        return false;
    }

    public boolean isPurchased(String sku) {
        for (Purchase p : Aplicacion.instance.getTaskRunner().purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.getSkus().contains(sku)) return true;
        }
        return false;
    }
}
