/*
 * Runs as a deadline check: if the future is still pending, it cancels it with interruption,
 * passes a message tagged BillingClient to zzc.zzn, and then runs the optional fallback.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzc;

import java.util.concurrent.Future;

/** Cancels a future that has not finished yet and then runs an optional fallback. */
public final class TimeoutCanceller implements Runnable {

    public final Future future;
    public final Runnable timeoutAction;

    public TimeoutCanceller(Future future, Runnable timeoutAction) {
        this.future = future;
        this.timeoutAction = timeoutAction;
    }

    @Override
    public final void run() {
        Future future = this.future;
        // A future that is already done or cancelled is left alone, and the fallback does not run.
        if (!future.isDone() && !future.isCancelled()) {
            Runnable runnable = timeoutAction;
            // true interrupts the thread running the task, if it has started.
            future.cancel(true);
            zzc.zzn("BillingClient", "Async task is taking too long, cancel it!");
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
