package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper for a ScheduledExecutorService that manages runnables.
 */
public class ScheduledExecutorDisposable extends Scheduler.Worker implements Disposable  {

    public final ScheduledExecutorService executor;

	/**
	 * Volatile so a dispose on one thread is seen by schedule on another.
	 */
	public volatile boolean cancelled;
	
    public ScheduledExecutorDisposable(ThreadFactory threadFactory) {
    	this.executor = SchedulerPoolFactory.create(threadFactory);
    }
	@Override
	public void dispose() {
		// Only the first dispose or shutdown acts; dispose uses shutdownNow, which interrupts
		// running tasks, while shutdown lets queued tasks finish.
		if (!cancelled) {
			cancelled = true;
			executor.shutdownNow();
		}
		
	}
	

    public void shutdown() {
        if (!cancelled) {
            cancelled = true;
            executor.shutdown();
        }
    }
	@Override
	public boolean isDisposed() {
		return cancelled;
	}
	
    /**
     * Schedules the task unless this worker has been disposed.
     * @param action the task to schedule
     * @param delayTime the delay time
     * @param unit the time unit
     * @return the handle of the scheduled task
     */
    @Override
    public Disposable schedule(Runnable action, long delayTime, TimeUnit unit) {
        // After disposal nothing is scheduled and the shared empty handle is returned.
        if (cancelled) {
            return EmptyDisposable.INSTANCE;
        }
        
        return scheduleTask(action, delayTime, unit, null);
        
    }
   
    /**
     * Same as {@link #schedule(Runnable, long, TimeUnit)} with an optional tracking
     * container, but doesn't respect the shutdown-indicator {@link #cancelled}.
     * @param action the task to schedule
     * @param delayTime the delay time
     * @param unit the time unit
     * @param parent the optional tracking container
     * @return the TaskFuture instance
     */
    public TaskFuture scheduleTask(Runnable action, long delayTime, TimeUnit unit, DisposableContainer parent) {
        Runnable decoratedRun = RxJavaPlugins.onSchedule(action);

        TaskFuture run = new TaskFuture(decoratedRun, parent);

        if (parent != null) {
            // A container that refuses the task gets it back unscheduled, so it never runs.
            if (!parent.add(run)) {
                return run;
            }
        }
                
        try {
            Future<?> f;
            // A zero or negative delay submits immediately instead of scheduling.
            if (delayTime <= 0) {
                f = executor.submit((Callable<Object>)run);
            } else {
                f = executor.schedule((Callable<Object>)run, delayTime, unit);
            }
            ((TaskFuture)run).setFuture(f);
        } catch (RejectedExecutionException ex) {
            // On rejection the task is removed from its container, the error goes to
            // RxJavaPlugins.onError, and the unscheduled task is still returned.
            if (parent != null) {
                parent.delete(run);
            }
            RxJavaPlugins.onError(ex);
        }

        return run;
    }
    
    /**
     * Not tied to any container and ignores cancelled; a rejected task yields the empty handle.
     */
    public Disposable scheduleUntracked(Runnable run, long delayTime, TimeUnit unit) {
        final DirectTask future = new DirectTask(RxJavaPlugins.onSchedule(run));
        try {
            Future<?> f;
            if (delayTime <= 0) {
                f = executor.submit(future);
            } else {
                f = executor.schedule(future, delayTime, unit);
            }
            future.setFuture(f);
        } catch (RejectedExecutionException ex) {
            RxJavaPlugins.onError(ex);
            return EmptyDisposable.INSTANCE;
        }
        return future;
    }
	
}
