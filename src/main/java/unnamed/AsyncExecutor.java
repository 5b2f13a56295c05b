/*
 * Runs submitted tasks on a fixed-size pool of daemon threads and reports a rejected task as a
 * false return instead of an exception. shutdownAndWait stops intake and blocks until queued and
 * running tasks finish, after which tryExecute always returns false. The listener is only stored
 * here.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link Runnable} instances on a fixed pool of daemon threads.
 */
public class AsyncExecutor {

    public final ExecutorService executor;
    public final o97 listener;

    public AsyncExecutor(int maxConcurrent, o97 listener) {
        this.listener = listener;
        // Executors.newFixedThreadPool throws IllegalArgumentException when maxConcurrent is zero
        // or negative; every pool thread gets the same name.
        this.executor = Executors.newFixedThreadPool(maxConcurrent, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "VtmAsyncExecutor");
                // Daemon threads do not keep the JVM running once other threads end.
                thread.setDaemon(true);
                // One step below Thread.NORM_PRIORITY, which is 5.
                thread.setPriority(4);
                return thread;
            }
        });
    }

    public void shutdownAndWait() {
        this.executor.shutdown();
        try {
            // Long.MAX_VALUE seconds makes the wait effectively unbounded; an interrupt during the
            // wait surfaces as an unchecked exception.
            this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException("Couldn't shutdown loading thread");
        }
    }

    /**
     * Tries to execute the {@link Runnable} on the thread pool.
     *
     * @return whether the runnable was accepted
     */
    public boolean tryExecute(Runnable runnable) {
        try {
            // Once the executor is shut down, execute throws RejectedExecutionException, so the
            // method returns false.
            executor.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
