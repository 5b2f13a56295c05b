package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared background executor for short network and disk jobs.
 */
public abstract class AppExecutors {
    private static ThreadPoolExecutor executor;

    public static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /**
     * Creates the executor and starts one thread ahead of the first job.
     */
    public static void warmUp() {
        ((ThreadPoolExecutor) getExecutor()).prestartCoreThread();
    }
}
