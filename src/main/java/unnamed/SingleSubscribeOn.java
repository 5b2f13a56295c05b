/*
 * Subscribes to the wrapped single source on a Scheduler instead of the caller's thread, then
 * relays its one success or error to the downstream on whatever thread the source signals. The
 * downstream receives a SubscribeOnObserver as its disposable straight away; disposing it cancels
 * both the pending scheduled task and the disposable the source later supplies.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Subscribes the SingleSource on the specified Scheduler.
 *
 * @param <T> the value type
 */
public final class SingleSubscribeOn<T> extends AbstractWrapper<T, T> {

    public final Scheduler scheduler;

    public SingleSubscribeOn(SingleSource<? extends T> source, Scheduler scheduler) {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(final SingleObserver<? super T> s) {
        final SubscribeOnObserver<T> parent = new SubscribeOnObserver<T>(s);
        // Handing parent over before scheduling lets the downstream dispose even before the task
        // has run.
        s.setDisposable(parent);

        // The scheduled task's handle goes into disposables so dispose() can cancel a subscription
        // that has not started yet; the source is subscribed with parent rather than s, so its
        // disposable arrives through setDisposable.
        parent.disposables.replace(scheduler.scheduleDirect(new SubscribeTask<T>(parent, base)));
    }

    public static final class SubscribeTask<T> implements Runnable {
        public final SingleObserver<? super T> observer;

        public final SingleSource<? extends T> source;

        public SubscribeTask(SingleObserver<? super T> observer, SingleSource<? extends T> source) {
            this.observer = observer;
            this.source = source;
        }

        @Override
        public void run() {
            source.subscribe(observer);
        }
    }

    public static final class SubscribeOnObserver<T> extends AtomicReference<Disposable>
            implements SingleObserver<T>, Disposable {

        public final SingleObserver<? super T> downstream;

        public final SequentialDisposable disposables;

        public SubscribeOnObserver(SingleObserver<? super T> downstream) {
            this.downstream = downstream;
            this.disposables = new SequentialDisposable();
        }

        @Override
        public void dispose() {
            // Disposes the source's disposable held in this reference first, then the scheduled
            // task.
            DisposableHelper.dispose(this);
            disposables.dispose();
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void setDisposable(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }
    }

}
