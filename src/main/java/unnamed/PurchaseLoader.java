package unnamed;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

/**
 * The in-app purchases of the user. There is no billing service here, so loading always answers
 * that nothing was bought (unpaid); done runs on the UI thread once loading ended.
 */
public class PurchaseLoader {

    private Set<String> purchased = Collections.emptySet();
    private boolean loaded;

    public PurchaseLoader() {
    }

    public void load(Activity activity, Runnable done) {
        purchased = Collections.emptySet();
        loaded = true;
        if (done != null) {
            activity.runOnUiThread(done);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }
}
