package unnamed;

/**
 * A running task or subscription that can be cancelled. isDisposed and isDone are the same
 * question; an implementation answers at least one of them.
 */
public interface Disposable {

	void dispose();

	default boolean isDisposed() {
		return isDone();
	}

	default boolean isDone() {
		return isDisposed();
	}
}
