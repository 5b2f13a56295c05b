package unnamed;

import android.os.Build;

/**
 * Checks the network work constraint with id 7. A work spec takes part only when its required
 * network type is CONNECTED, and each reported NetworkState is tested by isNetworkMet.
 */
public final class NetworkMeteredController extends ConstraintController {

    public final int constraintId;

    public NetworkMeteredController(ConstraintTracker tracker) {
        super(tracker);
        this.constraintId = 7;
    }

    @Override
    public int getConstraintId() {
        return this.constraintId;
    }

    @Override
    public boolean requiresNetwork(WorkSpec workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "workSpec");
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    public boolean matchesValue(Object networkState) {
        return this.isNetworkMet((NetworkState) networkState);
    }

    public boolean isNetworkMet(NetworkState value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // On Android O (API 26) and later, a connected but unvalidated network also yields true;
        // earlier versions test the connection only.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? !value.isConnected() || !value.isValidated() : !value.isConnected();
    }
}
