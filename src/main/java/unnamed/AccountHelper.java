package unnamed;

import android.accounts.AccountManager;
import android.content.Context;

/**
 * Access to the accounts on the device.
 */
public class AccountHelper {
    public final AccountManager manager;

    public AccountHelper(Context context) {
        manager = AccountManager.get(context);
    }
}
