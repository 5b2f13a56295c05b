package com.obdera.oruxmaps.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.TimeUnit;

/**
 * Periodic sync with the remote account service. That service is a sign-in service that can't be
 * had here (stand-in): with an account the worker asks to be retried later, without one there is
 * nothing to sync.
 */
public class SicamiSyncWorker extends Worker {

	public static final String WORK_NAME = "sicami_sync";

	public SicamiSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	/** Every hours hours, the first run after delayMinutes, on a connected network. */
	public static void schedule(int delayMinutes, int hours) {
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SicamiSyncWorker.class, hours, TimeUnit.HOURS)
				.setInitialDelay(delayMinutes, TimeUnit.MINUTES)
				.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
				.build();
		WorkManager.getInstance(Aplicacion.instance)
				.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
	}

	public static void runOnce() {
		WorkManager.getInstance(Aplicacion.instance)
				.enqueueUniqueWork(WORK_NAME + "_now", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(SicamiSyncWorker.class));
	}

	@NonNull
	@Override
	public Result doWork() {
		return Aplicacion.instance.hasAccount() ? Result.retry() : Result.success();
	}
}
