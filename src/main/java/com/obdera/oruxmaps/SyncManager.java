package com.obdera.oruxmaps;

import com.obdera.oruxmaps.workers.SicamiSyncWorker;

/**
 * Synchronises the user's data with the remote account service. That service (a sign-in
 * service) can't be reached from here: a sync only queues the sync worker, which stands in for it.
 */
public final class SyncManager {

	private static final SyncManager INSTANCE = new SyncManager();

	public static SyncManager getInstance() {
		return INSTANCE;
	}

	/** Queues a sync when the user has an account and sync is on; then runs onDone, if given. */
	public void sync(Runnable onDone) {
		Aplicacion app = Aplicacion.instance;
		if (app.config.sicamiSync && app.hasAccount()) {
			SicamiSyncWorker.runOnce();
		}
		if (onDone != null) onDone.run();
	}
}
