/*
 * Registers an Owner in an EventHub's registry whose release closes the wrapped ResourceHolder.
 */
package unnamed;

public final class LifecycleBinder implements Owner {
    public final ResourceHolder delegate;
    public LifecycleBinder(ResourceHolder holder) {
        this.delegate = holder;
    }

    @Override public void release() {
        delegate.close();
    }

    /**
     * The binder is added to xodus.registry before being returned, so callers receive it already
     * registered.
     */
    public static LifecycleBinder bind(ResourceHolder holder, EventHub xodus) {
        LifecycleBinder binder = new LifecycleBinder(holder);
        xodus.registry.add(binder);
        return binder;
    }
}
