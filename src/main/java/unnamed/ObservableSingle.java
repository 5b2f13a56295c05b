/*
 * Runs a one-result task and hands its outcome to callbacks, each Emitter passing on at most one
 * value or error. subscribe builds an Emitter, runs the source with it on the subscribeOn executor
 * or inline, and routes anything the source throws to onError. subscribeOn and observeOn return
 * new instances and leave the receiver as it was. Without a subscribe executor, subscribe returns
 * only after the task has run.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * A task with one result: subscribe() runs it (on the subscribeOn executor, else on the calling
 * thread) and hands its value or error to the consumers (on the observeOn executor, else on the
 * task's thread). The returned Disposable cancels the delivery.
 */
public class ObservableSingle<T> {

	/** The task body: it reports through the emitter. */
	public interface OnSubscribe<T> {
		void subscribe(SingleEmitter<T> emitter) throws Exception;
	}

	private final OnSubscribe<T> source;
	private final Executor subscribeExecutor;
	private final Executor observeExecutor;

	private ObservableSingle(OnSubscribe<T> source, Executor subscribeExecutor, Executor observeExecutor) {
		this.source = source;
		this.subscribeExecutor = subscribeExecutor;
		this.observeExecutor = observeExecutor;
	}

	public static <T> ObservableSingle<T> create(OnSubscribe<T> source) {
		return new ObservableSingle<>(source, null, null);
	}

	public static <T> ObservableSingle<T> fromCallable(final Callable<? extends T> callable) {
		// An exception from call escapes the lambda and is caught in subscribe, so it reaches
		// onError.
		return create(emitter -> emitter.onSuccess(callable.call()));
	}

	public ObservableSingle<T> subscribeOn(Executor executor) {
		return new ObservableSingle<>(source, executor, observeExecutor);
	}

	public ObservableSingle<T> observeOn(Executor executor) {
		return new ObservableSingle<>(source, subscribeExecutor, executor);
	}

	public Disposable subscribe(Consumer<? super T> onSuccess) {
		return subscribe(onSuccess, null);
	}

	/** As a task that may have no result: a null result goes to onComplete instead. */
	public Disposable subscribe(final Consumer<? super T> onSuccess, final Consumer<? super Throwable> onError,
			final Runnable onComplete) {
		// Null values pass through the emitter like any other, so this wrapper is where they
		// become onComplete.
		return subscribe(value -> {
			if (value == null) {
				if (onComplete != null) onComplete.run();
			} else if (onSuccess != null) {
				onSuccess.accept(value);
			}
		}, onError);
	}

	public Disposable subscribe(final Consumer<? super T> onSuccess, final Consumer<? super Throwable> onError) {
		// The emitter doubles as the Disposable handed back to the caller.
		final Emitter<T> emitter = new Emitter<>(onSuccess, onError, observeExecutor);
		Runnable task = () -> {
			try {
				source.subscribe(emitter);
			} catch (Throwable t) {
				// Also catches a throw from inside onSuccess when delivery runs inline; done is
				// already set by then, so this call is dropped.
				emitter.onError(t);
			}
		};
		if (subscribeExecutor != null) subscribeExecutor.execute(task);
		else task.run();
		return emitter;
	}

	private static final class Emitter<T> implements SingleEmitter<T>, Disposable {
		private final Consumer<? super T> onSuccess;
		private final Consumer<? super Throwable> onError;
		private final Executor executor;
		/**
		 * Set by the first onSuccess or onError; any later call returns at once.
		 */
		private final AtomicBoolean done = new AtomicBoolean();
		private volatile boolean disposed;

		Emitter(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError, Executor executor) {
			this.onSuccess = onSuccess;
			this.onError = onError;
			this.executor = executor;
		}

		private void deliver(Runnable r) {
			if (executor != null) executor.execute(() -> {
				// Checked again on the executor, so a dispose between scheduling and running skips
				// the callback.
				if (!disposed) r.run();
			});
			else r.run();
		}

		@Override
		public void onSuccess(final T value) {
			// Disposed emitters and second results are ignored; compareAndSet lets only one thread
			// win if a value and an error race.
			if (disposed || !done.compareAndSet(false, true)) return;
			deliver(() -> {
				if (onSuccess != null) onSuccess.accept(value);
			});
		}

		@Override
		public void onError(final Throwable error) {
			if (disposed || !done.compareAndSet(false, true)) return;
			deliver(() -> {
				if (onError != null) onError.accept(error);
			});
		}

		@Override
		public void dispose() {
			disposed = true;
		}

		@Override
		public boolean isDisposed() {
			return disposed;
		}

		@Override
		public boolean isDone() {
			return disposed;
		}
	}
}
