/*
 * Bundles three execution targets behind ExecutorProvider: a main-thread executor that posts each
 * command to a Handler on the main Looper, a SerialExecutor wrapping the executor passed in, and a
 * coroutine dispatcher built on that same SerialExecutor. The getters only return the instances
 * made once in the constructor, so dispatcher work and direct submissions go through one shared
 * SerialExecutor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class AppExecutors2 implements ExecutorProvider {

    public final Executor mainExecutor;
    public final SerialExecutor serialExecutor;
    public final CoroutineDispatcher scheduler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppExecutors2(Executor executor) {
        mainExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        };
        serialExecutor = new SerialExecutor(executor);
        scheduler = ExecutorsKt.asCoroutineDispatcher(serialExecutor);
    }

    @Override
    public CoroutineDispatcher getScheduler() {
        return scheduler;
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

}
