package unnamed;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Background start-up work: loads the user's purchases and then runs the given callback. Google Play
 * billing cannot be reached in this build, so the purchase list stays empty and every purchase
 * check answers "unpaid".
 */
public class TaskRunner {
    public volatile List<Purchase> purchases = new ArrayList<>();

    public TaskRunner() {
    }

    public void run(Context context, Runnable onDone) {
        Thread t = new Thread(() -> {
            try {
                purchases = loadPurchases(context);
            } finally {
                onDone.run();
            }
        }, "TaskRunner");
        t.start();
    }

    // Without a billing service there is nothing owned.
    private List<Purchase> loadPurchases(Context context) {
        return new ArrayList<>();
    }
}
