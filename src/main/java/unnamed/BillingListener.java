/*
 * Callbacks for when a billing connection finishes setup or drops.
 */
package unnamed;

public interface BillingListener {
    void onBillingSetupFinished(com.android.billingclient.api.a billingResult);
    void onBillingServiceDisconnected();

}
