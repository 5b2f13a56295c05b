package com.obdera.oruxmaps.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import unnamed.AppConstants;

/**
 * Keeps two rotating copies of the tracks database (the app folder's oruxmapstracks.db, as
 * TrackDBAdapter opens it) in the backup folder (.backup and .backup2), the ones that
 * BackupRestore offers to restore. Once a day it checks: when the newer copy is older than the
 * configured number of days (config.gapSize, 0 = off), the older copy is overwritten.
 */
public class BackupsWorker extends Worker {

	public static final String WORK_NAME = "tracks_db_backups";
	public static final String DB_NAME = "oruxmapstracks.db";

	public BackupsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	public static void schedule() {
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackupsWorker.class, 1, TimeUnit.DAYS).build();
		WorkManager.getInstance(Aplicacion.instance)
				.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
	}

	@NonNull
	@Override
	public Result doWork() {
		try {
			backup(new File(Aplicacion.instance.getAppDirectory() + AppConstants.PATH_SEPARATOR + DB_NAME),
					new File(Aplicacion.instance.getAppDirectory() + AppConstants.BACKUP_DIR), Aplicacion.instance.config.gapSize, System.currentTimeMillis());
			return Result.success();
		} catch (IOException e) {
			return Result.failure();
		}
	}

	/** Returns the copy written, or null when none was due. */
	public static File backup(File db, File dir, int days, long now) throws IOException {
		if (days == 0 || !db.exists()) return null;
		dir.mkdirs();
		File bk = new File(dir, DB_NAME + ".backup");
		File bk2 = new File(dir, DB_NAME + ".backup2");
		File target;
		if (!bk.exists() && !bk2.exists()) {
			target = bk;
		} else {
			// Ties go to the first copy, so the second one is overwritten next.
			File newer = bk.lastModified() >= bk2.lastModified() ? bk : bk2;
			if (now - newer.lastModified() <= days * 86400000L) return null;
			target = newer == bk ? bk2 : bk;
		}
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(db); OutputStream out = new FileOutputStream(target)) {
			int len;
			while ((len = in.read(buffer)) >= 0) out.write(buffer, 0, len);
		}
		return target;
	}
}
