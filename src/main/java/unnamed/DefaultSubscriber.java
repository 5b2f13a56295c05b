package unnamed;

/**
 * Each override only delegates to SimpleListener; create() always returns a new instance.
 */
public final class DefaultSubscriber extends SimpleListener {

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
    public boolean setSubscription(Subscription subscription) {
        return super.setSubscription(subscription);
    }
}
