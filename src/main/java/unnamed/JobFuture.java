/*
 * Bridges a State job to a DefaultSubscriber future. The constructor registers a completion
 * handler on the job, and every Subscription method delegates to the future. When the job ends
 * with a CancellationException, the handler cancels the future. Any other failure is set on the
 * future, unwrapped to its cause when it has one. A normal completion requires the future to be
 * done already, so setResult has to run before the job finishes.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import kotlin.Unit;

public final class JobFuture implements Subscription {

    public final State job;

    /**
     * Arity-1 handler; the Object overload casts its argument and forwards it to the Throwable
     * overload.
     */
    class CompletionHandler extends LambdaBase implements OnCancellation {
        CompletionHandler() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            invoke( (Throwable) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(Throwable th) {
            if (th == null) {
                if (JobFuture.futureOf(JobFuture.this).isDone()) {
                    return;
                }
                // A normal completion while the future is still pending is treated as a broken
                // precondition.
                throw new IllegalArgumentException("Failed requirement.");
            } else if (th instanceof CancellationException) {
                JobFuture.futureOf(JobFuture.this).cancel(true);
            } else {
                DefaultSubscriber futureOf = JobFuture.futureOf(JobFuture.this);
                // Failures are unwrapped one level; an exception without a cause is passed on as
                // it is.
                Throwable cause = th.getCause();
                if (cause == null) {
                    cause = th;
                }
                futureOf.setException(cause);
            }
        }

    }

    public final DefaultSubscriber future;

    public JobFuture(State job, DefaultSubscriber futureResult) {
        this.job = job;
        this.future = futureResult;
        job.invokeOnCompletion(new CompletionHandler());
    }

    /**
     * Static accessor the inner handler uses to reach the enclosing instance's future.
     */
    public static final DefaultSubscriber futureOf(JobFuture subscribeOnFlowableSubscriber) {
        return subscribeOnFlowableSubscriber.future;
    }

    public final void setResult(Object result) {
        future.set(result);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        future.addListener(listener, executor);
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }


    /**
     * Defaulting constructor. When bit value 2 of mask i is set, the future argument is ignored
     * and DefaultSubscriber.create() is used instead. For example, i = 2 replaces the argument and
     * i = 1 keeps it.
     */
    public JobFuture(State state, DefaultSubscriber defaultSubscriber, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(state, (i & 2) != 0 ? DefaultSubscriber.create() : defaultSubscriber);
    }
}
