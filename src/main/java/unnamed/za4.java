package unnamed;

/**
 * The target a RegisteredListener forwards its calls to.
 */
public interface za4 {
    void a();
}
