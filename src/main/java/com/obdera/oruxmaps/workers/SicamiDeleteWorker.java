package com.obdera.oruxmaps.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.List;

import unnamed.Track;

/**
 * Removes tracks: from the remote account (queued work, by server id) and from the device (the
 * tracks' files). The remote account service is a sign-in service that can't be had here
 * (stand-in): with an account the work asks to be retried later, without one there is nothing to
 * remove remotely.
 */
public class SicamiDeleteWorker extends Worker {

	public static final String KEY_IDS = "ids";

	public SicamiDeleteWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	/** Queues the removal of the tracks with these server ids, run on a connected network. */
	public static void enqueue(long[] serverIds) {
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SicamiDeleteWorker.class)
				.setInputData(new Data.Builder().putLongArray(KEY_IDS, serverIds).build())
				.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
				.build();
		WorkManager.getInstance(Aplicacion.instance).enqueue(request);
	}

	/** Deletes the file of each track that has one; answers how many files were deleted. */
	public static int deleteFiles(List<Track> tracks) {
		int deleted = 0;
		for (Track t : tracks) {
			String path = t.getFilePath();
			if (path != null && !path.isEmpty() && new File(path).delete()) deleted++;
		}
		return deleted;
	}

	@NonNull
	@Override
	public Result doWork() {
		long[] ids = getInputData().getLongArray(KEY_IDS);
		if (ids == null || ids.length == 0) return Result.success();
		return Aplicacion.instance.hasAccount() ? Result.retry() : Result.success();
	}
}
