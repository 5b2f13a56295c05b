package unnamed;

/** Hands the one result (or the error) of an {@link ObservableSingle} task to its subscriber. */
public interface SingleEmitter<T> {

	void onSuccess(T value);

	void onError(Throwable error);

	/** True once the subscriber cancelled: the task may stop early. */
	boolean isDisposed();
}
