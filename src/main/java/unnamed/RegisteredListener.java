package unnamed;

/**
 * Forwards calls to a target. Use {@link #register(za4, EventHub)} to create
 * one and add it to an {@link EventHub}.
 */
public final class RegisteredListener implements Owner {

    public final za4 target;

    public RegisteredListener(za4 target) {
        this.target = target;
    }

    public static RegisteredListener register(final za4 target, EventHub eventHub) {
        RegisteredListener owner = new RegisteredListener(target);

        // The same instance is added to both eventHub.c and eventHub.d.
        eventHub.c.d(owner);
        eventHub.d.d(owner);

        return owner;
    }

    @Override
    public void a() {
        // Each call goes straight to the target.
        target.a();
    }
}
