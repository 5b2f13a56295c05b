/*
 * Callback given an update result object and a raw list.
 */
package unnamed;

import java.util.List;

public interface PurchaseListener {
	void onPurchasesUpdated(com.android.billingclient.api.a result, List list);
};
