package com.obdera.oruxmaps.actividades;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.LocationService;

/**
 * A periodic job that keeps the mock GPS running in the background (the job scheduler's form of
 * MockGpsService's repeating alarm): while LocationService runs it does nothing; otherwise the
 * first run cancels the job.
 */
public class TestJobService extends JobService {
	private static final int JOB_ID = 4431;

	public static void scheduleJob(Context context) {
		JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (js == null) return;
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, TestJobService.class))
				.setPeriodic(15 * 60 * 1000L)
				.build();
		js.schedule(job);
	}

	public static void cancelJob() {
		JobScheduler js = (JobScheduler) Aplicacion.instance.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (js != null) js.cancel(JOB_ID);
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		if (!LocationService.getInstance().isRunning()) cancelJob();
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
