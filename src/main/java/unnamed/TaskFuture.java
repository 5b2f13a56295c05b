/*
 * Runs a task and lets it be cancelled, using three atomic slots. Slot 0 holds the TaskTracker
 * until it becomes NOTIFIED or DONE, slot 1 holds the scheduled Future until it becomes CANCELLED,
 * INTERRUPTING or DONE, and slot 2 holds the thread running the task. dispose and run race on
 * slots 0 and 1 through compare-and-set, so they do not both remove the task from the tracker, and
 * a future set after dispose is still cancelled.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class TaskFuture extends AtomicReferenceArray implements Runnable, Callable, Disposable
{
  public static final Object NOTIFIED;
  public static final Object CANCELLED;
  public static final Object INTERRUPTING;
  public static final Object DONE;
  public final Runnable task;

  public TaskFuture(Runnable task, TaskTracker listener)
  {
    super(3);
    this.task = task;
    this.lazySet(0, listener);
  }

  @Override
  public void dispose()
  {
    while (true)
    {
      Object state1 = this.get(1);
      if (state1 != DONE && state1 != CANCELLED && state1 != INTERRUPTING)
      {
        // Interrupts only when another thread disposes; a task that disposes itself gets
        // CANCELLED, so its own thread is not interrupted.
        boolean interrupt = this.get(2) != Thread.currentThread();
        Object state2 = interrupt ? INTERRUPTING : CANCELLED;
        if (!this.compareAndSet(1, state1, state2))
        {
          continue;
        }

        // Null means setFuture has not run yet; it will see the mark and cancel the future itself.
        if (state1 != null)
        {
          ((Future) state1).cancel(interrupt);
        }
      }

      Object state0;
      do
      {
        state0 = this.get(0);
        if (state0 == DONE)
        {
          return;
        }

        if (state0 == NOTIFIED)
        {
          return;
        }

        if (state0 == null)
        {
          return;
        }
      } while (!this.compareAndSet(0, state0, NOTIFIED));

      ((TaskTracker) state0).remove(this);
      return;
    }
  }

  @Override
  public boolean isDone()
  {
    Object state = this.get(0);
    return state == NOTIFIED || state == DONE;
  }

  public void setFuture(Future future)
  {
    while (true)
    {
      Object state = this.get(1);
      if (state == DONE)
      {
        return;
      }

      if (state == CANCELLED)
      {
        future.cancel(false);
        return;
      }

      if (state == INTERRUPTING)
      {
        future.cancel(true);
        return;
      }

      if (this.compareAndSet(1, state, future))
      {
        return;
      }
    }
  }

  @Override
  public Object call()
  {
    run();
    return null;
  }

  @Override
  public void run()
  {
    this.lazySet(2, Thread.currentThread());
    try
    {
      task.run();
    } catch (Throwable ex)
    {
      try
      {
        // If onError returns normally, execution falls through to the cleanup below; this block
        // repeats that cleanup only when the hook itself throws, and then rethrows.
        ErrorHooks.onError(ex);
      } catch (Throwable ex2)
      {
        this.lazySet(2, null);
        Object state1 = this.get(0);
        if (state1 != NOTIFIED
                && this.compareAndSet(0, state1, DONE)
                && state1 != null)
        {
          ((TaskTracker) state1).remove(this);
        }

        while (true)
        {
          Object state2 = this.get(1);
          if (state2 == CANCELLED || state2 == INTERRUPTING)
          {
            break;
          }

          if (this.compareAndSet(1, state2, DONE))
          {
            break;
          }
        }

        throw ex2;
      }

    }

    this.lazySet(2, null);
    Object state = this.get(0);
    // A tracker in slot 0 is replaced by DONE and told to remove this task; if dispose already set
    // NOTIFIED, the task is not removed again.
    if (state != NOTIFIED
            && this.compareAndSet(0, state, DONE)
            && state != null)
    {
      ((TaskTracker) state).remove(this);
    }

    Object state2;
    do
    {
      state2 = this.get(1);
      // Cancellation marks are kept rather than overwritten with DONE, so a later setFuture still
      // cancels its future.
      if (state2 == CANCELLED)
      {
        return;
      }

      if (state2 == INTERRUPTING)
      {
        return;
      }
    } while (!this.compareAndSet(1, state2, DONE));
  }

  static
  {
    NOTIFIED = new Object();
    CANCELLED = new Object();
    INTERRUPTING = new Object();
    DONE = new Object();
  }
}
