package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.SyncManager;

/**
 * Started when the stored account has a user and token but no id yet: in the background it asks
 * for a sync of the account, which the sync worker carries out.
 */
public class AccountSyncTask extends Thread {

	public AccountSyncTask() {
		super("account-sync");
		setDaemon(true);
	}

	@Override
	public void run() {
		SyncManager.getInstance().sync(() -> Aplicacion.instance.loadAccount(false));
	}
}
