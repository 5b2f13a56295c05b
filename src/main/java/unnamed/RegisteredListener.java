package unnamed;

/**
 * Forwards calls to a target. Use {@link #register(ListenerTarget, EventHub)} to create
 * one and add it to an {@link EventHub}.
 */
public final class RegisteredListener implements Owner {

    public final ListenerTarget target;

    public RegisteredListener(ListenerTarget target) {
        this.target = target;
    }

    public static RegisteredListener register(final ListenerTarget target, EventHub eventHub) {
        RegisteredListener owner = new RegisteredListener(target);

        // The same instance is added to both eventHub.c and eventHub.d.
        eventHub.c.d(owner);
        eventHub.d.d(owner);

        return owner;
    }

    @Override
    public void onChanged() {
        // Each call goes straight to the target.
        target.a();
    }
}
