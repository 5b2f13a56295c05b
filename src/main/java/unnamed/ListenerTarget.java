package unnamed;

/**
 * The target a RegisteredListener forwards its calls to.
 */
public interface ListenerTarget {
    void a();
}
