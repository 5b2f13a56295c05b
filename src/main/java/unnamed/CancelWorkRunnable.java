/*
 * Cancels stored work units by id, by name or by tag, and reports the outcome through a future.
 * Each factory returns an anonymous subclass whose performCancel opens a database transaction and,
 * for every matching id, marks the entry and its transitive dependents cancelled through
 * cancelWorkById. It then commits and closes the transaction, and afterwards asks the schedulers
 * to schedule the remaining eligible work; the name variant does this only when requested. run
 * drives performCancel and completes the shared future with success or a wrapped throwable, so
 * callers learn the result from getFuture rather than from an exception.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class CancelWorkRunnable implements Runnable {
  /**
   * Completed once per run: with SUCCESS when performCancel returns, or with an ErrorWrapper
   * holding whatever it threw.
   */
  public final ResultFuture future = new ResultFuture();

  public static CancelWorkRunnable forId(
          final UUID id,
          final WorkContext context) {
    // The UUID is handed on in string form, the same form that the name and tag variants get from
    // their DAO lookups.
    return new CancelWorkRunnable() {
      @Override
      public void performCancel() {
        WorkTransaction workTransaction = context.getDatabase();
        workTransaction.beginTransaction();
        try {
          cancelWorkById(context, id.toString());
          // Marked successful only after cancelWorkById returned normally; if it threw,
          // endTransaction in the finally block closes the transaction without committing it.
          workTransaction.setTransactionSuccessful();
        } finally {
          workTransaction.endTransaction();
        }
        // Runs after endTransaction, so rescheduling happens outside the transaction that wrote
        // the cancellations.
        rescheduleEligibleWork(context);
      }
    };
  }

  /**
   * reschedule lets a caller cancel a named group without scheduling other work afterwards; the id
   * and tag variants always reschedule.
   */
  public static CancelWorkRunnable forName(
          final String name,
          final WorkContext context,
          final boolean reschedule) {
    return new CancelWorkRunnable() {
      @Override
      public void performCancel() {
        WorkDatabase workDatabase = context.getDatabase();
        workDatabase.beginTransaction();
        try {
          // Every id registered under the name is cancelled inside the same transaction; an empty
          // list still commits an empty transaction.
          List<String> workSpecIds = workDatabase.workSpecDao().getIdsByName(name);
          for (String workSpecId : workSpecIds) {
            cancelWorkById(context, workSpecId);
          }
          workDatabase.setTransactionSuccessful();
        } finally {
          workDatabase.endTransaction();
        }
        // This is the only variant where rescheduling is optional.
        if (reschedule) {
          rescheduleEligibleWork(context);
        }
      }
    };
  }

  public static CancelWorkRunnable forTag(
          final String tag,
          final WorkContext context) {
    return new CancelWorkRunnable() {
      @Override
      public void performCancel() {
        WorkDatabase workDatabase = context.getDatabase();
        workDatabase.beginTransaction();
        try {
          // Same flow as forName, with ids looked up by tag and rescheduling unconditional.
          List<String> workSpecIds = workDatabase.workSpecDao().getIdsByTag(tag);
          for (String workSpecId : workSpecIds) {
            cancelWorkById(context, workSpecId);
          }
          workDatabase.setTransactionSuccessful();
        } finally {
          workDatabase.endTransaction();
        }
        rescheduleEligibleWork(context);
      }
    };
  }

  /**
   * Expected to run inside the caller's transaction. It first marks the entry and all its
   * dependents cancelled in the database, then asks the processor to stop a running instance of
   * this id, and finally removes the id from every scheduler in the context.
   */
  public void cancelWorkById(WorkContext context,
                      String workSpecId) {
    WorkDatabase workDatabase = context.getDatabase();
    cancelAllDependents(workDatabase, workSpecId);
    Processor processor = context.getProcessor();
    processor.stopWork(workSpecId, 1);
    List<Scheduler> schedulers = context.getSchedulers();
    for (Scheduler scheduler : schedulers) {
      scheduler.cancel(workSpecId);
    }
  }

  public abstract void performCancel();

  public FutureResult getFuture() {
    return future;
  }

  /**
   * Breadth-first walk over the dependency graph starting at id, using the list as a FIFO queue.
   * Ids are not deduplicated: if A has dependents B and C, and both have dependent D, then D is
   * dequeued and checked twice.
   */
  public final void cancelAllDependents(
          WorkDatabase workDatabase,
          String id) {
    WorkSpecDao workSpecDao = workDatabase.workSpecDao();
    DependencyDao dependencyDao = workDatabase.dependencyDao();
    LinkedList<String> idsToProcess = new LinkedList<>();
    idsToProcess.add(id);

    while (!idsToProcess.isEmpty()) {
      String currentId = idsToProcess.remove();
      WorkState state = workSpecDao.getState(currentId);
      // Only the two finished states are preserved; every other value, null included, leads to
      // setCancelled.
      if (state != WorkState.SUCCEEDED && state != WorkState.FAILED) {
        workSpecDao.setCancelled(currentId);
      }
      // Dependents are queued even when currentId had already finished, so unfinished work further
      // down the chain is still cancelled.
      Collection<String> dependentIds = dependencyDao.getDependentIds(currentId);
      idsToProcess.addAll(dependentIds);
    }
  }

  /**
   * Hands the configuration, database and full scheduler list to Schedulers.schedule in one call.
   */
  public void rescheduleEligibleWork(WorkContext context) {
    Schedulers.schedule(context.getConfiguration(), context.getDatabase(), context.getSchedulers());
  }

  @Override
  public void run() {
    // Throwable is caught rather than Exception, so errors raised during cancellation also end up
    // in the future instead of escaping run.
    try {
      performCancel();
      future.set(FutureResult.SUCCESS);
    } catch (Throwable throwable) {
      future.set(new FutureResult.Failure.ErrorWrapper(throwable));
    }
  }
}
