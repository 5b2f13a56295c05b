/*
 * A settable future that widens AbstractFuture's set, setException and setFuture to public, each
 * delegating unchanged, so callers can complete it directly; create is a plain factory.
 */
package unnamed;

import androidx.work.impl.utils.futures.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

public final class DefaultSubscriber extends AbstractFuture {

    public static DefaultSubscriber create() {
        return new DefaultSubscriber();
    }

    @Override
    public boolean set(Object objectValue) {
        return super.set(objectValue);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override
    public boolean setFuture(ListenableFuture subscription) {
        return super.setFuture(subscription);
    }
}
