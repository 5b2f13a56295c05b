/*
 * Keeps a set of Disposable items and disposes them all together when dispose is called. Once
 * disposed, add disposes any new item at once and returns false. Each change checks the volatile
 * flag first, then checks it again inside synchronized(this). The set is detached under the lock,
 * and disposeAll disposes its items outside it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CompositeDisposable implements Disposable, DisposableContainer {
    /**
     * Created by the first add and set to null for good on dispose.
     */
    public ObjectSet disposables;
    public volatile boolean disposed;

    @Override
    public void dispose() {
        // Unlocked fast path; the second check under the lock stops two callers from both taking
        // the same set.
        if (this.disposed) {
            return;
        }
        ObjectSet disposable;
        synchronized (this) {
            if (this.disposed) {
                return;
            }
            this.disposed = true;
            disposable = this.disposables;
            this.disposables = null;
        }
        // Called after the synchronized block, so item dispose calls never run while this monitor
        // is held.
        disposeAll(disposable);
    }

    @Override
    public boolean isDisposed() {
        return this.disposed;
    }

    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposable is null");
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    ObjectSet list = this.disposables;
                    if (list == null) {
                        list = new ObjectSet();
                        this.disposables = list;
                    }
                    list.add(disposable);
                    return true;
                }
            }
        }
        // Reached only when already disposed: the item is disposed here instead of being kept, and
        // false tells the caller so.
        disposable.dispose();
        return false;
    }

    @Override
    public boolean remove(Disposable disposable) {
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposables is null");
        if (this.disposed) {
            return false;
        }
        synchronized (this) {
            if (this.disposed) {
                return false;
            }
            ObjectSet list = this.disposables;
            if (list != null && list.remove(disposable)) {
                return true;
            }
            return false;
        }
    }

    public void disposeAll(ObjectSet set) {
        List<Throwable> errors = null;
        if (set == null) {
            return;
        }
        for (Object next : set.keys()) {
            if (next instanceof Disposable) {
                try {
                    ((Disposable) next).dispose();
                } catch (Throwable th) {
                    Exceptions.throwIfFatal(th);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(th);
                }
            }
        }
        // Errors are collected so that every item gets disposed first. A single error goes through
        // ExceptionHelper.wrapOrThrow, and two or more become one CompositeException.
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }
}
