/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped Executor. execute queues
 * each task inside a SerialTask and starts the chain only when nothing is active. Each SerialTask,
 * once its task returns or throws, takes the shared lock and hands the next queued task to the
 * executor. As a result, activeTask is null exactly when the chain is idle.
 */
package unnamed;

import androidx.work.impl.utils.taskexecutor.SerialExecutor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class QueuedExecutor implements SerialExecutor {
    public final Executor executor;
    public final ArrayDeque tasks;
    public final Object lock;
    /**
     * Holds the wrapped task now handed to the executor; any change to it happens under lock.
     */
    public Runnable activeTask;

    public QueuedExecutor(Executor executor) {
        this.executor = executor;
        this.tasks = new ArrayDeque();
        this.lock = new Object();
    }

    @Override
    public boolean hasPendingTasks() {
        synchronized (this.lock) {
            // Looks only at the queue, so a task that is already running does not count.
            return !this.tasks.isEmpty();
        }
    }

    /**
     * Callers must hold lock; a null poll leaves activeTask null, so the next execute restarts the
     * chain.
     */
    public void scheduleNext() {
        this.activeTask = (Runnable) this.tasks.poll();
        Runnable next = this.activeTask;
        if (next != null) {
            this.executor.execute(next);
        }
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this.lock) {
            this.tasks.add(new SerialTask(this, task));
            if (this.activeTask == null) {
                scheduleNext();
            }
        }
    }

    public static class SerialTask implements Runnable {
        public final QueuedExecutor owner;
        public final Runnable task;

        public SerialTask(final QueuedExecutor owner, final Runnable task1) {
            this.owner = owner;
            this.task = task1;
        }

        @Override
        public void run() {
            try {
                this.task.run();
            } finally {
                synchronized (owner.lock) {
                    owner.scheduleNext();
                }
            }

        }
    }
}
