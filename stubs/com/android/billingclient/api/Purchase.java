// Stand-in for Google Play Billing (com.android.billingclient): a purchase record. The billing
// service cannot be reached here, so no Purchase is ever handed out: the app stays unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final int purchaseState;
    private final long purchaseTime;
    private final List<String> skus;

    public Purchase(int purchaseState, long purchaseTime, List<String> skus) {
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.skus = new ArrayList<>(skus);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public List<String> getSkus() {
        return skus;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
